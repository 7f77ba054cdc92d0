/*
 * Runs the second step of sending an alert. It shows the category chosen in step one, lets the
 * user pick a level from one to five and add a comment, and then sends them with a stored token.
 * The level description and each button's drawable are looked up at runtime by resource names
 * built from the category and the level number. sendAlert does nothing but show an error until a
 * level has been chosen. The network call runs off the main thread, and its result is handled back
 * on the UI thread. Success switches MainActivity to menu item 1, and failure unlocks the form and
 * shows an error.
 */
package com.allarix

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import com.allarix.api.ApiUtils
import com.allarix.request.SendAlertRequest
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.IOException

class SendAlertStepTwoFragment: Fragment(), View.OnClickListener {
    /**
     * This is the resource entry name of the button pressed in step one, read from the arguments.
     */
    var type: String? = null

    /**
     * The list order matters: index 0 is level 1, and changeLevel maps index + 1 to a level
     * number.
     */
    var levels: ArrayList<Button> = ArrayList()
    lateinit var levelDescription: TextView

    /**
     * This stays null until a level button is pressed, and it holds the level counted from 1.
     */
    var levelSelected: Int? = null

    lateinit var comment: EditText
    lateinit var errorMessage: TextView
    lateinit var loading: ProgressBar
    lateinit var send: Button

    lateinit var sharedPref: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_send_alert_step_two, container, false)

        this.type = arguments?.getString("type")

        // The title is the string resource named exactly like type; for example, a type of "fire"
        // resolves R.string.fire.
        view.findViewById<TextView>(R.id.typeTitle).text =
                getString(resources.getIdentifier(type, "string", activity!!.packageName))

        levelDescription = view.findViewById(R.id.levelDescription)

        levels.add(view.findViewById(R.id.level1))
        levels.add(view.findViewById(R.id.level2))
        levels.add(view.findViewById(R.id.level3))
        levels.add(view.findViewById(R.id.level4))
        levels.add(view.findViewById(R.id.level5))

        for(button in levels) {
            button.setOnClickListener(this)
        }

        comment = view.findViewById(R.id.comment)
        errorMessage = view.findViewById(R.id.errorMessage)
        loading = view.findViewById(R.id.loading)

        send = view.findViewById(R.id.send)
        send.setOnClickListener(this)

        sharedPref = context!!.getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE)

        return view
    }

    override fun onClick(view: View?) {
        // The five level buttons and send share this listener, and the view id chooses the action.
        when(view!!.id) {
            R.id.level1 -> changeLevel(1)
            R.id.level2 -> changeLevel(2)
            R.id.level3 -> changeLevel(3)
            R.id.level4 -> changeLevel(4)
            R.id.level5 -> changeLevel(5)
            R.id.send -> sendAlert()
        }
    }

    private fun changeLevel(currentLevel: Int) {
        // For type "fire" and level 3 the key is the string resource named
        // preference_fire_level_3. When that key has no stored value, the description falls back
        // to "Level 3".
        val levelKey = getString(resources.getIdentifier("preference_${type}_level_$currentLevel", "string", activity?.packageName))
        levelDescription.text = sharedPref.getString(levelKey, "Level $currentLevel")

        levelSelected = currentLevel
        // This clears a level error left by an earlier attempt to send.
        errorMessage.text = ""
        var buttonText: String
        var buttonBackground: String

        // Every button is redrawn on each call, so only one button looks selected. With
        // currentLevel 2, the button at index 1 gets empty text and button_level_2_selected, and
        // the others show their number with button_level_N.
        levels.forEachIndexed { index, button ->
            buttonText = (index + 1).toString()
            buttonBackground = "button_level_${(index + 1)}"

            if(index + 1 == currentLevel) {
                buttonText = ""
                buttonBackground += "_selected"
            }

            button.background = AppCompatResources
                .getDrawable(context!!, resources.getIdentifier(buttonBackground, "drawable", activity?.packageName))
            button.text = buttonText
        }
    }

    private fun sendAlert() {
        if(levelSelected == null) {
            errorMessage.text = getString(R.string.level_error)
        }
        else {
            // Send is hidden and the inputs are locked while the request is in flight, so it can't
            // be sent twice or edited.
            send.visibility = View.GONE
            loading.visibility = View.VISIBLE

            levels.forEach {
                it.isEnabled = false
            }
            comment.isEnabled = false

            val service = ApiUtils.getApiService()
            // The server receives the level counted from 0, so a selected level of 5 is sent as 4.
            val request = SendAlertRequest(type!!, levelSelected!! - 1, comment.text.toString())
            val token = activity!!.getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE)
                .getString(getString(R.string.preference_token_key), "")!!
            val mainActivity = activity as MainActivity

            doAsync {
                // A request that fails to reach the server counts as a failed response.
                val response = try { service.sendAlert(token, request).execute() } catch (e: IOException) { null }
                uiThread {
                    if(response != null && response.isSuccessful) {
                        // On success the form is left by switching MainActivity to menu item 1.
                        mainActivity.clickMenu(1)
                    }
                    else {
                        // On failure the form is unlocked with the level and comment kept, so the
                        // user can retry.
                        levels.forEach {
                            it.isEnabled = true
                        }
                        comment.isEnabled = true

                        errorMessage.text = getString(R.string.send_alert_error)

                        send.visibility = View.VISIBLE
                        loading.visibility = View.GONE
                    }
                }
            }
        }
    }
}
