/*
 * Plays the phone under Robolectric, doing the phone's part and no more: the user's "Allow" for
 * notifications, WorkManager's start-up, the launcher tap on MainActivity, then the runs that
 * WorkManager would make: the one-shot fetch, and -Dcycles=N (default 1) runs of the periodic work.
 * After each run it prints every notification shown: title | text | the activity its tap opens.
 * Not run by plain `mvn test`; start it with -Dtest=DeviceRun (see README).
 */
package com.evririo.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceRun {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val wm = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val oneShot = wm.getWorkInfosForUniqueWork("msi_market_alerts_now").get().single().id
        val periodic = wm.getWorkInfosForUniqueWork("msi_market_alerts_periodic").get().single().id
        driver.setAllConstraintsMet(oneShot)
        show(app, "one-shot run: ${wm.getWorkInfoById(oneShot).get().state}")
        for (cycle in 1..System.getProperty("cycles", "1").toInt()) {
            driver.setPeriodDelayMet(periodic)
            driver.setAllConstraintsMet(periodic)
            show(app, "periodic run $cycle")
        }
    }

    private fun show(app: android.app.Application, run: String) {
        println("== $run")
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            val opens = shadowOf(n.contentIntent).savedIntent.component?.className
            println("${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)} | $opens")
        }
    }
}
