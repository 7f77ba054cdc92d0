package com.allarix

import alertsapi.AlertsServer
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.allarix.api.RetrofitClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stand-in API server, started once; the app's Retrofit client keeps its URL. */
val server: AlertsServer by lazy {
    AlertsServer(0).start().also { RetrofitClient.getClient("http://127.0.0.1:${it.port}/v1/") }
}

/** The stand-in server with its data as loaded from its file. */
fun freshServer(): AlertsServer = server.also { it.reset() }

val app: Context get() = RuntimeEnvironment.getApplication()

fun prefs() = app.getSharedPreferences(app.getString(R.string.preference_file), Context.MODE_PRIVATE)

fun pref(key: Int): String? = prefs().getString(app.getString(key), null)

/** Runs the main looper until the condition holds, while background work goes on. */
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Signs in through SignInActivity with the given PIN and returns it, the sign-in finished. */
fun signIn(pin: String): SignInActivity {
    val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
    activity.findViewById<EditText>(R.id.pin).setText(pin)
    activity.findViewById<Button>(R.id.btnValidate).performClick()
    waitFor { activity.isFinishing || activity.findViewById<Button>(R.id.btnValidate).isShown }
    return activity
}

/** Hands a push to MessagingService as Firebase does. */
fun push(type: String, data: Map<String, String> = emptyMap()) {
    val bundle = android.os.Bundle()
    bundle.putString("notification_type", type)
    data.forEach { (key, value) -> bundle.putString(key, value) }
    Robolectric.buildService(MessagingService::class.java).create().get()
        .onMessageReceived(com.google.firebase.messaging.RemoteMessage(bundle))
}

/** The data of an "alert" push for the given alert of the stand-in server. */
fun alertPush(id: String, type: String) = mapOf("id" to id, "type" to type, "title" to "Incendio",
    "subtitle" to "Calle 9", "intensity_title" to "3", "intensity_description" to "Incendio de varias viviendas",
    "comment" to "Humo negro", "sent_by" to "Ana Gómez", "color" to "#E53935", "created_at" to "2026-12-01 02:15:00")

/** Puts the device in a zone other than UTC (UTC-3) for a test, then gives its zone back. */
class DeviceZone : org.junit.rules.ExternalResource() {
    private val zone = java.util.TimeZone.getDefault()
    override fun before() = java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/Argentina/Buenos_Aires"))
    override fun after() = java.util.TimeZone.setDefault(zone)
}
