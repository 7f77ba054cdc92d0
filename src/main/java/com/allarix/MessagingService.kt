/*
 * Receives Firebase Cloud Messaging events and dispatches them on the "notification_type" data
 * key. An alert is first acknowledged to the server as delivered. It is then turned into an
 * AlertModel with a locally formatted date and time, and shown either by starting
 * AlertNotificationActivity directly or through an insistent full-screen notification. Role and
 * settings messages refresh cached values in the shared preference file from the API. Server calls
 * read the API token from that same file, run on a background thread via doAsync, and write
 * results back on the UI thread.
 */
package com.allarix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.allarix.api.ApiUtils
import com.allarix.models.AlertModel
import com.allarix.request.SendAlertAnswerRequest
import com.allarix.request.SendDeviceInfoRequest
import com.allarix.response.SecurityInfoResponse
import com.allarix.response.SettingsResponse
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

class MessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        val sharedPreferences = this.getSharedPreferences(getString(R.string.preference_file),
            Context.MODE_PRIVATE
        )
        with (sharedPreferences.edit()) {
            putString(getString(R.string.preference_notification_token_key),token)
            // commit writes synchronously, so the new push token is on disk before the server
            // report is attempted.
            commit()
        }
        // If no API token is stored yet, this report is skipped, but the push token stays saved
        // locally.
        updateNotificationToken(token)

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data

        // A missing or unknown type falls into the empty else branch and the message is ignored.
        when (data.get("notification_type")) {
            "alert"         -> showAlert(data)
            "userRoles"     -> updateUserRoles()
            "userSettings"  -> updateUserSettings()
            else  -> {
            }
        }

    }

    private fun showAlert(data: MutableMap<String,String>) {

        println("show" + "alert")
        val sharedPref = this.getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE)
        // The "" default keeps the !! from failing on a missing key; without a stored API token
        // the alert is neither acknowledged nor shown.
        val token = sharedPref.getString(getString(R.string.preference_token_key), "")!!
        // Token missing
        if (token.length == 0) return

        val apiService = ApiUtils.getApiService()

        val appState = "delivered";
        val osType = "Android";
        val osVersion = Build.VERSION.RELEASE;
        val appVersion = "2.0.10";
        val sendAlertAnswerRequest = SendAlertAnswerRequest(appState, osType, osVersion, appVersion)

        doAsync {
            // The acknowledgement's response is not checked, and display continues without waiting
            // for it.
            apiService.sendAlertAnswer(token, data["id"]!!, sendAlertAnswerRequest).execute()
        }

        // Pass alert info to activity to view
        val firebaseAlert = AlertModel()
        firebaseAlert.id = data.get("id")
        firebaseAlert.type = data.get("type")
        firebaseAlert.title = data.get("title")
        firebaseAlert.subtitle = data.get("subtitle")
        firebaseAlert.level = data.get("intensity_title")
        firebaseAlert.levelDescription = data.get("intensity_description")
        firebaseAlert.comment = data.get("comment")
        firebaseAlert.sentBy = data.get("sent_by")
        firebaseAlert.color = data.get("color")

        // Parse date to sentDate and Time
        val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        // created_at must match the pattern exactly and is read as UTC, then shifted to the device
        // zone. For example, 23:30:00 UTC on a device at UTC+2 becomes 01:30 on the following day,
        // so sentDate can differ from the payload's date.
        val date = LocalDateTime.parse(data.get("created_at"), dateFormatter)
            .atOffset(ZoneOffset.UTC)
            .atZoneSameInstant(ZoneId.systemDefault())
        firebaseAlert.sentDate = date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        firebaseAlert.sentTime = date.format(DateTimeFormatter.ofPattern("HH:mm"))

        val alertNotificationIntent = Intent(this, AlertNotificationActivity::class.java)
            .apply {
                putExtra("alert",firebaseAlert)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        // Below API 29 the activity is launched straight from the service; from 29 on, only the
        // notification path below runs.
        if(Build.VERSION.SDK_INT < 29) {
            startActivity(alertNotificationIntent)
        }


        // VERSION_CODES.Q is 29, so exactly one of the two branches runs. The fixed notification
        // id 1 means a new alert replaces any alert notification still shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Channels are created first so that the channel id returned by getChannel exists when
            // the notification is posted.
            buildChannels()

            // With request code 0 and FLAG_UPDATE_CURRENT, each new alert overwrites the extras of
            // the previous pending intent.
            val pendingIntent = PendingIntent.getActivity(this, 0, alertNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The payload's "type" key is required here, because of the !!.
            val channelName = getChannel(firebaseAlert.type!!)
            // The title joins alert title and level, e.g. "Flood" and "3" give "Flood Grado 3".
            val alertNotification: Notification  = NotificationCompat.Builder(this, channelName)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setContentTitle(firebaseAlert.title + " Grado " + firebaseAlert.level)
                .setContentText(firebaseAlert.levelDescription)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setFullScreenIntent(pendingIntent, true)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .build()

            // FLAG_INSISTENT is added to the flags the builder set, so the alarm sound repeats
            // until the notification is dismissed or opened.
            alertNotification.flags = alertNotification.flags or Notification.FLAG_INSISTENT

            // Issue the notification
            notificationManager.notify(1, alertNotification)

        }

    }

    /**
     * Stores whether the user holds the "alert" role. Only a successful response changes the
     * preference, so on failure the previous value is kept.
     */
    private fun updateUserRoles() {

        val apiService = ApiUtils.getApiService()
        val sharedPreferences = this.getSharedPreferences(
            getString(R.string.preference_file),
            Context.MODE_PRIVATE
        )
        val token = sharedPreferences.getString(getString(R.string.preference_token_key), "")!!

        // Editor to store values
        val editor = sharedPreferences.edit()

        doAsync {

            val response = apiService.getMySecurityInfo(token).execute()

            uiThread {

                // Success
                if (response.isSuccessful) {

                    val securityInfo = response.body() as SecurityInfoResponse

                    // Roles
                    var hasRoleAlert = false
                    // For example, roles ["admin", "alert"] store true, and an empty list stores
                    // false.
                    for (role in securityInfo.roles) {
                        if (role == "alert") hasRoleAlert = true
                    }

                    editor.putBoolean(
                        getString(R.string.preference_send_alert_allowed_key),
                        hasRoleAlert
                    )
                    editor.commit()
                }
            }
        }
    }

    /**
     * Copies each intensity description from the server into the preference whose key is named by
     * a string resource.
     */
    private fun updateUserSettings() {

        val apiService = ApiUtils.getApiService()
        val sharedPreferences = this.getSharedPreferences(
            getString(R.string.preference_file),
            Context.MODE_PRIVATE
        )
        val token = sharedPreferences.getString(getString(R.string.preference_token_key), "")!!

        // Editor to store values
        val editor = sharedPreferences.edit()

        doAsync {

            val response = apiService.getSettings(token).execute()

            uiThread {
                // Success
                if (response.isSuccessful) {

                    // Settings
                    val settings = response.body() as SettingsResponse

                    for (alert in settings.alerts) {

                        for (intensity in alert.intensity) {

                            // For example, type "fire" with intensity title "2" gives the resource
                            // name "preference_fire_level_2".
                            var settingName = "preference_" + alert.type + "_level_" + intensity.title

                            // Get resource id from name
                            val preferenceId = resources.getIdentifier(settingName, "string", it.packageName)
                            editor.putString(getString(preferenceId),intensity.description)
                        }
                    }
                    // apply writes in the background, unlike the synchronous commit used in the
                    // other methods.
                    editor.apply()
                }
            }
        }
    }

    /**
     * Sends the push token with OS and app version to the server for the stored API token; a
     * success only logs.
     */
    private fun updateNotificationToken(notificationToken: String) {

        val apiService = ApiUtils.getApiService()
        val sharedPref = this.getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE)
        val token = sharedPref.getString(getString(R.string.preference_token_key), "")!!

        // Token missing
        if (token.length == 0) { return }

        
        val osType = "Android";
        val osVersion = Build.VERSION.RELEASE;
        val appVersion = "2.0.10";

        doAsync {

            val deviceRequest = SendDeviceInfoRequest(notificationToken, osType, osVersion, appVersion)
            val response = apiService.sendDeviceInfo(token, deviceRequest).execute()

            uiThread {
                // Success
                if (response.isSuccessful) {
                    println("token Updated")
                }
            }
        }
    }

    /**
     * Creates one high-importance, vibrating channel per sound, each using the same name as both
     * its channel id and its raw sound resource.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun buildChannels() {

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val alertChannelNames = arrayOf("airplane", "alarm_clock", "cancel", "chicago_fire", "emergency", "fire", "firestation", "ladder_49", "pager", "phone", "truck_1", "truck_2", "truck_3", "truck_reverse" )
        for (channelName in alertChannelNames) {
            // Configure the notification channel for each sound
            val channel = NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_HIGH)
            channel.enableVibration(true)
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_ALARM).build()
            val soundUri = Uri.parse("android.resource://"
                + packageName + "/" + resources.getIdentifier(channelName, "raw", packageName))
            channel.setSound(soundUri, audioAttributes)
            notificationManager.createNotificationChannel(channel)
        }

    }

    /**
     * Returns the channel id for an alert type. It looks up the user's saved sound through a key
     * whose resource name is "preference_<type>_sound_key", defaulting to "cancel" for cancel
     * alerts and "firestation" otherwise. The returned value is used as a channel id, so it must
     * be one of the names in buildChannels.
     */
    private fun getChannel(alertType: String): String {
        val sharedPreferences = this.getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE)
        val soundPreferenceId = resources.getIdentifier("preference_" + alertType + "_sound_key", "string", packageName)
        val defaultValue = if(alertType == "cancel") { "cancel" } else { "firestation" }
        return sharedPreferences.getString(getString(soundPreferenceId), defaultValue)!!;
    }
}
