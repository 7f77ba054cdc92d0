package com.allarix

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Before
    fun start() {
        freshServer()
    }

    @Test
    fun emptyPinIsRequiredAndHowItWorksOpensTheSlider() {
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnValidate).performClick()
        assertEquals(app.getString(R.string.pin_required), activity.findViewById<TextView>(R.id.error_message).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btnValidate).visibility)

        activity.findViewById<Button>(R.id.btnHowWork).performClick()
        // nextStartedActivity is the intent Robolectric recorded from startActivity; it is null
        // when nothing was started, so the !! fails the test in that case.
        assertEquals(SignUpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPinOrAFailedRequestIsRefusedAndTheFormComesBack() {
        for (pin in listOf("ZZ99ZZ", "AB12CD")) {
            if (pin == "AB12CD") server.dropped += "POST firefighters/pin"
            val activity = signIn(pin)
            assertEquals(app.getString(R.string.pin_invalid), activity.findViewById<TextView>(R.id.error_message).text.toString())
            assertTrue(activity.findViewById<EditText>(R.id.pin).isEnabled)
            assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.loading).visibility)
            // A failed sign-in must leave no token stored, or SplashActivity would later route to
            // MainActivity.
            assertEquals(null, pref(R.string.preference_token_key))
        }
    }

    @Test
    fun rightPinStoresTheSessionAndLevelsThenOpensMain() {
        val activity = signIn(" ab-12-cd ")
        // signIn also returns once the validate button is shown, so this waits for the activity to
        // finish before the preferences are read.
        waitFor { activity.isFinishing }
        assertEquals(server.firefighters[0].token, pref(R.string.preference_token_key))
        assertEquals("ff1", pref(R.string.preference_user_id_key))
        assertTrue(prefs().getBoolean(app.getString(R.string.preference_send_alert_allowed_key), false))
        // These level names come from the GET settings answer and are stored under one key per
        // type and level.
        assertEquals("Incendio de varias viviendas", pref(R.string.preference_fire_level_3))
        assertEquals("Accidente múltiple", pref(R.string.preference_accident_level_5))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun mainOpensEvenWhenTheSettingsCannotBeLoaded() {
        // Every request starting with GET settings is closed unanswered, so loading the settings
        // fails as on a lost network.
        server.dropped += "GET settings"
        val activity = signIn("AB12CD")
        waitFor { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun howItWorksShowsFivePagesAndSignUpOpensTheWebPage() {
        val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        val adapter = activity.findViewById<ViewPager>(R.id.slider).adapter!!
        val titles = app.resources.getStringArray(R.array.titles)
        val descriptions = app.resources.getStringArray(R.array.descriptions)
        assertEquals(5, adapter.count)
        for (position in 0 until 5) {
            // instantiateItem inflates each page into a throwaway parent, so every page's views
            // can be checked without scrolling the pager.
            val page = adapter.instantiateItem(FrameLayout(activity), position) as View
            assertEquals(titles[position], page.findViewById<TextView>(R.id.typeTitle).text.toString())
            assertEquals(descriptions[position], page.findViewById<TextView>(R.id.description).text.toString())
            assertNotNull(page.findViewById<ImageView>(R.id.imageView).background)
        }

        activity.findViewById<Button>(R.id.btnSignUp).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Only the scheme is checked, not the address.
        assertEquals("https", intent.data!!.scheme)
    }
}
