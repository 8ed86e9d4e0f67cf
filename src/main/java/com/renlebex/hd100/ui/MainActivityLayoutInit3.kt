package com.renlebex.hd100.ui

import android.content.Intent
import android.view.View

internal class MainActivityLayoutInit3(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val shareIntent = Intent(activity,ShareActivity::class.java)
        activity.startActivity(shareIntent)
    }
}
