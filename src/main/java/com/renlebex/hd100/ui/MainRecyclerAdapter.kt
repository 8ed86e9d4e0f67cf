package com.renlebex.hd100.ui

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

import com.renlebex.hd100.util.AngConfigManager

import org.jetbrains.anko.doAsync

/** The configs (AngConfigManager.configs.vmess) with their names and tcping results. */
class MainRecyclerAdapter(val activity: MainActivity) : RecyclerView.Adapter<MainRecyclerAdapter.ViewHolder>() {
    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun getItemCount(): Int {
        return AngConfigManager.configs.vmess.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(TextView(activity))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val config = AngConfigManager.configs.vmess[position]
        holder.text.text = config.remarks + "  " + config.testResult
    }

    /** Shows config k again once TcpingTestBlock has stored its result. */
    fun updateSelectedItem(pos: Int) {
        notifyItemChanged(pos)
    }

    /** Tests every config's TCP connect time in the background (TcpingTestBlock). */
    fun testAllTcping() {
        for (k in AngConfigManager.configs.vmess.indices) {
            AngConfigManager.configs.vmess[k].testResult = ""
            activity.doAsync(TcpingTestBlock(activity, k))
        }
        notifyDataSetChanged()
    }
}
