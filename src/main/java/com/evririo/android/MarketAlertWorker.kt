/*
 * Polls a JSON feed of market moves in the background and posts one notification per symbol
 * whenever its daily percentage change reaches a new whole-percent level. schedule registers the
 * notification channel, then enqueues this worker both periodically and once right away under
 * unique names. Each run goes through doWork, fetchJson, the level check and sendNotification. The
 * only state kept between runs is a private SharedPreferences file holding the feed date and a
 * last-alerted level per symbol, which is wiped whenever the feed date changes.
 */
package com.evririo.android

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.floor
import org.json.JSONObject

/**
 * Polls the public market-alerts endpoint at most once per ~15 min (WorkManager
 * floor) and posts a native notification per symbol ONLY when a symbol reaches
 * a NEW alert level for the day:
 *   - gaining: >= +1%, then each further whole 1% (1,2,3..)
 *   - losing:  <= -2% for the first alert, then each further whole 1%
 * Levels reset when the feed's date changes.
 */
class MarketAlertWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {

    override fun doWork(): Result {
        // Returning success rather than retry means a denied permission or disabled notifications
        // ends the run quietly until the next scheduled cycle.
        if (!canPostNotifications()) return Result.success()

        // Null covers network errors, timeouts and non-200 statuses, so only those are retried.
        // Malformed JSON below ends the run as a success.
        val json = fetchJson() ?: return Result.retry()
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            return Result.success()
        }

        val date = root.optString("date", "").trim()
        val items = root.optJSONArray("items") ?: return Result.success()
        if (items.length() == 0) return Result.success()

        // Reset per-symbol levels when the trading day rolls over.
        val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val ed = prefs.edit()
        val storedDate = prefs.getString(KEY_DATE, "")
        // An empty or missing date never triggers a reset, so levels stored under the previous
        // date keep applying.
        if (date.isNotEmpty() && date != storedDate) {
            ed.clear()
            ed.putString(KEY_DATE, date)
            // apply updates the in-memory preferences at once, so the cleared levels are already
            // visible to the reads through live before the disk write finishes.
            ed.apply() // commit the fresh-day marker before evaluating alerts
        }

        // Re-fetch prefs after potential clear so reads below see the fresh state.
        val live = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = live.edit()

        var changed = false
        // A null item or missing values are skipped.
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val symbol = item.optString("symbol", "").uppercase(Locale.US).trim()
            val name = item.optString("name", symbol).trim()
            val price = item.optDouble("price", Double.NaN)
            val pct = item.optDouble("changePct", Double.NaN)
            // Symbol, price and change are all required. An item lacking any of them is skipped,
            // and its stored level is left untouched.
            if (symbol.isEmpty() || price.isNaN() || pct.isNaN()) continue

            // Level 0 means no alert yet today. Positive levels record gains and negative ones
            // record losses, e.g. 2 after an alert at +2.6%.
            val levelKey = "level_" + symbol
            val lastLevel = live.getInt(levelKey, 0) // 0 = belum pernah alert hari ini

            // Hitung level alert target:
            //  - belum ada alert, pct >= +1  -> target = floor(pct)        (1,2,3..)
            //  - belum ada alert, pct <= -2  -> target = ceil(pct)         (-2,-3..)
            //  - sudah ada alert, naik lagi  -> floor(pct) > lastLevel
            //  - sudah ada alert, turun lagi -> ceil(pct)  < lastLevel
            var target = 0
            when {
                // A first gain alert uses floor: +1.7% gives 1 and +3.2% gives 3. +0.9% matches no
                // branch, so target stays 0.
                lastLevel == 0 && pct >= 1.0 -> target = floor(pct).toInt()
                // A first loss alert needs at least -2%: -2.4% gives ceil -2, while -1.5% gives
                // nothing.
                lastLevel == 0 && pct <= -2.0 -> target = ceil(pct).toInt()
                // After an alert, only a higher whole level fires. With lastLevel 1, +3.2% jumps
                // straight to 3 in one notification, while +1.9% stays silent.
                lastLevel != 0 && pct >= 1.0 && floor(pct).toInt() > lastLevel -> target = floor(pct).toInt()
                // Once any alert exists the loss threshold is -1%, and the comparison works across
                // signs. With lastLevel 2, a change of -1.3% gives ceil -1, which is below 2, so
                // target -1 is stored and notified.
                lastLevel != 0 && pct <= -1.0 && ceil(pct).toInt() < lastLevel -> target = ceil(pct).toInt()
            }
            if (target != 0) {
                editor.putInt(levelKey, target) // one apply at the end
                sendNotification(symbol, name, price, pct)
                changed = true
            }
        }
        if (changed) editor.apply()

        return Result.success()
    }

    private fun canPostNotifications(): Boolean {
        // Android 13+: without the runtime permission the worker does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()
    }

    /**
     * Returns the body as UTF-8 text, or null on a non-200 status or any exception. finally
     * disconnects the connection even on the early return.
     */
    private fun fetchJson(): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(System.getProperty("msi.alerts.url", ALERTS_URL)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                useCaches = false
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                return null
            }
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun sendNotification(symbol: String, name: String, price: Double, pct: Double) {
        ensureChannel(applicationContext)

        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The symbol's hash as request code gives each symbol its own PendingIntent.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val pi = PendingIntent.getActivity(
            applicationContext,
            symbol.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val verb = if (pct >= 0) "Naik" else "Turun"
        // A zero change reads as Naik with no sign ("0.00%"). +2.5 becomes "+2.50%", and -3
        // becomes "-3.00%" because the format supplies the minus.
        val sign = if (pct > 0) "+" else ""
        val changeStr = sign + String.format(Locale.US, "%.2f", pct) + "%"
        val priceStr = formatPrice(price)
        val title = "$name $verb $changeStr"
        val text = "Harga: $priceStr • Tap untuk buka MSI"

        val notif = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        try {
            // Masking the sign bit keeps the id non-negative. Because each symbol always gets the
            // same id, a later alert replaces the earlier one instead of stacking.
            NotificationManagerCompat.from(applicationContext).notify(symbol.hashCode() and 0x7FFFFFFF, notif)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS revoked between check and notify — safe no-op.
        }
    }

    private fun formatPrice(v: Double): String {
        val sym = DecimalFormatSymbols(Locale.US)
        // Harga >= 100 -> maks 2 desimal; di bawahnya -> maks 4 desimal
        val pattern = if (v >= 100.0) "#,##0.##" else "#,##0.####"
        return DecimalFormat(pattern, sym).format(v)
    }

    companion object {
        private const val ALERTS_URL = "https://alerts.example/api/public/market-alerts"
        private const val PREFS_NAME = "msi_market_alerts"
        private const val KEY_DATE = "last_date"
        private const val CHANNEL_ID = "msi_market_alerts"
        private const val PERIODIC_WORK_NAME = "msi_market_alerts_periodic"
        private const val IMMEDIATE_WORK_NAME = "msi_market_alerts_now"

        fun ensureChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val ch = NotificationChannel(
                    CHANNEL_ID,
                    "Pergerakan Indeks, BTC & XAU",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Notifikasi saat indeks, BTC, atau XAU naik >= 1% / turun <= -2% dan tiap kelipatan 1%."
                }
                // Creating an existing channel id only updates its name and description, so this
                // can run before every notification.
                nm.createNotificationChannel(ch)
            }
        }

        /**
         * Repeated calls keep the existing periodic schedule but always restart the one-shot
         * fetch.
         */
        fun schedule(context: Context) {
            // Register the channel before any work can post to it.
            ensureChannel(context)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // 1) Periodic: every 15 min (WorkManager floor).
            val periodic = PeriodicWorkRequestBuilder<MarketAlertWorker>(
                15, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()

            // 2) Immediate one-shot fetch.
            val immediate = OneTimeWorkRequestBuilder<MarketAlertWorker>()
                .setConstraints(constraints)
                .build()

            val wm = WorkManager.getInstance(context)
            // KEEP: don't reset the already-queued periodic cycle.
            wm.enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, periodic)
            // REPLACE: an immediate fetch always wins so user gets instant feedback.
            wm.enqueueUniqueWork(IMMEDIATE_WORK_NAME, ExistingWorkPolicy.REPLACE, immediate)
        }
    }
}
