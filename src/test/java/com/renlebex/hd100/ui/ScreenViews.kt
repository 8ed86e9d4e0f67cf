package com.renlebex.hd100.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The views under an activity's window, depth first, for the screen tests. */
fun Activity.allViews(): List<View> {
    val out = ArrayList<View>()
    fun walk(v: View) {
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return out
}

fun Activity.textView(text: String): TextView =
    allViews().filterIsInstance<TextView>().first { it.text.toString() == text }

fun Activity.texts(): List<String> = allViews().filterIsInstance<TextView>().map { it.text.toString() }
