package com.evririo.android

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle

/** Launcher screen and notification tap target: asks for the notification permission and starts the alerts. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        MarketAlertWorker.schedule(this)
    }
}
