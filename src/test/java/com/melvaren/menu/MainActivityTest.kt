/*
 * Exercises MainActivity under Robolectric across several areas. These cover the panel web view's
 * settings and theme, which URLs it keeps, the offline view and pull-to-refresh, and back
 * navigation across recreation. Downloads are tested too, along with token capture that starts and
 * stops AlertService, seen-ID reset per account and the notification permission prompt. The
 * activity is built lazily by setup on first use, and the getters look views up on every read, so
 * they follow the new activity after recreate. pageLoad plays the page's side by calling the
 * shadow WebViewClient directly, and JavaScript results are fed back through the shadow's last
 * evaluation callback.
 */
package com.melvaren.menu

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.util.TypedValue
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import androidx.core.content.ContextCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The URL the activity loads first; its host is the one the web view keeps.
     */
    private val panel = "https://web.panel-app.example/panel"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so each test gets one activity, built on first access; setup runs it through create,
     * start, resume and visible.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    /**
     * A getter rather than a stored value, so after recreate it returns the new activity.
     */
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.web)!!
    private val offline get() = activity.findViewById<View>(R.id.offline)!!

    /**
     * A GET with a user gesture and no redirect; only the URL and mainFrame vary between tests.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The page's side of a load: start, an optional error, finish. */
    private fun pageLoad(error: WebResourceRequest? = null) {
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, web.url, null)
        error?.let { client.onReceivedError(web, it, null) }
        client.onPageFinished(web, web.url)
    }

    @Test
    fun `panel opens in the themed web view and denies web permission requests`() {
        val primary = TypedValue()
        // Resolving colorPrimary from the activity theme checks that the theme uses the brand
        // colour.
        activity.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true)
        assertEquals(ContextCompat.getColor(app, R.color.brand), primary.data)
        assertEquals(panel, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" LivaMenuApp/1.0.0"))
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web))

        var denied = false
        // grant throws, so any grant fails the test; only deny may be called.
        shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(panel)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>?) = throw AssertionError("granted")
            override fun deny() { denied = true }
        })
        assertTrue(denied)
    }

    @Test
    fun `panel host stays in the web view, other hosts go to another app`() {
        val client = shadowOf(web).webViewClient
        // Host matching ignores case, so this upper-case host still stays in the web view.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://WEB.Panel-App.example/orders")))
        // about:blank has no host, yet it also stays in the web view.
        assertFalse(client.shouldOverrideUrlLoading(web, request("about:blank")))
        // true means the web view does not load it; instead an ACTION_VIEW intent with the same
        // URL is started.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://maps.example/place")))
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://maps.example/place", sent.dataString)
        // The web view itself never left the panel.
        assertEquals(panel, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun `main-frame errors show the offline view, retry and pull reload`() {
        // An error on a sub-resource such as an image leaves the offline view hidden.
        pageLoad(error = request("$panel/logo.png", mainFrame = false))
        assertEquals(View.GONE, offline.visibility)

        // A main-frame error swaps the refresh layout for the offline view, with a message.
        pageLoad(error = request(panel))
        assertEquals(View.VISIBLE, offline.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.swipe)!!.visibility)
        assertTrue(activity.findViewById<android.widget.TextView>(R.id.offlineText)!!.text.isNotBlank())

        activity.findViewById<Button>(R.id.retry)!!.performClick()
        // Retry reloads the web view exactly once.
        assertEquals(1, shadowOf(web).reloadInvocations)
        // A load without an error hides the offline view again.
        pageLoad()
        assertEquals(View.GONE, offline.visibility)

        // Pull-to-refresh only at the top of the page.
        val swipe = activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe)!!
        fun scrollTo(y: Int) {
            web.scrollTo(0, y)
            // dispatchOnScrollChanged is not public API, so it is called by reflection to fire the
            // scroll listeners.
            ReflectionHelpers.callInstanceMethod<Unit>(web.viewTreeObserver, "dispatchOnScrollChanged")
        }
        // Scrolled down by 300, the refresh gesture is off; back at 0, it is on again.
        scrollTo(300)
        assertFalse(swipe.isEnabled)
        scrollTo(0)
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun `back walks the web history, which survives recreation`() {
        shadowOf(web).pushEntryToHistory(panel)
        shadowOf(web).pushEntryToHistory("$panel/orders")
        // Recreate must restore the two-entry history, ending on the orders page.
        controller.recreate()
        assertEquals("$panel/orders", web.url)

        // The first back steps back in the web history and keeps the activity open.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(panel, web.url)
        assertFalse(activity.isFinishing)
        // With no history left, back finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `reload loads the panel when nothing was ever loaded`() {
        controller.recreate()   // no history saved, so the new web view has no URL
        // With no URL to reload, retry loads the panel itself.
        activity.findViewById<Button>(R.id.retry)!!.performClick()
        assertEquals(panel, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun `downloads go to DownloadManager or, for blobs, through the page to Downloads`() {
        val listener = shadowOf(web).downloadListener
        // The file name comes from the Content-Disposition header, and the DownloadManager request
        // saves it under the public Downloads folder.
        listener.onDownloadStart("$panel/report", "ua", "attachment; filename=\"rapor.pdf\"", "application/pdf", 10)
        val dm = app.getSystemService(DownloadManager::class.java)!!
        val destination = shadowOf(shadowOf(dm).getRequest(0)).destination.path!!
        assertTrue(destination.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/rapor.pdf"))
        assertEquals("İndiriliyor: rapor.pdf", ShadowToast.getTextOfLatestToast())

        // An ftp URL ends in the failure toast.
        listener.onDownloadStart("ftp://files.example/a.csv", "ua", "", "text/csv", 10)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("İndirilemedi: "))

        // For a blob URL the activity evaluates script that carries the blob path and calls
        // LivaDownload.save.
        listener.onDownloadStart("blob:$panel/1234", "ua", "", "application/pdf", 10)
        val script = shadowOf(web).lastEvaluatedJavascript
        assertTrue("/1234" in script && "LivaDownload.save(" in script)
        val bridge = shadowOf(web).getJavascriptInterface("LivaDownload") as MainActivity.DownloadBridge
        // The bridge writes the data URL's base64 payload to liva-<stamp>.<ext>, so stamp 42 with
        // application/pdf gives liva-42.pdf.
        bridge.save("data:application/pdf;base64,JVBERi0=", "42")
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "liva-42.pdf")
        assertEquals("%PDF-", saved.readText())
        assertEquals("İndirilenler klasörüne kaydedildi: liva-42.pdf", ShadowToast.getTextOfLatestToast())
        // A stamp with path parts still names one file inside Downloads.
        bridge.save("data:application/pdf;base64,JVBERi0=", "rapor/43")
        assertEquals("İndirilenler klasörüne kaydedildi: liva-43.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `download bridge names files by MIME type and skips a data URL without payload`() {
        val bridge = shadowOf(web).getJavascriptInterface("LivaDownload") as MainActivity.DownloadBridge
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Both Excel MIME types map to xlsx, text/csv maps to csv and an unlisted type maps to
        // bin; each file must hold the single character the assert expects.
        listOf(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
            "application/vnd.ms-excel" to "xlsx", "text/csv" to "csv", "application/zip" to "bin",
        ).forEachIndexed { i, (mime, ext) ->
            bridge.save("data:$mime;base64,QQ==", "$i")
            assertEquals("A", File(downloads, "liva-$i.$ext").readText())
        }
        // A data URL with no comma has no payload, so the number of files must not change.
        val before = downloads.list()!!.size
        bridge.save("data:text/csv;base64", "9")
        assertEquals(before, downloads.list()!!.size)
    }

    @Test
    fun `session token is captured after each load and drives the service`() {
        pageLoad()
        // Each finished load reads liva_token from localStorage.
        assertEquals("localStorage.getItem('liva_token')", shadowOf(web).lastEvaluatedJavascript)
        // The callback receives a JSON value, so the quoted string is stored without its quotes
        // and the service is started.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"tok-1\"")
        assertEquals("tok-1", Prefs.token(app))
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // While a token is stored, every resume starts the service again.
        controller.pause().resume()
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        pageLoad()
        // A JSON null clears the token and stops the service, and later resumes start nothing.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertNull(Prefs.token(app))
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.pause().resume()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun `seen IDs stay for the same account and go on logout or another account`() {
        // Stores seen IDs under one token, switches to another and returns what is left of both
        // sets.
        fun seenAfter(old: String?, new: String?): Set<String> {
            Prefs.setToken(app, old)
            Prefs.saveSeenCalls(app, mutableSetOf("5"))
            Prefs.saveSeenOrders(app, mutableSetOf("6"))
            Prefs.setToken(app, new)
            return Prefs.seenCalls(app) + Prefs.seenOrders(app)
        }
        // The same account, or a first login from no token, keeps the IDs; a different account or
        // a logout clears them.
        assertEquals(setOf("5", "6"), seenAfter("a", "a"))
        assertEquals(setOf("5", "6"), seenAfter(null, "a"))
        assertEquals(emptySet<String>(), seenAfter("a", "b"))
        assertEquals(emptySet<String>(), seenAfter("a", null))
    }

    @Test
    fun `notification permission is asked for and a refusal is told`() {
        // POST_NOTIFICATIONS is requested when the activity starts, and a refusal must end in a
        // toast.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bildirim izni verilmedi"))
    }
}
