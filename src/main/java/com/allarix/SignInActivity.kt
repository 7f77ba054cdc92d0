/*
 * Sign-in screen that checks a PIN with the server and, on success, fills the preference file
 * before opening MainActivity. A button click calls validatePin, which locks the form and shows a
 * spinner. A background thread then sends a SignInRequest, and the result is handled back on the
 * UI thread. A successful result stores the token, the alert permission and the user id, then
 * starts a second background call for settings using that token. A failed or unreachable sign-in
 * restores the form and shows an error.
 */
package com.allarix

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.allarix.api.ApiUtils
import com.allarix.request.SignInRequest
import com.allarix.response.SettingsResponse
import com.allarix.response.SignInResponse

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Response
import java.io.IOException

class SignInActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        val btn = findViewById<Button>(R.id.btnHowWork)
        btn.setOnClickListener {
            val intent = Intent(this@SignInActivity, SignUpActivity::class.java)
            startActivity(intent)
        }
        val txtView = findViewById<TextView>(R.id.version)
        txtView.setText("V2.0.10")
        val btnValidate = findViewById<Button>(R.id.btnValidate)
        btnValidate.setOnClickListener {
            validatePin()
        }
    }
    /**
     * The button and spinner swap visibility while a request runs, and every failure path swaps
     * them back.
     */
    fun validatePin() {
        val submitButton = findViewById<Button>(R.id.btnValidate)
        submitButton.visibility = View.GONE
        val progressBar = findViewById<ProgressBar>(R.id.loading)
        progressBar.visibility = View.VISIBLE
        val errorTextView = findViewById<TextView>(R.id.error_message)
        errorTextView.text = ""
        val pinEditText = findViewById<EditText>(R.id.pin)
        val pin = pinEditText.text
        // Only the raw text is checked here, so a PIN of "  " passes this check and is sent as an
        // empty string once trimmed.
        if (pin.isEmpty()) {
            findViewById<Button>(R.id.btnValidate).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            findViewById<TextView>(R.id.error_message).text = getString(R.string.pin_required)
            return
        } else {
            // The field stays disabled while the request runs because the background block reads
            // the PIN again from this view.
            findViewById<EditText>(R.id.pin).isEnabled = false
        }
        val sharedPref = getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE)
        val sharedPrefEditor = sharedPref.edit()
        val api = ApiUtils.getApiService()
        doAsync {
            // If no notification token has been stored, an empty string is sent.
            val notificationToken = sharedPref.getString(getString(R.string.preference_notification_token_key),"")!!
            // A PIN typed as " ab-12-cd " becomes "AB12CD".
            val pinText = findViewById<EditText>(R.id.pin).text.toString().trim().replace("-", "").toUpperCase()
            val request = SignInRequest(pinText, notificationToken, "Android", android.os.Build.VERSION.RELEASE,"2.0.10")
            // execute() blocks, which is why this runs inside doAsync. A request that fails to reach
            // the server counts as a failed response.
            val responseSignIn :Response<SignInResponse>? = try { api.signIn(request).execute() } catch (e: IOException) { null }
            uiThread {
                if (responseSignIn != null && responseSignIn.isSuccessful) {
                    val body: SignInResponse = responseSignIn.body() as SignInResponse
                    val tokenString = body.token
                    sharedPrefEditor.putString(getString(R.string.preference_token_key),tokenString)
                    val roles = body.roles
                    var hasRoleAlert = false
                    // hasRoleAlert ends up true if any role equals "alert" exactly.
                    roles.forEach { role ->
                        if (role.equals("alert")) {
                            hasRoleAlert = true
                        }
                    }
                    sharedPrefEditor.putBoolean(getString(R.string.preference_send_alert_allowed_key),hasRoleAlert)
                    sharedPrefEditor.putString(getString(R.string.preference_user_id_key), body.id)
                    // apply() saves in the background. The same editor is reused by the settings
                    // step below.
                    sharedPrefEditor.apply()
                    doAsync {
                        // The token just received from sign-in authorises the settings call.
                        var responseSettings: Response<SettingsResponse>? = try { api.getSettings(tokenString).execute() } catch (e: IOException) { null }
                        uiThread {
                            if (responseSettings != null && responseSettings.isSuccessful) {
                                val settings = responseSettings.body() as SettingsResponse
                                // Each alert level's description is stored under the string resource named after its type and title
                                settings.alerts.forEach { alert ->
                                    alert.intensity.forEach { intensity ->
                                        val levelPreferenceKey = "preference_" + alert.type + "_level_" + intensity.title
                                        // An alert of type "fire" with intensity title "high"
                                        // looks up the resource named
                                        // "preference_fire_level_high". That resource's string
                                        // value then becomes the preference key.
                                        val identifier = resources.getIdentifier(levelPreferenceKey, "string", packageName)
                                        sharedPrefEditor.putString(getString(identifier), intensity.description)
                                    }
                                }
                                sharedPrefEditor.apply()
                            }
                            // MainActivity opens even if the settings request fails or does not
                            // reach the server. finish()
                            // keeps sign-in off the back stack.
                            val intent = Intent(this@SignInActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    }
                } else {
                    // This branch covers both a non-success HTTP response and a request that never
                    // reached the server.
                    findViewById<EditText>(R.id.pin).isEnabled = true
                    findViewById<Button>(R.id.btnValidate).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    findViewById<TextView>(R.id.error_message).text = getString(R.string.pin_invalid)
                }
            }
        }
    }
}
