/*
 * Robolectric tests of the chat SDK against one shared broker holding three VIP FAQs. Each test
 * builds a fresh ChatMainActivity, points ABKCPMqtt at the broker, and checks the chat list's rows
 * after connecting, sending or logging out. ABKCPMqtt is shared across tests, so closeChat
 * disconnects after each one.
 */
package com.miraro.chatbot

import android.app.Application
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ListView
import com.miraro.chatbot.mqtt.ABKCPMqtt
import com.miraro.chatbot.net.AbstractMsgCommand
import com.miraro.chatbot.net.command.CBAutoPlayerSendMsgCommand
import com.miraro.chatbot.net.command.CBLogoutCommand
import com.miraro.chatbot.sdk.ELvaChatServiceSdk
import com.miraro.chatbot.view.ChatServiceActivity
import com.renlebex.hd100.TestSupport.waitUntil
import com.renlebex.hd100.ui.FragmentAdapter
import com.renlebex.hd100.ui.allViews
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatSdkTest {
    companion object {
        /**
         * Created once in startBroker before any test runs, and closed in stopBroker after all of
         * them.
         */
        private lateinit var broker: ChatBroker

        @BeforeClass @JvmStatic
        fun startBroker() {
            broker = ChatBroker()
            broker.server.addFaq(1, "如何开通VIP", "在会员页选择套餐即可开通。", "VIP", "开通")
            broker.server.addFaq(2, "VIP有哪些特权", "全部线路不限速。", "VIP", "特权")
            broker.server.addFaq(3, "VIP如何续费", "到期前在会员页续费。", "VIP", "续费")
        }

        @AfterClass @JvmStatic
        fun stopBroker() = broker.close()

        /**
         * The row a fresh login is expected to produce before any question is asked.
         */
        const val WELCOME = "您好，请问有什么可以帮您？"

        /** The rows the chat view's list shows. */
        fun rows(view: View): List<String> {
            // single throws unless the view tree holds exactly one ListView; the rows are the
            // adapter items' toString values.
            val adapter = view.allViews().filterIsInstance<ListView>().single().adapter
            return (0 until adapter.count).map { adapter.getItem(it).toString() }
        }
    }

    private val mqtt = ABKCPMqtt.getInstance()
    private lateinit var activity: ChatMainActivity
    /**
     * Re-read on every access, so waitUntil conditions see newly added rows.
     */
    private val msgs get() = rows(activity.window.decorView)

    @Before
    fun openChat() {
        activity = Robolectric.buildActivity(ChatMainActivity::class.java).setup().get()
        ELvaChatServiceSdk.init(activity, "ELVA_APP_KEY", "support.example", "ELVA_APP_ID")
        ABKCPMqtt.setKcpIp("127.0.0.1")
        // Host and port are set before any test calls connect.
        ABKCPMqtt.setPort(broker.port)
    }

    @After
    fun closeChat() {
        mqtt.disconnect()
    }

    private fun send(cmd: AbstractMsgCommand) {
        mqtt.addToSendList(cmd)
        mqtt.sendToServer(cmd)
    }

    @Test
    fun connectLogsInThroughThePendingLoginCommand() {
        mqtt.connect(false)
        waitUntil { ABKCPMqtt.connected }
        assertEquals(listOf(WELCOME), msgs)
    }

    @Test
    fun chatReplyIsShownInTheChatView() {
        mqtt.connect(false)
        waitUntil { ABKCPMqtt.connected }
        // The question is expected to draw FAQ 1's answer as the second row, after the welcome.
        send(CBAutoPlayerSendMsgCommand("VIP怎么开通", "0", false))
        waitUntil { msgs.size == 2 }
        assertEquals("在会员页选择套餐即可开通。", msgs[1])
    }

    @Test
    fun chatFragmentInAPagerShowsTheReply() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val pager = ViewPager(host)
        // The ViewPager needs an id so the fragment adapter can attach its pages to it.
        pager.id = View.generateViewId()
        host.setContentView(pager)
        pager.adapter = FragmentAdapter(host.supportFragmentManager, listOf(ChatMainFragment()), listOf("客服"))
        // Waits until ChatServiceActivity reports the chat fragment, before connecting.
        waitUntil { ChatServiceActivity.getChatFragment() != null }
        mqtt.connect(false)
        waitUntil { ABKCPMqtt.connected }
        send(CBAutoPlayerSendMsgCommand("VIP怎么开通", "0", true))
        waitUntil { rows(pager).size == 2 }
        assertEquals(WELCOME, rows(pager)[0])
    }

    @Test
    fun nonLoginCommandIsDroppedWhileDisconnected() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        // With the view unset while connecting, the login request is all that reaches the main
        // looper: once it waits there the link is up and the session is not.
        ChatServiceActivity.setChatActivity(null)
        mqtt.connect(false)
        val end = System.currentTimeMillis() + 10000
        // Spins in 10 ms steps, for up to 10 s, until something is queued on the main looper; the
        // timeout itself is not asserted here.
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        ChatServiceActivity.setChatActivity(activity)
        assertFalse(ABKCPMqtt.connected)
        // Sent while not logged in; the final assertion expects it to leave no row beyond the
        // welcome.
        send(CBAutoPlayerSendMsgCommand("VIP怎么开通", "0", false))
        // Sent before the login, it would have drawn the server's "logout" (no session) ahead of it.
        waitUntil { ABKCPMqtt.connected }
        assertEquals(listOf(WELCOME), msgs)
    }

    @Test
    fun logoutResponseDisconnects() {
        mqtt.connect(false)
        waitUntil { ABKCPMqtt.connected }
        // Sent without addToSendList; the server's logout reply is expected to drop the connection
        // and set e_type to "disconnect".
        mqtt.sendToServer(CBLogoutCommand())
        waitUntil { !ABKCPMqtt.connected }
        assertEquals("disconnect", mqtt.e_type)
    }
}
