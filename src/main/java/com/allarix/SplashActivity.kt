/*
 * Decides where the app starts. It opens SignInActivity when no token is stored in the private
 * preference file, and MainActivity otherwise. It then finishes itself so Back does not return
 * here.
 */
package com.allarix

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val preferences = getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE)
        val token = preferences.getString(getString(R.string.preference_token_key), null)
        var destination: Intent

        // Only a missing key counts as signed out; a stored empty token still leads to
        // MainActivity.
        if (token == null) {
            destination = Intent(this, SignInActivity::class.java)
        } else {
            destination = Intent(this, MainActivity::class.java)
        }

        startActivity(destination)
        finish()
    }

}
