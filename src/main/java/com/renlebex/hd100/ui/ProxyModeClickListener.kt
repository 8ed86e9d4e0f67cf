/*
 * On click, shows a two-button dialog that explains the smart and global acceleration modes and
 * applies the one chosen.
 */
package com.renlebex.hd100.ui

import android.view.View
import com.renlebex.hd100.util.AngConfigManager

/**
 * 代理模式切换点击监听
 */
class ProxyModeClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val content = "使用智能加速模式时，对大陆常用的APP和网站不进行加速，如需对所有的流量进行加速，请使用全局加速"

        // Each lambda sets the mode label to the text of its own button and saves the matching
        // routing preference.
        CommUrlApi.build_alert2(
                activity,
                "模式切换",
                content,
                "智能加速",
                "全局加速",
                {
                    activity.proxyMode.text = "智能加速"
                    // Smart mode stores "3" and global mode stores "0", both as strings under
                    // pref_routing_mode.
                    AngConfigManager.app.defaultDPreference.setPrefString("pref_routing_mode", "3")
                },
                {
                    activity.proxyMode.text = "全局加速"
                    AngConfigManager.app.defaultDPreference.setPrefString("pref_routing_mode", "0")
                }
        )
    }
}
