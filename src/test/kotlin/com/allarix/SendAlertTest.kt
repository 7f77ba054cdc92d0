/*
 * Tests the two-step send flow. A long press on a type button in step one opens step two for that
 * type only when the send-allowed flag is set. Step two picks a level, takes a comment and posts
 * the alert to the in-memory server. longPress() finds the button by the resource id named after
 * the type, so every entry in types must match an id in the layout.
 */
package com.allarix

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SendAlertTest {

    private val types = listOf("fire", "accident", "rescue", "assistance", "other")
    private val levels = listOf(R.id.level1, R.id.level2, R.id.level3, R.id.level4, R.id.level5)

    @Before
    fun start() {
        freshServer()
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.content_main)

    /** Long-presses the type's button on step one and returns the screen it leads to. */
    private fun MainActivity.longPress(type: String): Fragment? {
        // getIdentifier maps the type string to the id of the same name, for example "fire" to
        // R.id.fire.
        findViewById<Button>(resources.getIdentifier(type, "id", packageName)).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        return screen()
    }

    @Test
    fun longPressOpensStepTwoForTheTypeOnlyWhenSendingIsAllowed() {
        // Without the flag, step one stays and a dialog shows the refusal text.
        val refused = main()
        refused.longPress("fire")
        assertTrue(refused.screen() is SendAlertStepOneFragment)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.send_alert_dialog_description), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        prefs().edit().putBoolean(app.getString(R.string.preference_send_alert_allowed_key), true).commit()
        val activity = main()
        for (type in types) {
            val step = activity.longPress(type) as SendAlertStepTwoFragment
            assertEquals(type, step.type)
            // Each loop goes back to step one through the drawer before long-pressing the next
            // type.
            activity.clickMenu(0)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun stepTwoShowsLevelsAndSendsTheAlertThenOpensHistory() {
        signIn("AB12CD")
        // Removing the stored name for rescue level 4 makes step two fall back to "Level 4" when
        // that level is picked.
        prefs().edit().remove(app.getString(R.string.preference_rescue_level_4)).commit()
        val activity = main()
        activity.longPress("rescue")
        assertEquals("Rescate", activity.findViewById<TextView>(R.id.typeTitle).text.toString())
        val description = activity.findViewById<TextView>(R.id.levelDescription)
        val error = activity.findViewById<TextView>(R.id.errorMessage)

        // Sending with no level chosen only shows the level error.
        activity.findViewById<Button>(R.id.send).performClick()
        assertEquals(app.getString(R.string.level_error), error.text.toString())

        activity.findViewById<Button>(R.id.level4).performClick()
        assertEquals("Level 4", description.text.toString())
        activity.findViewById<Button>(R.id.level3).performClick()
        assertEquals("Persona en agua", description.text.toString())
        assertEquals("", error.text.toString())
        // The selected level's button loses its number and takes its selected background. The
        // other buttons keep theirs.
        assertEquals(listOf("1", "2", "", "4", "5"), levels.map { activity.findViewById<Button>(it).text.toString() })
        val selected = levels.map { shadowOf(activity.findViewById<Button>(it).background).createdFromResId }
        assertEquals(listOf(R.drawable.button_level_1, R.drawable.button_level_2, R.drawable.button_level_3_selected,
            R.drawable.button_level_4, R.drawable.button_level_5), selected)

        activity.findViewById<EditText>(R.id.comment).setText("Río crecido")
        activity.findViewById<Button>(R.id.send).performClick()
        waitFor { activity.screen() is AlertHistoryFragment }
        val sent = server.alerts.last()
        // Picking level 3 sends intensity 2, the level's zero-based index.
        assertEquals(listOf("rescue", 2, "Río crecido", "ff1"), listOf(sent.type, sent.intensity, sent.comment, sent.userId))
        // The other firefighters, ff2 and ff3, start as not answered, and the sender ff1 is left
        // out.
        assertEquals(listOf("ff2", "ff3"), sent.notAnswered)
    }

    @Test
    fun refusedOrFailedSendShowsTheErrorAndGivesTheFormBack() {
        // There are two failure paths: signed in as EF34GH, and as AB12CD with POST alerts
        // dropped. Both must show the error and re-enable the form.
        for (pin in listOf("EF34GH", "AB12CD")) {
            signIn(pin)
            if (pin == "AB12CD") server.dropped += "POST alerts"
            prefs().edit().putBoolean(app.getString(R.string.preference_send_alert_allowed_key), true).commit()
            val activity = main()
            activity.longPress("other")
            activity.findViewById<Button>(R.id.level1).performClick()
            activity.findViewById<Button>(R.id.send).performClick()
            val send = activity.findViewById<Button>(R.id.send)
            waitFor { send.visibility == View.VISIBLE }
            assertEquals(app.getString(R.string.send_alert_error), activity.findViewById<TextView>(R.id.errorMessage).text.toString())
            assertTrue(activity.findViewById<EditText>(R.id.comment).isEnabled)
            assertTrue(levels.all { activity.findViewById<Button>(it).isEnabled })
            // Neither attempt adds to the twelve alerts the server starts with.
            assertEquals(12, server.alerts.size)
        }
    }
}
