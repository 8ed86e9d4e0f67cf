package com.miraro.chatbot

import android.app.Application
import com.miraro.chatbot.mqtt.ABKCPMqtt
import com.miraro.chatbot.net.command.CBAutoPlayerSendMsgCommand
import com.miraro.chatbot.sdk.ELvaChatServiceSdk
import com.renlebex.hd100.TestSupport.waitUntil
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

/**
 * Example of the chat SDK, outside the test run: with mosquitto and the chat server stand-in on
 * 127.0.0.1, it opens the chat view, connects and logs in, sends one message through
 * CBAutoPlayerSendMsgCommand and prints the answer the chat view shows. Run from the project:
 *   mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
 *   java -Drobolectric.usePreinstrumentedJars=false -cp target/test-classes:target/classes:$(cat target/cp.txt) com.miraro.chatbot.ChatExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatExample {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(ChatExample::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    @Test
    fun run() {
        ChatBroker().use { broker ->
            broker.server.addFaq(1, "如何开通VIP", "在会员页选择套餐即可开通。", "VIP", "开通")
            broker.server.addFaq(2, "VIP有哪些特权", "全部线路不限速。", "VIP", "特权")
            val activity = Robolectric.buildActivity(ChatMainActivity::class.java).setup().get()
            ELvaChatServiceSdk.init(activity, "ELVA_APP_KEY", "support.example", "ELVA_APP_ID")
            ABKCPMqtt.setKcpIp("127.0.0.1")
            ABKCPMqtt.setPort(broker.port)
            val mqtt = ABKCPMqtt.getInstance()
            mqtt.connect(false)
            waitUntil { ABKCPMqtt.connected }
            val cmd = CBAutoPlayerSendMsgCommand("VIP怎么开通", "0", false)
            mqtt.addToSendList(cmd)
            mqtt.sendToServer(cmd)
            waitUntil { ChatSdkTest.rows(activity.window.decorView).size == 2 }
            println(ChatSdkTest.rows(activity.window.decorView).last())
            mqtt.logout()
        }
    }
}
