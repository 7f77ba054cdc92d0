/*
 * Runs the first step of sending an alert. Long-pressing one of the category buttons reads a
 * stored flag. If sending is allowed, the fragment is replaced by the second step, and the
 * category is passed as a string argument. If it is not allowed, an explanatory dialog is shown
 * and the screen stays as it is.
 */
package com.allarix

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

class SendAlertStepOneFragment: Fragment(), View.OnLongClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_send_alert_step_one, container, false)

        // All five buttons share this fragment as their long-press listener, so onLongClick tells
        // them apart only by view id. A plain tap starts nothing.
        view.findViewById<Button>(R.id.fire).setOnLongClickListener(this)
        view.findViewById<Button>(R.id.accident).setOnLongClickListener(this)
        view.findViewById<Button>(R.id.rescue).setOnLongClickListener(this)
        view.findViewById<Button>(R.id.assistance).setOnLongClickListener(this)
        view.findViewById<Button>(R.id.other).setOnLongClickListener(this)

        return view
    }

    override fun onLongClick(view: View?): Boolean {
        val button = view as Button

        val sharedPref = activity!!.getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE)
        // The flag defaults to false, so a missing key also blocks sending.
        val sendAlertAllowed = sharedPref.getBoolean(getString(R.string.preference_send_alert_allowed_key), false)

        if(sendAlertAllowed) {
            val sendAlertStepTwoFragment = SendAlertStepTwoFragment()
            val args = Bundle()
            // The alert type is the resource entry name of the pressed button
            args.putString("type", button.context.resources.getResourceEntryName(button.id))
            sendAlertStepTwoFragment.arguments = args

            // replace removes whatever fragment currently fills content_main, and no back-stack
            // entry is added.
            fragmentManager!!
                .beginTransaction()
                .replace(R.id.content_main, sendAlertStepTwoFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit()
        }
        else {
            // The confirm button has a null listener, so pressing it only closes the dialog.
            AlertDialog.Builder(button.context)
                .setTitle(getString(R.string.send_alert_dialog_title))
                .setMessage(getString(R.string.send_alert_dialog_description))
                .setPositiveButton(getString(R.string.send_alert_dialog_button_confirm), null)
                .show()
        }

        // Returning true consumes the long press in both branches.
        return true
    }
}
