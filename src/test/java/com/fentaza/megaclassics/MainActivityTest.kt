/*
 * Shared Robolectric helpers and launch tests for MyService. streamOnDevice registers a fake
 * stream at url. startFromMainActivity replays the exact start intent the activity sent, through
 * create and startCommand. The tests then inspect the foreground notification, the broadcast
 * actions and the service's private player. Order matters: streamOnDevice must run before the
 * service sets its data source, and idle must follow each start so the one-second preparation
 * completes.
 */
package com.fentaza.megaclassics

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

/** The stream is the device's part: the player finds an hour of it at url, prepared in a second. */
fun streamOnDevice() {
    // lastPlayed and autoplay are top-level state shared with the app code, so clearing the list
    // keeps entries added by one test out of the next.
    lastPlayed.clear()
    autoplay = true
    // MediaInfo takes a duration and a preparation delay in milliseconds: 3,600,000 ms is one
    // hour, and 1000 ms means prepareAsync completes only after the looper advances one second.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3_600_000, 1000))
}

/** Starts MyService with the very intent that MainActivity sent when it came to the front. */
fun startFromMainActivity(): ServiceController<MyService> {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    // nextStartedService pops the intent the activity passed when it started the service, so the
    // service is created with the same extras and action.
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    // Flags 0 and start id 1; a later startCommand on the same controller simulates a second
    // start.
    return Robolectric.buildService(MyService::class.java, intent).create().startCommand(0, 1)
}

/**
 * Reads the private mediaPlayer field by reflection, so renaming or retyping that field in
 * MyService breaks every test using this helper.
 */
fun playerOf(service: MyService) =
    MyService::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(service) as MediaPlayer

fun broadcastActions() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.map { it.action }

/**
 * Advances the main looper by one second, which runs tasks due in that window, including the 1000
 * ms preparation registered in streamOnDevice.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = streamOnDevice()

    @Test
    fun launchStartsTheStreamInAForegroundService() {
        val controller = startFromMainActivity()
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification

        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("All The Oldies!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("radio.example", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("stop"), notification.actions.map { it.title.toString() })
        // Before the looper advances, only the buffering broadcast has gone out because
        // preparation is still pending.
        assertEquals(listOf(appID + ".mediaPlayerBuffering"), broadcastActions())
        idle()
        assertEquals(listOf(appID + ".mediaPlayerBuffering", appID + ".mediaPlayerPlays"), broadcastActions())
        assertTrue(playerOf(service).isPlaying)

        // Play pressed again: the service keeps its one media session.
        controller.startCommand(0, 2)
        // The media session token in the notification extras must be equal before and after the
        // second start, showing no new session was made.
        assertEquals(notification.extras.get(Notification.EXTRA_MEDIA_SESSION),
            shadowOf(service).lastForegroundNotification.extras.get(Notification.EXTRA_MEDIA_SESSION))
    }

    @Test
    fun notificationStopStopsTheServiceWhichThenLetsGo() {
        val controller = startFromMainActivity()
        val app = RuntimeEnvironment.getApplication()
        // actions[0] is the single stop action asserted in the launch test; sending its
        // PendingIntent and idling delivers it to the service.
        shadowOf(controller.get()).lastForegroundNotification.actions[0].actionIntent.send()
        idle()
        assertEquals(MyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // After destroy, the wake lock must be released, and a later metadata broadcast must not
        // post notification 1 again.
        controller.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        lastPlayed.add(mutableListOf("10:00", "Title", "Text"))
        app.sendBroadcast(Intent(appID + ".metaDataReceived"))
        idle()
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1))
    }
}
