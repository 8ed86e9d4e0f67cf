/*
 * Starts mosquitto on a free local port, waits until it accepts connections, then attaches a
 * ChatServer; close stops both.
 */
package com.miraro.chatbot

import standin.chat.ChatServer
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** Debian's mosquitto on a free port of 127.0.0.1 with the chat server stand-in on it (for ChatSdkTest and ChatExample). */
class ChatBroker : AutoCloseable {
    /**
     * Port 0 lets the OS choose a free port, which is read and released before mosquitto binds it.
     */
    val port = ServerSocket(0).use { it.localPort }
    private val process = ProcessBuilder(if (File("/usr/sbin/mosquitto").canExecute()) "/usr/sbin/mosquitto" else "mosquitto", "-p", "$port")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    val server: ChatServer

    /**
     * Tries a connect every 50 ms for up to 10 s, failing with IllegalStateException if the
     * process dies or time runs out.
     */
    init {
        val end = System.currentTimeMillis() + 10000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < end) { "mosquitto did not start on $port" }
            Thread.sleep(50)
        }
        server = ChatServer("127.0.0.1", port)
    }

    override fun close() {
        server.close()
        process.destroy()
        process.waitFor()
    }
}
