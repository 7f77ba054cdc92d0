/*
 * Shows a full-screen alert passed in an Intent extra. It plays the alert's looping sound at a
 * raised stream volume, vibrates, wakes the screen and reports the user's answer to the server.
 * onCreate saves the user's music volume, then createOrNewIntent fills the views and builds the
 * player. onNewIntent tears down the current player and runs the same setup again. onResume wakes
 * the screen and vibrates, onClick stops both and sends the answer, and onDestroy releases the
 * player and restores the saved volume.
 */
package com.allarix

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.WindowManager.LayoutParams
import androidx.appcompat.app.AppCompatActivity
import com.allarix.api.ApiUtils
import com.allarix.models.AlertModel
import com.allarix.request.SendAlertAnswerRequest
import kotlinx.android.synthetic.main.activity_alert_notification.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.IOException

class AlertNotificationActivity : AppCompatActivity(), View.OnClickListener {
    private val vibrator: Vibrator by lazy {
        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
    private lateinit var audioManager: AudioManager
    /**
     * Music stream volume captured in onCreate, before playSound raises the stream to its maximum;
     * onDestroy writes it back.
     */
    private var userVolume: Int = 0
    /**
     * Created by playSound for every alert, even when sound is disabled, so onNewIntent, onClick
     * and onDestroy have a player to stop.
     */
    private lateinit var player: MediaPlayer
    private lateinit var alert: AlertModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_notification)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        userVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        createOrNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stop and release the current alert's looping sound and vibration before
        // createOrNewIntent replaces player, or the old player keeps ringing with no reference left.
        vibrator.cancel()
        player.stop()
        player.release()
        createOrNewIntent(intent!!)
    }

    private fun createOrNewIntent(intent: Intent) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears notification id 1 once the alert screen has taken over.
        notificationManager.cancel(1);
        alert = intent.getSerializableExtra("alert") as AlertModel
        val alertType = alert.type!!
        playSound(alertType)
        typeTitle.text = alert.title
        subtitle.text = alert.subtitle
        // The subtitle row is revealed only for a non-empty subtitle.
        if (alert.subtitle!!.isNotEmpty()) subtitle.visibility = View.VISIBLE
        level.text = "${getString(R.string.grade)} ${alert.level}"
        levelDescription.text = alert.levelDescription
        comment.text = alert.comment
        comment.movementMethod = ScrollingMovementMethod()
        sentAt.text = getFormattedSentAt(alert)
        sentBy.text = "por ${alert.sentBy}"
        // Fades from the alert's own color at the top to black at the bottom; alert.color must be
        // a string Color.parseColor accepts, such as "#RRGGBB".
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
                Color.parseColor(alert.color),
                Color.parseColor("#000000")
            )
        )
        background.background = gradient
        // A "cancel" alert only needs acknowledging: it gets a single accept button and sends no
        // server report.
        if (alert.type == "cancel") {
            accept.visibility = View.VISIBLE
            yes.visibility = View.GONE
            no.visibility = View.GONE
            accept.setOnClickListener(this)
        } else {
            accept.visibility = View.GONE
            yes.visibility = View.VISIBLE
            no.visibility = View.VISIBLE
            yes.setOnClickListener(this)
            no.setOnClickListener(this)
            val osVersion = Build.VERSION.RELEASE
            val apiService = ApiUtils.getApiService()
            val answerData = SendAlertAnswerRequest("viewed", "Android", osVersion, "2.0.10")
            // Other alert types report "viewed" as soon as they are shown, using the stored API
            // token, which falls back to "" when none is saved.
            val sharedPreferences = getSharedPreferences(
                getString(R.string.preference_file), Context.MODE_PRIVATE
            )
            val apiToken = sharedPreferences.getString(
                getString(R.string.preference_token_key),
                ""
            )!!
            val alertId = alert.id!!
            // The request runs off the main thread and its response is not read.
            doAsync {
                val answerCall = apiService.sendAlertAnswer(apiToken, alertId, answerData)
                answerCall.execute()
            }
        }
    }

    /**
     * Runs on every resume, so coming back to this screen wakes it again and restarts the
     * vibration.
     */
    override fun onResume() {
        super.onResume()
        turnScreenOn()
        vibrate()
    }

    /**
     * Stops and frees the sound before putting back the music volume saved in onCreate.
     */
    override fun onDestroy() {
        vibrator.cancel()
        player.stop()
        player.release()
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, userVolume, AudioManager.FLAG_PLAY_SOUND)
        super.onDestroy()
    }

    private fun playSound(type: String) {
        val sharedPreferences =
            getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE)
        // The setting keys are built from the alert type, e.g. "cancel" gives
        // "preference_cancel_sound_key", so each type needs matching string resources.
        val soundKey = "preference_${type}_sound_key"
        val soundKeyId = resources.getIdentifier(soundKey, "string", packageName)
        val defaultSound = if (type == "cancel") "cancel" else "firestation"
        val sound = sharedPreferences.getString(getString(soundKeyId), defaultSound)
        // The stored preference value names a raw resource; without a stored value, "cancel" plays
        // "cancel" and every other type plays "firestation".
        val soundId = resources.getIdentifier(sound, "raw", packageName)
        val enabledKey = "preference_${type}_enabled_key"
        val enabledKeyId = resources.getIdentifier(enabledKey, "string", packageName)
        val alertsEnabled = sharedPreferences.getBoolean(
            getString(R.string.preference_alerts_enabled_key),
            true
        )
        val soundEnabled = sharedPreferences.getBoolean(getString(enabledKeyId), true)
        val volumeInt = sharedPreferences.getInt(getString(R.string.preference_alerts_volume_key), 2)
        // Logarithmic curve mapping the stored setting to a player volume
        val muteLimit = 100
        // Larger stored values play quieter. Default 2 gives step 98 and log(98)/log(100) ≈ 0.996.
        // A value of 90 gives log(10)/log(100) = 0.5, and 0 gives 1.0.
        val step = muteLimit - volumeInt
        val volume = Math.log(step.toDouble()) / Math.log(muteLimit.toDouble())
        player = MediaPlayer.create(this, soundId)
        player.setVolume(volume.toFloat(), volume.toFloat())
        player.isLooping = true
        // The music stream is pushed to its maximum, so the player volume computed above sets the
        // loudness.
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            AudioManager.FLAG_PLAY_SOUND
        )
        // Both the global alerts switch and this type's own switch must be on; otherwise the
        // looping player stays silent.
        if (soundEnabled and alertsEnabled) player.start()
    }

    private fun vibrate() {
        if (!vibrator.hasVibrator()) return
        // On API 26+ the waveform has no initial delay, then buzzes 800 ms and pauses 400 ms.
        // Repeat index 1 loops that pair until cancel(). Older devices get one 10-second buzz.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                VibrationEffect.createWaveform(longArrayOf(0, 800, 400), 1))
        } else {
            vibrator.vibrate(10000)
        }
    }

    private fun turnScreenOn() {
        // API 27+ asks the system to dismiss the keyguard; older versions set window flags to show
        // over the lock screen, turn the screen on and keep it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(
                LayoutParams.FLAG_DISMISS_KEYGUARD +
                        LayoutParams.FLAG_SHOW_WHEN_LOCKED +
                        LayoutParams.FLAG_TURN_SCREEN_ON +
                        LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
    }

    /**
     * Builds "<sent label>: <date> - <time>", with the label and date shrunk to 0.65 and the time
     * enlarged to 1.4 relative size.
     */
    private fun getFormattedSentAt(alert: AlertModel): CharSequence {
        val sentLabel = getString(R.string.sent) + ": " + alert.sentDate
        val sentTime = alert.sentTime!!
        val labelSpan = SpannableString(sentLabel)
        labelSpan.setSpan(RelativeSizeSpan(0.65f), 0, sentLabel.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        val timeSpan = SpannableString(sentTime)
        timeSpan.setSpan(RelativeSizeSpan(1.4f), 0, sentTime.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        return TextUtils.concat(labelSpan, " - ", timeSpan)
    }

    override fun onClick(v: View?) {
        vibrator.cancel()
        player.stop()
        // Accepting a cancel alert simply closes this screen and opens MainActivity.
        if (v!!.id == R.id.accept) {
            finish()
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            // Any clicked view other than yes is reported as "not_attended".
            val answer = if (v.id == R.id.yes) "attended" else "not_attended"
            val osVersion = Build.VERSION.RELEASE
            val apiService = ApiUtils.getApiService()
            val answerData = SendAlertAnswerRequest(answer, "Android", osVersion, "2.0.10")
            val sharedPreferences = getSharedPreferences(
                getString(R.string.preference_file), Context.MODE_PRIVATE)
            val apiToken = sharedPreferences.getString(getString(R.string.preference_token_key), "")!!
            val alertId = alert.id!!
            // The answer buttons are hidden while the request is in flight, so only one answer can
            // be sent at a time.
            yes.visibility = View.GONE
            no.visibility = View.GONE
            loading.visibility = View.VISIBLE
            doAsync {
                val answerCall = apiService.sendAlertAnswer(apiToken, alertId, answerData)
                val sent = try { answerCall.execute(); true } catch (e: IOException) { false }
                // The screen closes only after the request returns; it is the activity. A request
                // that fails to reach the server gives the buttons back to answer again.
                uiThread {
                    if (sent) {
                        finish()
                        startActivity(Intent(it, MainActivity::class.java))
                    } else {
                        yes.visibility = View.VISIBLE
                        no.visibility = View.VISIBLE
                        loading.visibility = View.GONE
                    }
                }
            }
        }
    }
}
