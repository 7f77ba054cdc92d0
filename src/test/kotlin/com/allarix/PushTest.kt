/*
 * Tests how MessagingService handles push data: new device tokens, alert pushes, and the pushes
 * that refresh roles or settings. Pushes are handed in through the push helper. The results are
 * read from preferences, the in-memory server and the shadow NotificationManager.
 */
package com.allarix

import android.app.NotificationManager
import android.content.Context
import androidx.core.content.ContextCompat
import com.allarix.models.AlertModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule
    val zone = DeviceZone()
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun start() {
        freshServer()
    }

    @Test
    fun newTokenIsStoredAndSentWhenSignedIn() {
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        // Before sign-in the token is only stored. Signing in then sends it, so the server already
        // holds device-1.
        service.onNewToken("device-1")
        assertEquals("device-1", pref(R.string.preference_notification_token_key))

        signIn("AB12CD")
        assertEquals("device-1", server.firefighters[0].device)
        service.onNewToken("device-2")
        assertEquals("device-2", pref(R.string.preference_notification_token_key))
        // When the user is signed in, a new token is sent in the background, so the test polls for
        // it.
        waitFor { server.firefighters[0].device == "device-2" }
    }

    @Test
    fun alertIsReportedDeliveredAndPostedFullScreenOnItsSoundChannel() {
        signIn("AB12CD")
        prefs().edit().putString(app.getString(R.string.preference_fire_sound_key), "pager").commit()
        push("alert", alertPush("a01", "fire"))
        waitFor { "ff1" in server.alerts[0].delivered }

        assertEquals(14, notifications.notificationChannels.size)
        val notification = shadowOf(notifications).getNotification(1)
        // The alert is posted on the channel named after the fire sound chosen above.
        assertEquals("pager", notification.channelId)
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), notification.color)
        val opens = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(AlertNotificationActivity::class.java.name, opens.component!!.className)
        val alert = opens.getSerializableExtra("alert") as AlertModel
        assertEquals(listOf("a01", "30/11/2026", "23:15", "Ana Gómez"), listOf(alert.id, alert.sentDate, alert.sentTime, alert.sentBy))
    }

    @Test
    fun rolesAndSettingsPushesRefreshThemAndOthersDoNothing() {
        signIn("EF34GH")
        // EF34GH's roles do not allow sending. The flag and a level name are then overwritten so
        // that a refresh can be seen replacing them.
        assertFalse(prefs().getBoolean(app.getString(R.string.preference_send_alert_allowed_key), true))
        prefs().edit().putBoolean(app.getString(R.string.preference_send_alert_allowed_key), true)
            .putString(app.getString(R.string.preference_fire_level_1), "old").commit()

        // Unknown push kinds and an alert without a type change neither preference and post no
        // notification.
        push("promotion")
        push("alert_without_type")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(prefs().getBoolean(app.getString(R.string.preference_send_alert_allowed_key), false))
        assertEquals("old", pref(R.string.preference_fire_level_1))
        assertNull(shadowOf(notifications).getNotification(1))

        push("userRoles")
        // userRoles reloads the roles and turns the flag back off. userSettings reloads the level
        // names.
        waitFor { !prefs().getBoolean(app.getString(R.string.preference_send_alert_allowed_key), true) }
        push("userSettings")
        waitFor { pref(R.string.preference_fire_level_1) == "Conato" }
    }
}
