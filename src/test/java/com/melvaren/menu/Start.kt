package com.melvaren.menu

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StaffApiStub

/**
 * The start: runs the app as Android would, with Robolectric as its host, and prints what it shows.
 * Not part of the test run; the README gives the command. Properties:
 *   token    the panel's localStorage liva_token at each page load, comma-separated ("" = none)
 *   data     a staff API stand-in data file (stubs/StaffApiStub.kt); Api is pointed at it
 *   seconds  how long the service that the app asked for runs
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val stub = System.getProperty("data")?.let { StaffApiStub.fromFile(it) }
        stub?.let { Api.BASE = it.url }

        val launcher = app.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)!!
        println("launcher: ${launcher.activityInfo.name}")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launcher.activityInfo.name) as Class<MainActivity>
        val activity = Robolectric.buildActivity(cls).setup().get()
        val web = activity.findViewById<WebView>(R.id.web)!!
        var service: Intent? = null
        for (token in System.getProperty("token", "").split(",")) {
            // The page's side: the panel finishes loading and answers the localStorage read.
            val client = shadowOf(web).webViewClient
            client.onPageStarted(web, web.url, null)
            client.onPageFinished(web, web.url)
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(if (token.isBlank()) "null" else "\"$token\"")
            println("page loaded: ${web.url} (token ${token.ifBlank { "none" }})")
            val offline = activity.findViewById<View>(R.id.offline)!!
            println("  showing: ${if (offline.isShown) "offline view" else if (web.isShown) "web view" else "nothing"}")
            println("  stored token: ${Prefs.token(app)}")
            generateSequence { shadowOf(app).nextStartedService }.forEach { service = it; println("  service started: ${it.component?.className}") }
            generateSequence { shadowOf(app).nextStoppedService }.forEach { service = null; println("  service stopped: ${it.component?.className}") }
        }

        val seconds = System.getProperty("seconds", "0").toLong()
        service?.takeIf { seconds > 0 }?.let { intent ->
            // The host's part: start the service the app asked for and show its notifications.
            val controller = Robolectric.buildService(AlertService::class.java, intent).create().startCommand(0, 1)
            val nm = app.getSystemService(NotificationManager::class.java)!!
            val shown = HashMap<Int, String>()
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                for (sbn in nm.activeNotifications.sortedBy { it.id }) {
                    val n = sbn.notification
                    val line = if (sbn.id == 1) "ongoing: ${n.text()}" else "alert id=${sbn.id} channel=${n.channelId} " +
                        "title=${n.extras.getCharSequence(Notification.EXTRA_TITLE)} text=${n.text()}"
                    if (shown.put(sbn.id, line) != line) println(line)
                }
                Thread.sleep(200)
            }
            controller.destroy()
            println("stored token: ${Prefs.token(app)}")
        }
        stub?.close()
    }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)
}
