/*
 * Lets the user turn six alert categories on or off and pick a sound for each, stored in a private
 * SharedPreferences file named by a string resource. onCreateView must run first: it creates
 * sharedPref and the one editor that both listeners write through, sets each switch from its
 * stored flag, and labels each sound button. Tapping a sound button opens a single-choice dialog
 * over the sounds array and previews each tapped entry through one MediaPlayer. Confirming stores
 * the matching soundsKeys entry and relabels the button.
 */
package com.allarix

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

class SoundsFragment : Fragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener  {
    private var dialog : AlertDialog.Builder? = null
    private var soundListView: View? = null
    private var inflater : LayoutInflater? = null
    private lateinit var sharedPref : SharedPreferences
    /**
     * Kept for the fragment's lifetime, and every write through it is followed by apply.
     */
    private lateinit var sharedPrefEditor : SharedPreferences.Editor

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.inflater = inflater
        var view  = inflater.inflate(R.layout.fragment_sounds, container, false)

        // activity!! throws if the fragment is not attached to an activity.
        sharedPref = activity!!.getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE)
        sharedPrefEditor = sharedPref.edit()

        var fireEnable : Switch = view!!.findViewById(R.id.fireEnableBtn)
        // An absent key reads as true, so every category starts enabled.
        fireEnable.isChecked = sharedPref.getBoolean(getString(R.string.preference_fire_enabled_key), true)
        // The listener is attached after the stored state is restored, so setting isChecked here
        // does not write back to preferences.
        fireEnable.setOnCheckedChangeListener(this)

        var accidentEnable : Switch = view!!.findViewById(R.id.accidentEnableBtn)
        accidentEnable.isChecked = sharedPref.getBoolean(getString(R.string.preference_accident_enabled_key), true)
        accidentEnable.setOnCheckedChangeListener(this)

        var rescueEnable : Switch = view!!.findViewById(R.id.rescueEnableBtn)
        rescueEnable.isChecked = sharedPref.getBoolean(getString(R.string.preference_rescue_enabled_key), true)
        rescueEnable.setOnCheckedChangeListener(this)

        var assistanceEnable : Switch = view!!.findViewById(R.id.assistanceEnableBtn)
        assistanceEnable.isChecked = sharedPref.getBoolean(getString(R.string.preference_assistance_enabled_key), true)
        assistanceEnable.setOnCheckedChangeListener(this)

        var otherEnable : Switch = view!!.findViewById(R.id.otherEnableBtn)
        otherEnable.isChecked = sharedPref.getBoolean(getString(R.string.preference_other_enabled_key), true)
        otherEnable.setOnCheckedChangeListener(this)

        var cancelEnable : Switch = view!!.findViewById(R.id.cancelEnableBtn)
        cancelEnable.isChecked = sharedPref.getBoolean(getString(R.string.preference_cancel_enabled_key), true)
        cancelEnable.setOnCheckedChangeListener(this)

        var fireSoundBtn : Button = view!!.findViewById(R.id.fireSoundBtn)
        // The stored value is a resource name such as "firestation", looked up as a string
        // resource in the app package to give the button label. The fire, accident, rescue,
        // assistance and other buttons default to "firestation"; the cancel button defaults to
        // "cancel".
        fireSoundBtn.text = getString(resources.getIdentifier(
          sharedPref.getString(
            getString(R.string.preference_fire_sound_key),
            "firestation"
          ),
          "string",
                activity!!.packageName))
        fireSoundBtn.setOnClickListener(this)

        var accidentSoundBtn : Button = view!!.findViewById(R.id.accidentSoundBtn)
        accidentSoundBtn.text = getString(resources.getIdentifier(
            sharedPref.getString(
              getString(R.string.preference_accident_sound_key),
              "firestation"
            ),
            "string",
            activity!!.packageName))
        accidentSoundBtn.setOnClickListener(this)

        var rescueSoundBtn : Button = view!!.findViewById(R.id.rescueSoundBtn)
        rescueSoundBtn.text = getString(resources.getIdentifier(
            sharedPref.getString(
              getString(R.string.preference_rescue_sound_key),
              "firestation"
            ),
            "string",
            activity!!.packageName))
        rescueSoundBtn.setOnClickListener(this)

        var assistanceSoundBtn : Button = view!!.findViewById(R.id.assistanceSoundBtn)
        assistanceSoundBtn.text = getString(resources.getIdentifier(
            sharedPref.getString(
              getString(R.string.preference_assistance_sound_key),
              "firestation"
            ),
            "string",
            activity!!.packageName))
        assistanceSoundBtn.setOnClickListener(this)

        var otherSoundBtn : Button = view!!.findViewById(R.id.otherSoundBtn)
        otherSoundBtn.text = getString(resources.getIdentifier(
            sharedPref.getString(
              getString(R.string.preference_other_sound_key),
              "firestation"
            ),
            "string",
            activity!!.packageName))
        otherSoundBtn.setOnClickListener(this)

        var cancelSoundBtn : Button = view!!.findViewById(R.id.cancelSoundBtn)
        cancelSoundBtn.text = getString(resources.getIdentifier(
            sharedPref.getString(
              getString(R.string.preference_cancel_sound_key),
              "cancel"
            ),
            "string",
            activity!!.packageName))
        cancelSoundBtn.setOnClickListener(this)

        return  view;
    }

    /**
     * Only the six sound buttons register this listener, and v is cast to Button because its label
     * is rewritten on confirm.
     */
    override fun onClick(v: View?) {

        var btn = v as Button
        // sounds holds the display names and soundsKeys the matching resource names at the same
        // positions. The dialog shows the first and stores the second.
        var soundList = resources.getStringArray(R.array.sounds)
        var soundListFiles = resources.getStringArray(R.array.soundsKeys)
        var selectedSound = 0
        // player begins as a fresh MediaPlayer, so the dialog buttons have an instance to release
        // even when nothing was previewed.
        var player = MediaPlayer()
        var sound: String
        var prefKey: String
        var soundPreferenceIdentifier : Int

        sound = when (v.id) {
            R.id.fireSoundBtn      -> "fire"
            R.id.accidentSoundBtn  -> "accident"
            R.id.rescueSoundBtn    -> "rescue"
            R.id.assistanceSoundBtn-> "assistance"
            R.id.otherSoundBtn     -> "other"
            R.id.cancelSoundBtn    -> "cancel"

            else ->                  ""
        }

        // The key's resource name is built from the category. For example, fireSoundBtn gives
        // "preference_fire_sound_key", the same string resource onCreateView reads for that
        // button, and getString on its id yields the actual preference key.
        prefKey = "preference_"+ sound + "_sound_key"
        soundPreferenceIdentifier = resources.getIdentifier(prefKey,
          "string",
          activity!!.packageName);

        var defaultSound = "firestation"
        // The default matches the one used in onCreateView, so the checked item agrees with the
        // label the button shows.
        if (sound == "cancel"){
            defaultSound = "cancel"
        }

        // A stored name that is not in soundListFiles gives -1, and the dialog opens with no item
        // checked. Otherwise confirming without a tap keeps the checked sound.
        var index = soundListFiles.indexOf( sharedPref.getString(getString(soundPreferenceIdentifier),defaultSound))
        if (index != -1) selectedSound = index

        var builder = AlertDialog.Builder(context!!)
        builder.setTitle(getString(R.string.select_sound))
        builder.setSingleChoiceItems(soundList,index, object: DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface, element: Int) {
                // Each tap plays a preview. The confirm button saves the last tapped position, if any.
                selectedSound = element

                // Each soundsKeys entry is looked up by name as a raw resource, so it must match a
                // raw sound file.
                var soundFileID = resources.getIdentifier(soundListFiles[selectedSound], "raw", activity!!.packageName)


                // The running preview is stopped and released before the player is replaced, so
                // previews do not overlap.
                if (player.isPlaying) {
                    player.stop()
                }
                player.release()
                player = MediaPlayer.create(context, soundFileID)
                player.start()
            }
        })

        // Cancel only ends the preview and leaves the stored sound and the button label unchanged.
        builder.setNegativeButton(getString(R.string.cancel_it), object: DialogInterface.OnClickListener{
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                if (player.isPlaying) {
                    player.stop()
                }
                player.release()
            }
        })
        builder.setPositiveButton(getString(R.string.confirm), object: DialogInterface.OnClickListener{
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                if (player.isPlaying) {
                    player.stop()
                }
                player.release()
                // selectedSound is the last tapped position or else the stored sound's index. If
                // the stored name was not found and nothing was tapped, it is 0, so the first
                // sound is shown and saved.
                btn.setText(soundList[selectedSound])
                sharedPrefEditor.putString(
                    getString(soundPreferenceIdentifier),
                    soundListFiles[selectedSound])
                // apply writes to disk asynchronously, and the in-memory preferences update at
                // once.
                sharedPrefEditor.apply()
            }
        })

        var alerta = builder.create()
        alerta.show()

    }

    /**
     * Each switch writes its own enabled key with its new state.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

        when(buttonView!!.id){
            R.id.fireEnableBtn      -> sharedPrefEditor.putBoolean(getString(R.string.preference_fire_enabled_key), isChecked)
            R.id.accidentEnableBtn  -> sharedPrefEditor.putBoolean(getString(R.string.preference_accident_enabled_key), isChecked)
            R.id.rescueEnableBtn    -> sharedPrefEditor.putBoolean(getString(R.string.preference_rescue_enabled_key), isChecked)
            R.id.assistanceEnableBtn-> sharedPrefEditor.putBoolean(getString(R.string.preference_assistance_enabled_key), isChecked)
            R.id.otherEnableBtn     -> sharedPrefEditor.putBoolean(getString(R.string.preference_other_enabled_key), isChecked)
            R.id.cancelEnableBtn    -> sharedPrefEditor.putBoolean(getString(R.string.preference_cancel_enabled_key), isChecked)
        }

         // This runs for any id, and with nothing pending it writes nothing new.
         sharedPrefEditor.apply()
    }

}
