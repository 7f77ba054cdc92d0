/*
 * Settings screen that loads the alerts-enabled flag and the alert volume from the private
 * preference file, then writes every change straight back. onCreateView creates the one shared
 * editor that both change listeners use, so those listeners rely on it having run first. The
 * button replaces this screen with SoundsFragment in the content_main container.
 */
package com.allarix

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Switch

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

class SettingFragment : Fragment(), SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    lateinit var alertsEnabled: Switch
    lateinit var volume: SeekBar
    /**
     * One editor serves the whole fragment, and each listener puts a single value and then commits
     * it.
     */
    lateinit var sharedPrefEditor: SharedPreferences.Editor

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_setting, container, false)
        val sharedPref = activity!!.getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE)
        sharedPrefEditor = sharedPref.edit()
        alertsEnabled = rootView.findViewById(R.id.enableAlert)
        // The listener is attached before isChecked is restored. Restoring a checked state
        // therefore fires onCheckedChanged, which commits the same value back.
        alertsEnabled.setOnCheckedChangeListener(this)
        // When the key is absent, alerts count as enabled.
        alertsEnabled.isChecked = sharedPref.getBoolean(getString(R.string.preference_alerts_enabled_key), true)
        volume = rootView.findViewById(R.id.alertVolume)
        volume.setOnSeekBarChangeListener(this)
        // The default volume is 80. Because the listener is already attached, setting progress to
        // a value different from the bar's current one fires onProgressChanged and commits it.
        volume.progress = sharedPref.getInt(getString(R.string.preference_alerts_volume_key), 80)
        val selectSounds = rootView.findViewById<Button>(R.id.selectSounds)
        selectSounds.setOnClickListener(this)
        return rootView
    }

    override fun onClick(v: View?) {
        val fragment = SoundsFragment()
        // The transaction is not added to the back stack.
        fragmentManager!!.beginTransaction()
                .replace(R.id.content_main, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit()
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        sharedPrefEditor.putBoolean(getString(R.string.preference_alerts_enabled_key), isChecked)
        // commit() writes to storage synchronously before returning.
        sharedPrefEditor.commit()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    /**
     * fromUser is ignored, so programmatic changes are stored just like drags, one commit per
     * progress step.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        sharedPrefEditor.putInt(getString(R.string.preference_alerts_volume_key), progress)
        sharedPrefEditor.commit()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
