/*
 * Tests the full-screen alert screen. Each test signs in with a PIN, hands an "alert" push to the
 * app, takes the intent from the full-screen notification it posts and starts
 * AlertNotificationActivity with it. The assertions read the views, the private MediaPlayer, the
 * shadow vibrator and the music stream volume. They also check the answers the in-memory server
 * records per alert (viewed, attended, notAttended, notAnswered). A cancel alert and switched-off
 * alert types cover the cases where the screen offers only Accept or stays silent.
 */
package com.allarix

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class AlertScreenTest {
    @get:Rule
    val zone = DeviceZone()
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Before
    fun start() {
        freshServer()
        // Every source the player prepares reports a 25 ms duration, so preparing and starting
        // succeed without a real sound file.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(25, 0) }
        // The phone is locked, as when an alert arrives (Robolectric's unlocked keyguard rejects a null callback).
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setKeyguardLocked(true)
    }

    /** Signs in with the PIN, hands an "alert" push to the app and opens the screen its notification opens. */
    private fun open(pin: String, id: String, type: String): ActivityController<AlertNotificationActivity> {
        // The PIN decides which firefighter id the server records answers under: JK56LM answers as
        // ff3, AB12CD as ff1.
        signIn(pin)
        return Robolectric.buildActivity(AlertNotificationActivity::class.java, pushed(id, type)).setup()
    }

    /** Hands an "alert" push to the app and returns the intent its notification opens. */
    private fun pushed(id: String, type: String): Intent {
        push("alert", alertPush(id, type))
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification id 1 is the alert's; its full-screen PendingIntent is unwrapped to the
        // Intent it would launch.
        return shadowOf(shadowOf(notifications).getNotification(1).fullScreenIntent).savedIntent
    }

    /**
     * The player is a private field, so it is read by reflection, and renaming the field breaks
     * every test here.
     */
    private fun AlertNotificationActivity.player() = AlertNotificationActivity::class.java.getDeclaredField("player")
        .apply { isAccessible = true }.get(this) as MediaPlayer

    private fun AlertNotificationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private val vibrator get() = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

    @Test
    fun showsRingsAndVibratesThenYesAttendsAndLeavingRestoresTheVolume() {
        // The stream starts at 3, so the test can see it raised to the maximum while ringing and
        // put back to 3 once the screen is destroyed.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        prefs().edit().putInt(app.getString(R.string.preference_alerts_volume_key), 90).commit()
        val controller = open("JK56LM", "a01", "fire")
        val activity = controller.get()
        assertEquals(listOf("Incendio", "Calle 9", "Grado 3", "Incendio de varias viviendas", "Humo negro", "Enviada: 30/11/2026 - 23:15", "por Ana Gómez"),
            listOf(R.id.typeTitle, R.id.subtitle, R.id.level, R.id.levelDescription, R.id.comment, R.id.sentAt, R.id.sentBy).map { activity.text(it) })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.subtitle).visibility)
        val gradient = activity.findViewById<View>(R.id.background).background as GradientDrawable
        assertArrayEquals(intArrayOf(Color.parseColor("#E53935"), Color.BLACK), gradient.colors)

        val player = shadowOf(activity.player())
        assertTrue(activity.player().isPlaying && activity.player().isLooping)
        // With the volume preference at 90, the player's left channel is expected at 0.5 while the
        // stream itself sits at its maximum.
        assertEquals(0.5f, player.leftVolume, 0.001f)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(vibrator.isVibrating)
        // The viewed report reaches the server in the background, so the test polls for it.
        waitFor { "ff3" in server.alerts[0].viewed }

        activity.findViewById<Button>(R.id.yes).performClick()
        waitFor { activity.isFinishing }
        assertTrue("ff3" in server.alerts[0].attended && "ff3" !in server.alerts[0].notAnswered)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Pausing, stopping and destroying the activity is what must stop the sound and vibration
        // and restore the saved volume.
        controller.pause().stop().destroy()
        assertFalse(activity.player().isPlaying)
        assertFalse(vibrator.isVibrating)
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun noAnswersNotAttendedAndSwitchedOffTypesStaySilent() {
        prefs().edit().putBoolean(app.getString(R.string.preference_rescue_enabled_key), false).commit()
        val activity = open("AB12CD", "a03", "rescue").get()
        assertFalse(activity.player().isPlaying)
        val no = activity.findViewById<Button>(R.id.no)
        waitFor { "ff1" in server.alerts[2].viewed }
        // While PUT alerts requests are in the dropped set, the first No tap fails, so the screen
        // stays open and No is offered again. After the set is cleared, the retry succeeds.
        server.dropped += "PUT alerts"
        no.performClick()
        waitFor { no.isShown }
        assertFalse(activity.isFinishing)
        server.dropped.clear()
        no.performClick()
        waitFor { activity.isFinishing }
        assertTrue("ff1" in server.alerts[2].notAttended)

        prefs().edit().putBoolean(app.getString(R.string.preference_alerts_enabled_key), false).commit()
        assertFalse(open("AB12CD", "a04", "fire").get().player().isPlaying)
    }

    @Test
    fun cancelAlertOffersOnlyAcceptAndSendsNothing() {
        val activity = open("AB12CD", "a05", "cancel").get()
        assertTrue(activity.player().isPlaying)
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(R.id.accept, R.id.yes, R.id.no).map { activity.findViewById<View>(it).visibility })
        activity.findViewById<Button>(R.id.accept).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The pause gives any background request time to reach the server before the test checks
        // that a cancel alert is neither reported viewed nor answered.
        Thread.sleep(200)
        assertTrue(server.alerts[4].viewed.isEmpty() && "ff1" !in server.alerts[4].attended + server.alerts[4].notAttended)
    }

    @Test
    fun aNormalAlertAfterACancelOffersYesAndNoAgain() {
        val controller = open("AB12CD", "a05", "cancel")
        // A fire push arriving while the cancel alert is open reaches the same activity through
        // onNewIntent, and it must hide Accept and bring back Yes and No.
        controller.newIntent(pushed("a06", "fire"))
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), listOf(R.id.accept, R.id.yes, R.id.no).map { controller.get().findViewById<View>(it).visibility })
    }
}
