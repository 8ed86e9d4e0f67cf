package com.renlebex.hd100.util

import android.util.Base64

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

object Utils {
    /** Decodes base64 text (standard or URL-safe, padding optional) as UTF-8; "" if it is not base64. */
    fun decode(text: String): String {
        return try {
            String(Base64.decode(text.trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            ""
        }
    }

    /** The time a TCP connect to address:port takes, as "23ms", or "连接失败" when it fails. */
    fun tcping(address: String, port: Int): String {
        val target = InetSocketAddress(address, port)
        val start = System.currentTimeMillis()
        return try {
            Socket().use { it.connect(target, 3000) }
            (System.currentTimeMillis() - start).toString() + "ms"
        } catch (e: IOException) {
            "连接失败"
        }
    }
}
