/*
 * Tests the settings, sounds and help screens reached from the drawer. start() makes every media
 * preparation record its data source in played and report a 25 ms duration, so a sound preview can
 * be checked by the resource it plays. open() shows a fresh MainActivity and selects a drawer
 * item: 2 for settings, 3 for help.
 */
package com.allarix

import android.content.DialogInterface
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val played = mutableListOf<DataSource>()

    @Before
    fun start() {
        freshServer()
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo(25, 0) }
    }

    private fun open(index: Int): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.clickMenu(index)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.content_main)

    @Test
    fun settingsStoreAlertsAndVolumeAsTheyChangeAndOpenSounds() {
        val activity = open(2)
        activity.findViewById<Switch>(R.id.enableAlert).isChecked = false
        activity.findViewById<SeekBar>(R.id.alertVolume).progress = 40
        // The switch and the slider write their preferences as soon as they change, with no save
        // step.
        assertFalse(prefs().getBoolean(app.getString(R.string.preference_alerts_enabled_key), true))
        assertEquals(40, prefs().getInt(app.getString(R.string.preference_alerts_volume_key), 0))

        activity.findViewById<Button>(R.id.selectSounds).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.screen() is SoundsFragment)
    }

    @Test
    fun soundsStoreSwitchesAndTheChosenSoundAfterAPreview() {
        prefs().edit().putString(app.getString(R.string.preference_rescue_sound_key), "pager").commit()
        val activity = open(2)
        activity.findViewById<Button>(R.id.selectSounds).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        fun label(id: Int) = activity.findViewById<Button>(id).text.toString()
        // Each label comes from the stored sound: rescue shows its stored sound's name, while fire
        // and cancel show their defaults.
        assertEquals(listOf("Cuartel", "Buscapersonas", "Cancelación"), listOf(label(R.id.fireSoundBtn), label(R.id.rescueSoundBtn), label(R.id.cancelSoundBtn)))

        activity.findViewById<Switch>(R.id.accidentEnableBtn).isChecked = false
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs().getBoolean(app.getString(R.string.preference_accident_enabled_key), true))

        val keys = app.resources.getStringArray(R.array.soundsKeys).toList()
        fun choose(button: Int, sound: String, answer: Int): AlertDialog {
            activity.findViewById<Button>(button).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // Picking a list item plays a preview. The button pressed afterwards decides whether
            // the pick is stored.
            dialog.listView.performItemClick(null, keys.indexOf(sound), 0)
            dialog.getButton(answer).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return dialog
        }
        activity.findViewById<Button>(R.id.rescueSoundBtn).performClick()
        val current = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog opens with the stored sound already checked, and confirming without a new
        // pick keeps it.
        assertEquals(keys.indexOf("pager"), current.listView.checkedItemPosition)
        current.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("pager", pref(R.string.preference_rescue_sound_key))
        assertEquals("Buscapersonas", label(R.id.rescueSoundBtn))

        choose(R.id.fireSoundBtn, "truck_2", DialogInterface.BUTTON_POSITIVE)
        // The preview plays the raw resource through an android.resource URI built from the
        // package name and the resource id.
        assertEquals(DataSource.toDataSource("android.resource://com.allarix/" + R.raw.truck_2), played.last())
        assertEquals("truck_2", pref(R.string.preference_fire_sound_key))
        assertEquals("Autobomba 2", label(R.id.fireSoundBtn))

        // Cancelling after the preview stores nothing, so the preference stays unset and the label
        // keeps its default.
        choose(R.id.cancelSoundBtn, "phone", DialogInterface.BUTTON_NEGATIVE)
        assertEquals(DataSource.toDataSource("android.resource://com.allarix/" + R.raw.phone), played.last())
        assertEquals(null, pref(R.string.preference_cancel_sound_key))
        assertEquals("Cancelación", label(R.id.cancelSoundBtn))
    }

    @Test
    fun helpShowsItsHtmlStyled() {
        val text = open(3).findViewById<TextView>(R.id.helpDescription).text
        assertTrue(text is Spanned)
        // The help text is parsed as HTML, so no literal <b> tag remains and style spans carry the
        // bold text.
        assertFalse(text.contains("<b>"))
        assertTrue((text as Spanned).getSpans(0, text.length, StyleSpan::class.java).isNotEmpty())
    }
}
