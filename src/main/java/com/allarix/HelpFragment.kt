/*
 * Shows the help screen, filling its text view from the help_description string resource after
 * parsing that string as HTML.
 */
package com.allarix

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * A simple [Fragment] subclass.
 */
class HelpFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_help, container, false)
        val helpDescription = view.findViewById<TextView>(R.id.helpDescription)
        helpDescription.text = getString(R.string.help_description).toSpanned()
        return view
    }

    /**
     * Member extension usable only inside this fragment. API 24+ uses the legacy HTML mode, and
     * older versions fall back to the one-argument fromHtml, whose deprecation warning the
     * annotation suppresses.
     */
    @Suppress("DEPRECATION")
    fun String.toSpanned(): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(this)
        }
    }

}
