/*
 * Drives AlertService under Robolectric against a local StaffApiStub that holds two calls and two
 * NEW orders. It checks the service's ongoing notification text, the alert notifications it posts
 * and the seen-ID sets it keeps in Prefs. Each test points Api.BASE at the stub, sets a token
 * through Prefs when it needs one and starts the service through startService. Because the results
 * arrive asynchronously, it then polls state with waitFor. The last test answers Api from its own
 * HttpServer to check how errors are mapped and which defaults fill missing fields.
 */
package com.melvaren.menu

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.StaffApiStub

@RunWith(RobolectricTestRunner::class)
class AlertServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Holds token "tok", calls 1 (CALL) and 2 (BILL), and orders 5 (CUSTOMER) and 6 (WAITER), both
     * NEW; a request with any other bearer token gets 401 from the stub.
     */
    private val stub = StaffApiStub(JSONObject("""{"token": "tok",
        "calls": [{"id": 1, "tableName": "Masa 3", "type": "CALL"}, {"id": 2, "tableName": "Masa 7", "type": "BILL"}],
        "orders": [
          {"id": 5, "tableName": "Masa 2", "itemCount": 3, "total": 1234.5, "source": "CUSTOMER", "status": "NEW"},
          {"id": 6, "tableName": "Masa 4", "itemCount": 1, "total": 40, "source": "WAITER", "status": "NEW"}]}"""))
    /**
     * Null until startService runs, so stop destroys a service only when a test left one set.
     */
    private var service: ServiceController<AlertService>? = null

    /**
     * Api.BASE is shared static state that one test repoints, so it is reset before every test.
     */
    @Before fun pointApiAtStub() { Api.BASE = stub.url }

    @After fun stop() {
        // Runs before stub.close, so the service is gone before its server stops.
        service?.destroy()
        stub.close()
    }

    /** Starts the service the way the app asks for it, with the host's part done as Android would. */
    private fun startService() {
        AlertService.start(app)
        // Robolectric only records the start request, so the intent that AlertService.start queued
        // is taken from nextStartedService; the service is built from it, created and given one
        // start command (flags 0, startId 1).
        service = Robolectric.buildService(AlertService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun waitFor(seconds: Int = 5, what: () -> Boolean) {
        // Deadline in milliseconds; the condition is re-checked every 50 ms, and the test fails
        // once the deadline has passed.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!what()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(50)
        }
    }

    /**
     * Null when no active notification has that id; in these tests id 1 is the ongoing status
     * notification, call alerts use 10000 plus the call id and order alerts use 20000 plus the
     * order id.
     */
    private fun notification(id: Int): Notification? = nm.activeNotifications.firstOrNull { it.id == id }?.notification
    private fun text(id: Int) = notification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun title(id: Int) = notification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun `without a token the service waits for login in the foreground and calls nothing`() {
        startService()
        // The service must be in the foreground on the ongoing channel even before any login.
        assertEquals(AlertService.CH_ONGOING, shadowOf(service!!.get()).lastForegroundNotification.channelId)
        // Three channels are registered: ongoing, calls and orders.
        assertEquals(3, nm.notificationChannels.size)
        waitFor { text(1) == "Giriş bekleniyor" }
        // With no token, not one request reaches the stub.
        assertEquals(0, stub.requests)
    }

    @Test
    fun `with a token it watches, retries after a connection failure and stops with the service`() {
        Prefs.setToken(app, "tok")
        Prefs.setUserLabel(app, "Ayşe")
        Api.BASE = "http://127.0.0.1:9"   // nothing listens there
        startService()
        waitFor { text(1) == "Bağlantı yok — yeniden denenecek" }
        Api.BASE = stub.url
        // Once BASE points back at the stub, the retry must succeed within 15 s, and the text then
        // shows the user label.
        waitFor(15) { text(1) == "Ayşe · izleniyor" }

        service!!.destroy()
        service = null
        val polls = stub.requests
        // Eleven seconds with no new request shows that no poll outlives destroy.
        Thread.sleep(11_000)
        assertEquals(polls, stub.requests)
    }

    @Test
    fun `each new waiter call or bill request alerts once on the calls channel`() {
        Prefs.setToken(app, "tok")
        startService()
        // Call 1 maps to id 10001 and call 2 to 10002; neither was seen before, so both alert.
        waitFor { notification(10001) != null && notification(10002) != null }
        assertEquals(AlertService.CH_CALLS, notification(10001)!!.channelId)
        assertEquals("Garson çağrılıyor", title(10001))
        assertEquals("Masa 3 — müşteri garson çağırdı", text(10001))
        assertEquals("Hesap isteniyor", title(10002))
        assertEquals("Masa 7 — müşteri hesap istedi", text(10002))
    }

    @Test
    fun `seen IDs keep pending calls and orders quiet and forget those that left`() {
        Prefs.setToken(app, "tok")
        // Seen IDs before start: call 1 is still pending and 9 is gone; order 5 is pending and 8
        // is gone.
        Prefs.saveSeenCalls(app, mutableSetOf("1", "9"))
        Prefs.saveSeenOrders(app, mutableSetOf("5", "8"))
        startService()
        // Calls become {1, 2}, with 9 dropped and 2 added; orders become {5}, with 8 dropped and
        // order 6, which comes from a waiter, never added.
        waitFor { Prefs.seenCalls(app) == setOf("1", "2") && Prefs.seenOrders(app) == setOf("5") }
        // Only call 2 was new, so only 10002 alerts; the already-seen order 5 stays quiet.
        assertNull(notification(10001))
        assertTrue(notification(10002) != null)
        assertNull(notification(20005))
    }

    @Test
    fun `seen IDs are kept to the 300 numerically largest`() {
        // 301 IDs go in, and only "1", the smallest, is dropped to keep 300.
        Prefs.saveSeenCalls(app, (1..301).map { "$it" }.toMutableSet())
        assertEquals((2..301).map { "$it" }.toSet(), Prefs.seenCalls(app))
    }

    @Test
    fun `each new customer order alerts on the orders channel, others do not`() {
        Prefs.setToken(app, "tok")
        startService()
        waitFor { notification(20005) != null }
        assertEquals(AlertService.CH_ORDERS, notification(20005)!!.channelId)
        assertEquals("Yeni sipariş — Masa 2", title(20005))
        // Order 5 has itemCount 3 and total 1234.5, which the text shows with grouping and two
        // decimals.
        assertEquals("3 kalem · 1,234.50 ₺ · onay bekliyor", text(20005))
        waitFor { Prefs.seenOrders(app) == setOf("5") }
        // Order 6 comes from WAITER, so no 20006 alert is ever posted.
        assertNull(notification(20006))
    }

    @Test
    fun `a rejected token ends the session`() {
        // "expired" differs from the stub's "tok", so every request gets 401.
        Prefs.setToken(app, "expired")
        Prefs.saveSeenCalls(app, mutableSetOf("1"))
        startService()
        waitFor { text(1) == "Oturum süresi doldu — panelden tekrar giriş yapın" }
        // The rejection clears the stored token and the seen calls with it.
        assertNull(Prefs.token(app))
        assertEquals(emptySet<String>(), Prefs.seenCalls(app))
    }

    @Test
    fun `every notification opens the panel on top`() {
        Prefs.setToken(app, "tok")
        startService()
        waitFor { notification(10001) != null }
        // Checks both the ongoing notification and one alert.
        for (id in listOf(1, 10001)) {
            val open = shadowOf(notification(id)!!.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, open.component!!.className)
            // The flags must match exactly, with no other flag set.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, open.flags)
        }
    }

    @Test
    fun `api tells a rejected token from other failures and fills missing fields`() {
        // Port 0 lets the system pick a free port; the handler reads code on each request, so the
        // test can change the status between calls.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var code = 200
        server.createContext("/") { ex ->
            val body = "[{}]".toByteArray()
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            Api.BASE = "http://127.0.0.1:${server.address.port}"
            // Each "[{}]" element has no fields, so the expected values are the defaults Api fills
            // in: id 0, table "Masa", type CALL, itemCount 0, total 0.0 and source CUSTOMER.
            assertEquals(listOf(Api.Call(0, "Masa", "CALL")), Api.calls("t"))
            assertEquals(listOf(Api.Order(0, "Masa", 0, 0.0, "CUSTOMER")), Api.newOrders("t"))
            // Both 401 and 403 must throw Api.Unauthorized.
            for (rejected in listOf(401, 403)) {
                code = rejected
                try { Api.calls("t"); fail("$rejected") } catch (e: Api.Unauthorized) {}
            }
            code = 500
            // Any other failure must still throw, but not as Unauthorized.
            try { Api.calls("t"); fail("500") } catch (e: Exception) { assertTrue(e !is Api.Unauthorized) }
        } finally {
            server.stop(0)
        }
    }
}
