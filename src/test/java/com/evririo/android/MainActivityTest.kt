/*
 * Checks under Robolectric what a launch of MainActivity leaves behind: a request for the
 * notification permission, the alert channel, and two unique works. The periodic work repeats
 * every 15 minutes and the one-shot work runs once, and both need a connected network. The test
 * WorkManager, which uses a synchronous executor, is set up before the activity is built, because
 * the lookups by unique work name read from it. A second launch then checks the two uniqueness
 * policies.
 */
package com.evririo.android

import android.Manifest
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchAsksForNotificationsAndSchedulesBothWorks() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("MSI", app.getString(R.string.app_name))
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val wm = WorkManager.getInstance(app)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        // The channel must already exist after launch, before any worker has run.
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("msi_market_alerts"))
        val periodic = wm.getWorkInfosForUniqueWork("msi_market_alerts_periodic").get().single()
        // The work info reports the interval in milliseconds, so 15 minutes is compared as 900000.
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, periodic.constraints.requiredNetworkType)
        val now = wm.getWorkInfosForUniqueWork("msi_market_alerts_now").get().single()
        assertEquals(NetworkType.CONNECTED, now.constraints.requiredNetworkType)

        // A second start keeps the periodic cycle (KEEP) and replaces the one-shot (REPLACE).
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(periodic.id, wm.getWorkInfosForUniqueWork("msi_market_alerts_periodic").get().single().id)
        // The replaced one-shot can still be listed in a finished state, so only the unfinished
        // entry is taken, and its id must differ from the first one.
        val again = wm.getWorkInfosForUniqueWork("msi_market_alerts_now").get().single { !it.state.isFinished }
        assertNotEquals(now.id, again.id)
    }
}
