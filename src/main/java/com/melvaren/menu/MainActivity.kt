package com.melvaren.menu

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * WebView kabuğu.
 *
 *  • Web panelini uygulama içinde yükler.
 *  • Panelin localStorage'a koyduğu JWT'yi arka plan servisi için yakalar.
 *  • Token varsa AlertService'i başlatır, yoksa durdurur.
 *  • Yenile (pull-to-refresh) + çevrimdışı ekranı + geri tuşu WebView geçmişinde.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var offline: View
    /**
     * Set only by main-frame errors and reset at each page start, so onPageFinished can tell a
     * failed page from a loaded one. Subresource errors never bring up the offline screen.
     */
    private var loadFailed = false

    private val askNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            Toast.makeText(this, "Bildirim izni verilmedi — garson çağrıları duyurulamaz. Ayarlar → Bildirimler'den açabilirsiniz.", Toast.LENGTH_LONG).show()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is already in effect when the layout is
        // inflated.
        setTheme(R.style.Theme_LivaMenu)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.web)
        swipe = findViewById(R.id.swipe)
        offline = findViewById(R.id.offline)
        findViewById<Button>(R.id.retry).setOnClickListener { reload() }

        setupWebView()
        requestNotificationPermissionIfNeeded()

        // On recreation the WebView state comes back in onRestoreInstanceState, so loading here
        // would replace the restored history.
        if (savedInstanceState == null) {
            web.loadUrl("https://web.panel-app.example/panel")
        }

        swipe.setColorSchemeColors(ContextCompat.getColor(this, R.color.brand))
        swipe.setOnRefreshListener { reload() }
        // Yenile çekmesi yalnızca sayfa en üstteyken çalışsın (panel içi scroll ile çakışmasın).
        web.viewTreeObserver.addOnScrollChangedListener { swipe.isEnabled = web.scrollY == 0 }

        // Geri tuşu: önce WebView geçmişi, sonra uygulamayı kapat.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack() else finish()
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true            // panel JWT'yi localStorage'a yazıyor
        s.databaseEnabled = true
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        // Varsayılan önbellek kipi
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.mediaPlaybackRequiresUserGesture = false
        s.setSupportMultipleWindows(false)
        // Mobil uygulama olduğunu panele belli etmek + debug'ı kapat
        s.userAgentString = s.userAgentString + " LivaMenuApp/${BuildConfig.VERSION_NAME}"

        WebView.setWebContentsDebuggingEnabled(false)

        // Üçüncü-taraf çerezler kapalı; oturum zaten localStorage'da.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)

        // blob: indirmelerini Downloads klasörüne kaydeden yerel köprü.
        web.addJavascriptInterface(DownloadBridge(), "LivaDownload")

        // Panelden gelen .xlsx / .csv / .pdf indirmelerini sarmala:
        // - http(s) indirme → DownloadManager
        // - blob: indirme → base64 olarak yerel köprüye
        web.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            if (url.startsWith("blob:")) {
                // blob: URLs exist only inside the page, so DownloadManager cannot fetch them; the
                // page reads the blob itself and passes it to LivaDownload.save.
                web.evaluateJavascript(blobReaderJs(url), null)
                return@setDownloadListener
            }
            try {
                val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
                val req = DownloadManager.Request(Uri.parse(url)).apply {
                    setTitle(filename)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                }
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                Toast.makeText(this, "İndiriliyor: $filename", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any failure, such as a URL DownloadManager rejects, is only shown as a toast;
                // nothing is retried.
                Toast.makeText(this, "İndirilemedi: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }

        web.webViewClient = object : WebViewClient() {
            // Yalnız panel alan adı uygulamada kalır; başka domainler sistem tarayıcısında açılır.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A request with no host stays in the WebView.
                val host = request?.url?.host ?: return false
                if (host.equals("web.panel-app.example", ignoreCase = true)) return false
                // Any host other than the panel's, compared case-insensitively, goes to another
                // app, if one can open it; returning true keeps the WebView from loading it as well.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: ActivityNotFoundException) {
                }
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Every new page starts as successful; onReceivedError may flip this before
                // onPageFinished reads it.
                loadFailed = false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                swipe.isRefreshing = false
                if (loadFailed) {
                    showOffline(true)
                } else {
                    showOffline(false)
                    // The token is read after every successful page load, so a login or logout in
                    // the panel reaches Prefs and AlertService on the next navigation.
                    syncTokenFromPanel()   // oturum açıldıysa JWT'yi yakala
                }
            }

            override fun onReceivedError(view: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
                // Only main-frame failures count, so a broken image or script does not hide the
                // page.
                if (req?.isForMainFrame == true) loadFailed = true
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            // Web içeriğinin izin isteklerini (mikrofon/kamera vb.) reddet.
            override fun onPermissionRequest(request: PermissionRequest?) { request?.deny() }
        }
    }

    /** blob URL'sini panel bağlamında okuyup base64 data URL olarak köprüye iletir. */
    private fun blobReaderJs(blobUrl: String) = """
        (function(){
          var x = new XMLHttpRequest();
          x.open('GET', ${JSONObject.quote(blobUrl)}, true);
          x.responseType = 'blob';
          x.onload = function(){
            var r = new FileReader();
            r.onloadend = function(){
              LivaDownload.save(r.result, String(Date.now()));
            };
            r.readAsDataURL(x.response);
          };
          x.send();
        })();
    """.trimIndent()

    /** blob dosyasını yerel köprüden Downloads klasörüne yazan JS köprüsü. */
    inner class DownloadBridge {
        // Called from page script on a WebView background thread, hence runOnUiThread for the
        // toasts. The extension comes from the MIME part of the data URL: a spreadsheet or excel
        // type gives xlsx, pdf gives pdf, csv gives csv, anything else gives bin.
        @JavascriptInterface
        fun save(dataUrl: String, stamp: String) {
            try {
                val comma = dataUrl.indexOf(',')
                // Without a comma there is no payload, so nothing is written and no toast is
                // shown.
                if (comma < 0) return
                val meta = dataUrl.substring(0, comma)        // data:<mime>;base64
                val b64 = dataUrl.substring(comma + 1)
                val bytes = Base64.decode(b64, Base64.DEFAULT)

                val ext = when {
                    meta.contains("spreadsheet") || meta.contains("excel") -> "xlsx"
                    meta.contains("pdf") -> "pdf"
                    meta.contains("csv") -> "csv"
                    else -> "bin"
                }
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()
                // stamp is Date.now() from the page, so the name looks like
                // liva-<milliseconds>.pdf; only its last path part is used, so the file stays in
                // Downloads. An existing file with the same name is overwritten.
                val out = File(dir, "liva-${File(stamp).name}.${ext}")
                FileOutputStream(out).use { it.write(bytes) }
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "İndirilenler klasörüne kaydedildi: ${out.name}", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this@MainActivity, "Kaydedilemedi: ${e.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Panel localStorage'dan JWT'yi okur; bulursa saklayıp AlertService'i başlatır,
     * bulamazsa siler ve servisi durdurur.
     */
    private fun syncTokenFromPanel() {
        // evaluateJavascript returns the result JSON-encoded. A missing key arrives as the text
        // null, and a stored string arrives wrapped in double quotes, which are stripped below.
        // Blank or null counts as logged out.
        web.evaluateJavascript("localStorage.getItem('liva_token')") { raw ->
            val token = raw?.trim()?.removeSurrounding("\"")?.takeIf { it.isNotBlank() && it != "null" }
            Prefs.setToken(this, token)
            if (token != null) AlertService.start(this) else AlertService.stop(this)
        }
    }

    private fun reload() {
        loadFailed = false
        // If no URL was ever loaded, reload would have nothing to reload, so the panel address is
        // loaded again.
        if (web.url.isNullOrBlank()) web.loadUrl("https://web.panel-app.example/panel") else web.reload()
    }

    private fun showOffline(show: Boolean) {
        offline.visibility = if (show) View.VISIBLE else View.GONE
        swipe.visibility = if (show) View.GONE else View.VISIBLE
        swipe.isRefreshing = false
        if (show) {
            findViewById<TextView>(R.id.offlineText).text =
                "Sunucuya ulaşılamıyor.\nİnternet bağlantınızı kontrol edip tekrar deneyin."
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); earlier
        // versions need no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onResume() {
        super.onResume()
        // Ön planda da token varsa takibi (yeniden) başlat
        if (!Prefs.token(this).isNullOrBlank()) AlertService.start(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Together with restoreState this keeps WebView history across recreation, which is why
        // onCreate skips the first load when a saved state exists.
        web.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        web.restoreState(savedInstanceState)
    }
}
