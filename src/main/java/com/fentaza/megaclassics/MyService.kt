/*
 * Runs the radio stream as a foreground media-playback service and keeps its notification current.
 * onStartCommand builds the notification first, which sets builder and notificationManager and
 * needs mediaSession. Then startService does one-time setup: Wi-Fi and wake locks, audio focus,
 * asynchronous preparation of the stream, and a receiver for metadata broadcasts. Playback state
 * goes out as broadcast actions named appID plus a suffix. onPrepared starts playback, onError
 * rebuilds the player and prepares it again, onAudioFocusChange stops, pauses or resumes it, and
 * onDestroy releases the player, focus, receiver, locks and session.
 */
package com.fentaza.megaclassics

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.WifiLock
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

class MyService : Service(), MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
    AudioManager.OnAudioFocusChangeListener {
    private var wifiManager: WifiManager? = null
    private var powerManager: PowerManager? = null
    private var wifiLock: WifiLock? = null
    private var powerLock: WakeLock? = null
    private var audioManager: AudioManager? = null
    private val mediaPlayer = MediaPlayer()
    /**
     * Guards startService so the locks, player setup and receiver are set up only once, however
     * many start commands arrive.
     */
    private var isServiceStarted = false
    private var mediaSession: MediaSessionCompat? = null
    private var onBroadcast: BroadcastReceiver? = null
    private var builder: NotificationCompat.Builder? = null
    private var notificationManager: NotificationManager? = null


    override fun onBind(intent: Intent): IBinder? {
        Log.i(ContentValues.TAG, "yourx: onBind()")
        TODO("Return the communication channel to the service.")
    }


    /**
     * Called for every start request, including each activity resume. The session is created only
     * on the first call, while the notification is rebuilt and foreground state reasserted each
     * time. Notification id 1 is the same one the metadata receiver later replaces via notify.
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    @SuppressLint("ForegroundServiceType")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (mediaSession == null) mediaSession = MediaSessionCompat(this, appID + ".mediasession")
        // Must run before startService: it creates builder and notificationManager, which the
        // metadata receiver dereferences with !!.
        val notification = createNotification()
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)

        startService();
        return START_STICKY;
    }


    private fun startService() {
        if (isServiceStarted) {
            return
        }
        isServiceStarted = true

        wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        wifiLock = wifiManager!!.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "yourX: wifiLock")
        wifiLock!!.acquire()

        powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        powerLock = powerManager!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "yourX: wakeLock")
        powerLock!!.acquire()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager!!.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        mediaPlayer.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        mediaPlayer.setDataSource(url)
        mediaPlayer.setScreenOnWhilePlaying(true)
        mediaPlayer.setOnPreparedListener(this)
        mediaPlayer.setOnErrorListener(this)
        // Preparation is asynchronous; playback begins in onPrepared, and until then listeners are
        // told the player is buffering.
        mediaPlayer.prepareAsync()
        applicationContext.sendBroadcast(Intent(appID + ".mediaPlayerBuffering"))
        // Updates the notification with the newest track info
        onBroadcast=object: BroadcastReceiver() {
            override fun onReceive(ctxt: Context, i: Intent){
                // The size check avoids indexing an empty list before any metadata has been
                // stored; the first entry's elements 1 and 2 become title and text.
                if (i.action == appID + ".metaDataReceived" && lastPlayed.size != 0) {
                    builder!!.setContentTitle(lastPlayed[0][1])
                    builder!!.setContentText(lastPlayed[0][2])
                    // Reusing id 1 replaces the foreground notification instead of posting a
                    // second one.
                    notificationManager!!.notify(1, builder!!.build())

                }
            }
        }

        registerReceiver(onBroadcast,IntentFilter(appID + ".metaDataReceived"),RECEIVER_EXPORTED)


    }


    override fun onPrepared(mediaPlayer: MediaPlayer) {
        mediaPlayer.start()
        applicationContext.sendBroadcast(Intent(appID + ".mediaPlayerPlays"))
    }


    override fun onDestroy() {
        // Tears down roughly in reverse of startService: the player is reset and released, focus
        // abandoned, the metadata receiver unregistered, and each lock released only if it was
        // created.
        Log.i(ContentValues.TAG, "yourX: Service onDestroy()")
        mediaPlayer.reset()
        mediaPlayer.release()
        audioManager!!.abandonAudioFocus(this)
        unregisterReceiver(onBroadcast)
        if (wifiLock != null) wifiLock!!.release()
        if (powerLock != null) powerLock!!.release()
        mediaSession?.release();
        super.onDestroy()
    }

    private fun createNotification(): Notification {


        val notificationChannelId = appID + ".musicplayer"

        notificationManager =getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Re-registering the same channel id on each start command keeps one channel rather than
        // adding another.
        val channel = NotificationChannel(notificationChannelId, appID +".musicplayer", NotificationManager.IMPORTANCE_LOW)
        channel.description = "radioNED+"
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.enableVibration(true)
        channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        notificationManager!!.createNotificationChannel(channel)

        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this,
            0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        val broadcastString = appID +".mediaPlayerPause"
        // Tapping stop sends the pause action, which MainActivity's receiver turns into
        // stopService.
        val pendingIntentStop=PendingIntent.getBroadcast(this, 1, Intent(broadcastString), PendingIntent.FLAG_IMMUTABLE)
        val notificationLargeIconBitmap =  BitmapFactory.decodeResource(resources,
            R.drawable.mc1000p)

        builder = NotificationCompat.Builder(this, notificationChannelId).apply {
            setSmallIcon(R.drawable.mhfmm)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setContentTitle("All The Oldies!")
            setContentText("radio.example")
            setLargeIcon(notificationLargeIconBitmap)
            addAction(R.drawable.cast_ic_notification_stop_live_stream,"stop", pendingIntentStop)
            // Index 0 in the compact view is the stop action added just above; mediaSession!!
            // relies on onStartCommand having created the session first.
            setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession!!.sessionToken)
                .setShowActionsInCompactView(0) )
            setContentIntent(pendingIntent)
            priority = NotificationCompat.PRIORITY_LOW

        }

        return builder!!.build()
    }

    /**
     * Recovers from any player error by resetting and repeating startService's player setup, plus
     * a partial wake mode on the player, then preparing again; returning true tells MediaPlayer
     * the error was handled.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.i(ContentValues.TAG, "yourX: error()")

        applicationContext.sendBroadcast(Intent(appID + ".mediaPlayerBuffering"))
        mediaPlayer.reset()
        mediaPlayer.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        mediaPlayer.setDataSource(url)
        mediaPlayer.setScreenOnWhilePlaying(true)
        mediaPlayer.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)

        mediaPlayer.setOnPreparedListener(this)
        mediaPlayer.setOnErrorListener(this)
        mediaPlayer.prepareAsync()
        return true
    }




    /**
     * Maps focus changes to player calls and broadcasts: permanent loss stops, transient loss and
     * duck requests pause, and regaining focus starts the player and announces that it plays.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            mediaPlayer.stop()
            applicationContext.sendBroadcast(Intent(appID + ".mediaPlayerPaused"))
        }
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mediaPlayer.start()
            applicationContext.sendBroadcast(Intent(appID + ".mediaPlayerPlays"))
        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            mediaPlayer.pause()
            applicationContext.sendBroadcast(Intent(appID + ".mediaPlayerPaused"))

        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            mediaPlayer.pause()
            applicationContext.sendBroadcast(Intent(appID + ".mediaPlayerPaused"))

        }
    }


}
