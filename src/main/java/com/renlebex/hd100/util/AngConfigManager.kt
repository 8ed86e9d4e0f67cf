package com.renlebex.hd100.util

import com.renlebex.hd100.AngApplication

object AngConfigManager {
    lateinit var app: AngApplication

    class VmessBean {
        var address: String = ""
        var port: Int = 0
        var testResult: String = ""
    }

    class AngConfig {
        var vmess: ArrayList<VmessBean> = ArrayList()
    }

    var configs: AngConfig = AngConfig()

    fun inject(app: AngApplication) {
        this.app = app
    }

    fun currConfigName(): String {
        TODO()
    }

    fun isRunning(): Boolean {
        TODO()
    }

    fun switchNode(node: String): Boolean {
        TODO()
    }
}
