package com.renlebex.hd100.util

object Utils {
    fun decode(text: String): String {
        TODO()
    }

    fun tcping(address: String, port: Int): String {
        TODO()
    }
}
