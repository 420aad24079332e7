/*
 * Tests how a started MyService reacts to events. A metadata broadcast shows the first entry of
 * lastPlayed in notification 1. A player error re-prepares the same url. Audio focus changes
 * pause, resume or stop the player, each with exactly one broadcast. Every test starts through
 * startFromMainActivity and clears recorded broadcasts before the step it checks.
 */
package com.fentaza.megaclassics

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MyServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = streamOnDevice()

    /**
     * Reads title and text from notification id 1, the id the service used for its foreground
     * notification.
     */
    private fun shownTrack(): List<String> {
        val extras = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1).extras
        return listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { extras.getCharSequence(it).toString() }
    }

    /**
     * The broadcast is only delivered to registered receivers when the main looper runs, hence the
     * idle right after sending.
     */
    private fun metaDataReceived() {
        app.sendBroadcast(Intent(appID + ".metaDataReceived"))
        idle()
    }

    @Test
    fun trackInfoShowsEntryZero() {
        startFromMainActivity()
        lastPlayed.add(mutableListOf("10:00", "Title A", "Text A"))
        lastPlayed.add(mutableListOf("09:56", "Title B", "Text B"))
        metaDataReceived()
        assertEquals(listOf("Title A", "Text A"), shownTrack())

        // With an empty list, the notification must keep showing the last track rather than
        // clearing or failing.
        lastPlayed.clear()
        metaDataReceived()
        assertEquals(listOf("Title A", "Text A"), shownTrack())
    }

    @Test
    fun playerErrorPreparesTheStreamAgain() {
        val player = playerOf(startFromMainActivity().get())
        idle()
        // Dropping the broadcasts from startup means the assertions below count only what the
        // error causes.
        shadowOf(app).clearBroadcastIntents()

        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)
        assertEquals(listOf(appID + ".mediaPlayerBuffering"), broadcastActions())
        // Right after the error, before any idle, the player is already preparing again with the
        // same data source.
        assertEquals(State.PREPARING, shadowOf(player).state)
        assertEquals(DataSource.toDataSource(url), shadowOf(player).dataSource)
        idle()
        assertTrue(player.isPlaying)
        assertEquals(listOf(appID + ".mediaPlayerBuffering", appID + ".mediaPlayerPlays"), broadcastActions())
    }

    @Test
    fun audioFocusChangesPauseStartAndStopThePlayer() {
        val player = playerOf(startFromMainActivity().get())
        idle()
        // The listener the service passed in its most recent audio focus request stands in for the
        // system's focus callbacks.
        val listener = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // Each gain follows a transient loss so it resumes a paused player; a permanent loss ends
        // in STOPPED yet still broadcasts the paused action.
        for ((change, state, broadcast) in listOf(
            Triple(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, State.PAUSED, ".mediaPlayerPaused"),
            Triple(AudioManager.AUDIOFOCUS_GAIN, State.STARTED, ".mediaPlayerPlays"),
            Triple(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, State.PAUSED, ".mediaPlayerPaused"),
            Triple(AudioManager.AUDIOFOCUS_GAIN, State.STARTED, ".mediaPlayerPlays"),
            Triple(AudioManager.AUDIOFOCUS_LOSS, State.STOPPED, ".mediaPlayerPaused"))) {
            // Clearing inside the loop lets each focus change be checked for exactly one broadcast
            // of its own.
            shadowOf(app).clearBroadcastIntents()
            listener.onAudioFocusChange(change)
            assertEquals(state, shadowOf(player).state)
            assertEquals(listOf(appID + broadcast), broadcastActions())
        }
    }
}
