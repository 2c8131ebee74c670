/*
 * Runs the alert worker against a local JDK HttpServer whose status and body each test sets, with
 * the feed URL passed in through a system property. Tests either launch MainActivity and let the
 * test WorkManager run the one-shot work, or call doWork directly through TestWorkerBuilder. Both
 * paths read back the posted notifications as sorted "title | text" strings. Together the tests
 * pin down which items alert and at which level, the tap intent, and when the result is success or
 * retry for permission, HTTP, parse and network failures.
 */
package com.evririo.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarketAlertWorkerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private lateinit var server: HttpServer
    /**
     * The handler reads status and feed on each request, and requests counts the hits so a test
     * can prove that no fetch happened.
     */
    private var status = 200
    private var feed = ""
    private var requests = 0

    @Before
    fun startFeed() {
        // Port 0 lets the system pick a free port, which is read back into the URL below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            requests++
            val body = feed.toByteArray()
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The property is set before any worker runs and cleared in stopFeed so it does not leak
        // into other tests.
        System.setProperty("msi.alerts.url", "http://127.0.0.1:${server.address.port}/api/public/market-alerts")
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After
    fun stopFeed() {
        server.stop(0)
        System.clearProperty("msi.alerts.url")
    }

    /**
     * Items are raw JSON strings, so tests can also inject items with missing fields, or a null.
     */
    private fun feed(date: String, vararg items: String) = """{"date":"$date","items":[${items.joinToString(",")}]}"""

    private fun item(symbol: String, pct: Double, price: Double = 101.0) =
        """{"symbol":"$symbol","name":"$symbol Name","price":$price,"changePct":$pct}"""

    /** The app's own way in: the user opens MainActivity, then WorkManager runs the one-shot fetch. */
    private fun launchAndRun(): WorkInfo {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val wm = WorkManager.getInstance(app)
        // Earlier launches in the same test leave finished one-shots under the same name, so the
        // unfinished one is picked.
        val id = wm.getWorkInfosForUniqueWork("msi_market_alerts_now").get().single { !it.state.isFinished }.id
        // With the synchronous executor the run completes inside this call, so the state read next
        // is final or re-enqueued.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        return wm.getWorkInfoById(id).get()
    }

    /** One worker run on [body]; returns its result and the notifications it posted. */
    private fun run(body: String): Pair<Result, List<String>> {
        feed = body
        // Clearing first makes shown() report only this run's notifications, while the worker's
        // stored levels carry over.
        nm.cancelAll()
        // Calling doWork directly returns the Result as a value, and a retry is never rescheduled.
        val result = TestWorkerBuilder.from(app, MarketAlertWorker::class.java, SynchronousExecutor()).build().doWork()
        return result to shown()
    }

    private fun shown() = shadowOf(nm).allNotifications.map {
        "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }.sorted()

    private fun titles(body: String) = run(body).second.map { it.substringBefore(" |") }

    @Test
    fun launchPostsOneAlertPerSymbolAtItsLevel() {
        // BTC at +2.6 and XAU at -2.4 alert, while IHSG at 0.5 posts nothing; the price 101234.567
        // shows as "101,234.57" and 0.12345 as "0.1235".
        feed = feed("2026-12-18", item("BTC", 2.6, 101234.567), item("XAU", -2.4, 0.12345), item("IHSG", 0.5))
        assertEquals(WorkInfo.State.SUCCEEDED, launchAndRun().state)
        assertEquals(
            listOf(
                "BTC Name Naik +2.60% | Harga: 101,234.57 • Tap untuk buka MSI",
                "XAU Name Turun -2.40% | Harga: 0.1235 • Tap untuk buka MSI"
            ),
            shown()
        )
    }

    @Test
    fun newFeedDateClearsLevelsAndEmptyDateDoesNot() {
        // The first run alerts; the same date again posts nothing; an empty date does not clear
        // the stored level; a new date clears it, so BTC at 1.5 alerts again.
        for ((date, alerts) in listOf("2026-12-18" to 1, "2026-12-18" to 0, "" to 0, "2026-12-19" to 1)) {
            nm.cancelAll()
            feed = feed(date, item("BTC", 1.5))
            launchAndRun()
            assertEquals("date '$date'", alerts, shown().size)
        }
    }

    @Test
    fun tapOpensMainActivityWithOneIntentAndIdPerSymbol() {
        feed = feed("2026-12-18", item("BTC", 1.2), item("XAU", 1.2))
        launchAndRun()
        for (symbol in listOf("BTC", "XAU")) {
            // The notification id is the symbol's hashCode masked to a non-negative value, while
            // the tap's request code is the raw hashCode.
            val tap = shadowOf(shadowOf(nm).getNotification(symbol.hashCode() and 0x7FFFFFFF).contentIntent)
            assertEquals(symbol.hashCode(), tap.requestCode)
            assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.savedIntent.flags)
        }
    }

    @Test
    fun quietAndRetryPaths() {
        feed = feed("2026-12-18", item("BTC", 3.0))
        // With the permission denied the worker succeeds without making a request.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(WorkInfo.State.SUCCEEDED, launchAndRun().state)
        assertEquals(0, requests)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        status = 500
        val retried = launchAndRun()
        // HTTP 500 makes the work retry, so it returns to ENQUEUED after one attempt.
        assertEquals(WorkInfo.State.ENQUEUED to 1, retried.state to retried.runAttemptCount)

        status = 200
        // A body that is not JSON ends in success with no notification, so it is not retried.
        feed = "{not json"
        assertEquals(WorkInfo.State.SUCCEEDED, launchAndRun().state)
        assertEquals(emptyList<String>(), shown())
    }

    @Test
    fun itemsNeedSymbolPriceAndChange() {
        val items = arrayOf(
            """{"symbol":" btc ","price":100,"changePct":1}""",
            """{"symbol":"XAU","changePct":5}""",
            """{"name":"No Symbol","price":1,"changePct":5}""",
            """{"symbol":"IHSG","price":7000}""",
            "null"
        )
        // Only " btc " survives, trimmed and upper-cased, and its title falls back to the symbol
        // because the item has no name. The items without a price, a symbol or a change, and the
        // null item, are skipped.
        assertEquals(listOf("BTC Naik +1.00% | Harga: 100 • Tap untuk buka MSI"), run(feed("2026-12-18", *items)).second)
    }

    @Test
    fun levelsRiseAndFallByWholePercents() {
        val day = "2026-12-18"
        // Runs on one date: 0.9 and -1.5 post nothing; 1.7 and -2.4 alert; 1.9 and -2.9 stay at
        // the levels already alerted and post nothing; 3.2 and -3.1 alert again.
        assertEquals(emptyList<String>(), titles(feed(day, item("UP", 0.9), item("DOWN", -1.5))))
        assertEquals(listOf("DOWN Name Turun -2.40%", "UP Name Naik +1.70%"), titles(feed(day, item("UP", 1.7), item("DOWN", -2.4))))
        assertEquals(emptyList<String>(), titles(feed(day, item("UP", 1.9), item("DOWN", -2.9))))
        assertEquals(listOf("DOWN Name Turun -3.10%", "UP Name Naik +3.20%"), titles(feed(day, item("UP", 3.2), item("DOWN", -3.1))))
        // After a gain alert, a loss from -1% alerts across signs.
        assertEquals(listOf("UP Name Turun -1.30%"), titles(feed(day, item("UP", -1.3))))
    }

    @Test
    fun feedErrorsAndDisabledNotifications() {
        val alerting = feed("2026-12-18", item("BTC", 3.0))
        // With notifications disabled the worker succeeds and skips the fetch.
        shadowOf(nm).setNotificationsEnabled(false)
        assertEquals(Result.success() to emptyList<String>(), run(alerting))
        assertEquals(0, requests)
        shadowOf(nm).setNotificationsEnabled(true)
        // A feed without items, or with an empty item list, succeeds quietly.
        assertEquals(Result.success() to emptyList<String>(), run("""{"date":"2026-12-18"}"""))
        assertEquals(Result.success() to emptyList<String>(), run(feed("2026-12-18")))
        // Once the server is stopped the connection fails, and the worker asks for a retry.
        server.stop(0)
        assertEquals(Result.retry(), run(alerting).first)
    }
}
