/*
 * Tests MainActivity's drawer navigation, back handling, battery exemption request and unlinking.
 * main() builds and shows a fresh activity. screen() reads whichever fragment fills content_main,
 * which is how each test tells where navigation has led. Drawer items are selected through
 * onNavigationItemSelected and the main looper is advanced by hand, since screen changes and
 * dialogs are posted to it.
 */
package com.allarix

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.allarix.api.ApiUtils
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainTest {

    @Before
    fun start() {
        freshServer()
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.content_main)

    private fun MainActivity.back() {
        onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.item(index: Int): MenuItem = findViewById<NavigationView>(R.id.nav_view).menu.getItem(index)

    @Test
    fun drawerItemsOpenTheirScreenOnceTheDrawerHasClosed() {
        val activity = main()
        assertTrue(activity.screen() is SendAlertStepOneFragment)
        assertEquals(app.getString(R.string.alert_send), activity.supportActionBar!!.title)
        assertEquals("V2.0.10", activity.findViewById<TextView>(R.id.appVersion).text.toString())

        val screens = listOf(AlertHistoryFragment::class.java to R.string.alert_history,
            SettingFragment::class.java to R.string.settings, HelpFragment::class.java to R.string.help)
        screens.forEachIndexed { index, (screen, title) ->
            activity.onNavigationItemSelected(activity.item(index + 1))
            assertFalse(screen.isInstance(activity.screen()))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            assertFalse(screen.isInstance(activity.screen()))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertTrue(screen.isInstance(activity.screen()))
            assertEquals(app.getString(title), activity.supportActionBar!!.title)
        }
    }

    @Test
    fun backReturnsToTheParentEntryThenToSendAlertThenLeaves() {
        // Step two opens only when sending is allowed, so the flag is set before the long press.
        prefs().edit().putBoolean(app.getString(R.string.preference_send_alert_allowed_key), true).commit()
        val activity = main()
        activity.findViewById<Button>(R.id.fire).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.screen() is SendAlertStepTwoFragment)
        activity.back()
        assertTrue(activity.screen() is SendAlertStepOneFragment)

        // Back goes from Sounds to Settings, then from Settings straight to the send screen.
        activity.clickMenu(2)
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<Button>(R.id.selectSounds).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.screen() is SoundsFragment)
        activity.back()
        assertTrue(activity.screen() is SettingFragment)
        activity.back()
        assertTrue(activity.screen() is SendAlertStepOneFragment)
        assertEquals(app.getString(R.string.alert_send), activity.supportActionBar!!.title)

        // The detail is put in place without a back-stack entry, and back must still lead to its
        // parent, the history list.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.content_main, AlertHistoryDetailFragment().apply { arguments = android.os.Bundle().apply { putString("id", "a01") } })
            .commitNow()
        activity.back()
        assertTrue(activity.screen() is AlertHistoryFragment)

        activity.clickMenu(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        // From the send screen, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun asksForTheBatteryExemptionOnlyWhileTheAppHasNone() {
        // The app has no exemption on a fresh start, so creating the activity starts the system
        // request for this package, the path Utils.startPowerSaverIntent takes.
        val asked = shadowOf(main()).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:com.allarix", asked.dataString)

        val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, true)
        // Once the package is exempt, a new activity starts nothing.
        assertNull(shadowOf(main()).nextStartedActivity)
    }

    @Test
    fun unlinkEndsTheTokenOnTheServerForgetsItAndOpensSignIn() {
        signIn("AB12CD")
        val token = pref(R.string.preference_token_key)!!
        val activity = main()
        // This takes the battery request out of the queue, so the next started activity read later
        // is the sign-in screen.
        shadowOf(activity).nextStartedActivity
        activity.onNavigationItemSelected(activity.item(4))
        // The 300 ms idle lets the delayed drawer action run and show the confirmation dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { activity.isFinishing }
        assertEquals(SignInActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(pref(R.string.preference_token_key))
        assertNull(pref(R.string.preference_user_id_key))
        assertFalse(prefs().contains(app.getString(R.string.preference_send_alert_allowed_key)))
        // The old token now gets 401, so the server ended it as well as the app forgetting it.
        assertEquals(401, ApiUtils.getApiService().getMySecurityInfo(token).execute().code())
    }
}
