/*
 * Holds app-wide state shared with MyService, plus a bare activity that starts the playback
 * service on each resume while autoplay is on. It stops that service when the notification's stop
 * action is broadcast. The receiver lives from onCreate to onDestroy, so the stop action only
 * works while this activity exists.
 */
package com.fentaza.megaclassics

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

var autoplay = true;
/**
 * Read by MyService, which shows elements 1 and 2 of the first entry as the notification's title
 * and text.
 */
var lastPlayed = mutableListOf<MutableList<String>>()
var lastPlayedZonderTijd = mutableListOf<MutableList<String>>()
val url = "https://stream.radio.example:9051/stream"
val appID="com.fentaza.megaclassics"

class MainActivity : Activity() {
    // The notification's stop action broadcasts appID + ".mediaPlayerPause".
    private val onPause = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, i: Intent) {
            stopService(Intent(ctxt, MyService::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerReceiver(onPause, IntentFilter(appID + ".mediaPlayerPause"), RECEIVER_EXPORTED)
    }

    override fun onResume() {
        super.onResume()
        // MyService skips setup on later start commands, so starting it again is harmless.
        if (autoplay) startForegroundService(Intent(this, MyService::class.java))
    }

    override fun onDestroy() {
        unregisterReceiver(onPause)
        super.onDestroy()
    }
}
