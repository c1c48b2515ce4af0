/*
 * Runs a foreground service that polls the API every ten seconds for table calls and new customer
 * orders while a token is stored, and raises an alerting notification for each id not yet seen.
 * onStartCommand promotes the service with an ongoing status notification and launches one polling
 * coroutine. Each round, loop reads the token from Prefs, runs pollCalls and then pollOrders, and
 * rewrites the status text with the outcome. Seen ids are kept in Prefs so that ids already
 * notified are skipped in later rounds. onCreate creates the channels before anything is posted.
 */
package com.melvaren.menu

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Arka plan uygulama servisi. Uygulama arka plandayken de garson çağrısı,
 * hesap isteği ve yeni sipariş bildirimi üretmek için işletmenin token'ını
 * kullanarak API'yi poller; token geçersiz olunca kullanıcı tekrar giriş yapar.
 */
class AlertService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * SupervisorJob stops a failing child from cancelling the scope. The IO dispatcher is used
     * because pollCalls and pollOrders call Api synchronously from inside loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the single polling coroutine so that repeated start commands can check whether it is
     * still running.
     */
    private var job: Job? = null
    private val POLL_MS = 10_000L

    override fun onCreate() {
        super.onCreate()
        createChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val initial = ongoingNotification("Sipariş ve çağrılar izleniyor")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // After startForegroundService in start, the service must call startForeground
            // promptly. From Q onward, the service type passed here must match the declared
            // foreground type.
            startForeground(ONGOING_ID, initial,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(ONGOING_ID, initial)
        }
        // The condition is true when job is null or finished. A second start() while the loop runs
        // reaches this line but launches nothing new.
        if (job?.isActive != true) {
            job = scope.launch { loop() }
        }
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again, and the intent, which may be null, is not read.
        return START_STICKY
    }

    override fun onDestroy() {
        job?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun loop() {
        // This turns false once onDestroy cancels job and scope. A delay in progress throws
        // CancellationException instead.
        while (coroutineContext.isActive) {
            val token = Prefs.token(this)
            if (token.isNullOrBlank()) {
                // Henüz giriş yapılmamış; sessizce bekle.
                updateOngoing("Giriş bekleniyor")
                // The token is re-read every round, so a login is picked up within one POLL_MS
                // wait.
                delay(POLL_MS); continue
            }
            // The order matters: if pollCalls throws, pollOrders is skipped for that round and
            // neither seen set is saved.
            try {
                pollCalls(token)
                pollOrders(token)
                updateOngoing(Prefs.userLabel(this)?.let { "$it · izleniyor" }
                    ?: "Sipariş ve çağrılar izleniyor")
            } catch (e: Api.Unauthorized) {
                // Token süresi doldu / oturum kapandı → otomatik çıkış: bir
                // sonraki turda "giriş bekleniyor" moduna düşer.
                Prefs.setToken(this, null)
                updateOngoing("Oturum süresi doldu — panelden tekrar giriş yapın")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the general Exception catch below cannot swallow it
                // and keep the loop running.
                throw e
            } catch (e: Exception) {
                // Any other failure only changes the status text. The next attempt comes after the
                // same fixed delay.
                updateOngoing("Bağlantı yok — yeniden denenecek")
            }
            delay(POLL_MS)
        }
    }

    private fun pollCalls(token: String) {
        val calls = Api.calls(token)
        val seen = Prefs.seenCalls(this)
        // Ids from this response. Comparing against seen decides which calls are new.
        val currentIds = calls.map { it.id.toString() }.toSet()
        for (c in calls) {
            if (c.id.toString() !in seen) {
                val isBill = c.type.equals("BILL", ignoreCase = true)
                val title = if (isBill) "Hesap isteniyor" else "Garson çağrılıyor"
                val body = "${c.tableName} — " +
                    if (isBill) "müşteri hesap istedi" else "müşteri garson çağırdı"
                // The offset puts calls in their own id range, for example call 5 becomes 10005
                // and order 5 becomes 20005. Posting with an existing id replaces that
                // notification.
                notify(c.id + 10_000, CH_CALLS, title, body)
            }
        }
        // Hâlâ bekleyen + yeni gelenlerle sınırlı tut.
        Prefs.saveSeenCalls(this, (seen.intersect(currentIds) + currentIds).toMutableSet())
    }

    private fun pollOrders(token: String) {
        val all = Api.newOrders(token)
        // Only orders whose source is CUSTOMER produce notifications.
        val fromCustomer = all.filter { it.source.equals("CUSTOMER", ignoreCase = true) }
        val seen = Prefs.seenOrders(this)
        val currentIds = fromCustomer.map { it.id.toString() }.toSet()
        for (o in fromCustomer) {
            if (o.id.toString() !in seen) {
                // Formats with the default locale, for example 1234.5 becomes "1,234.50 ₺" under
                // an English locale and "1.234,50 ₺" under Turkish.
                val total = "%,.2f ₺".format(o.total)
                notify(
                    o.id + 20_000, CH_ORDERS,
                    "Yeni sipariş — ${o.tableName}",
                    "${o.itemCount} kalem · $total · onay bekliyor"
                )
            }
        }
        // The union equals currentIds, so ids that drop out of the response are forgotten and
        // would notify again if they came back.
        Prefs.saveSeenOrders(this, (seen.intersect(currentIds) + currentIds).toMutableSet())
    }

    private fun contentIntent(): PendingIntent {
        val open = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of
        // stacking a new one.
        return PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun notify(id: Int, channel: String, title: String, body: String) {
        val nm = NotificationManagerCompat.from(this)
        // When notifications are off, nothing is posted, but the caller still records the id as
        // seen.
        if (!nm.areNotificationsEnabled()) return
        val notif = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_stat_liva)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(contentIntent())
            .build()
        try { nm.notify(id, notif) } catch (e: SecurityException) { /* izin yok */ }
    }

    /**
     * PRIORITY_MIN applies below O. From O onward, the CH_ONGOING channel's importance governs
     * instead.
     */
    private fun ongoingNotification(text: String): Notification =
        NotificationCompat.Builder(this, CH_ONGOING)
            .setSmallIcon(R.drawable.ic_stat_liva)
            .setContentTitle("Liva Menü")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(contentIntent())
            .build()

    private fun updateOngoing(text: String) {
        try {
            // Reposting under ONGOING_ID replaces the text of the foreground notification in
            // place.
            NotificationManagerCompat.from(this).notify(ONGOING_ID, ongoingNotification(text))
        } catch (e: SecurityException) {}
    }

    private fun createChannels() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java)
        // Varsayılan bildirim sesi; USAGE_NOTIFICATION standart bildirim sesini çalar.
        val notifUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        nm.createNotificationChannel(
            NotificationChannel(CH_ONGOING, "Arka plan izleme",
                NotificationManager.IMPORTANCE_MIN).apply {
                description = "Uygulama kapalıyken sipariş ve çağrıları izler"
                setShowBadge(false)
            }
        )
        // Once a channel exists, calling createNotificationChannel again leaves its importance,
        // sound and vibration unchanged.
        nm.createNotificationChannel(
            NotificationChannel(CH_CALLS, "Garson çağrısı / hesap",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Müşteri garson çağırdığında veya hesap istediğinde"
                enableVibration(true)
                // The pattern waits 0 ms, vibrates 400 ms, pauses 200 ms, then vibrates 400 ms.
                vibrationPattern = longArrayOf(0, 400, 200, 400)
                setSound(notifUri, audio)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_ORDERS, "Yeni sipariş",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Müşteri QR menüden sipariş verdiğinde"
                enableVibration(true)
                // One 300 ms vibration, so orders feel different from calls.
                vibrationPattern = longArrayOf(0, 300)
                setSound(notifUri, audio)
            }
        )
    }

    companion object {
        const val CH_ONGOING = "liva_ongoing"
        const val CH_CALLS = "liva_calls"
        const val CH_ORDERS = "liva_orders"
        private const val ONGOING_ID = 1

        /**
         * From O onward, startForegroundService is used, and onStartCommand's startForeground call
         * fulfils its requirement.
         */
        fun start(c: Context) {
            val intent = Intent(c, AlertService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                c.startForegroundService(intent)
            } else {
                c.startService(intent)
            }
        }

        /**
         * Returns whether a running service was stopped. onDestroy then cancels the polling loop.
         */
        fun stop(c: Context): Boolean = c.stopService(Intent(c, AlertService::class.java))
    }
}
