/*
 * Binds one attendee's answer row in the alert history detail list. It sets the user's name, then
 * picks the answer label, text colour, icon and row background from the answer type.
 */
package com.allarix

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.allarix.models.AlertHistoryDetailAnswerModel

class ViewAlertHistoryDetailAnswerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun assignData(item: AlertHistoryDetailAnswerModel, fragment: AlertHistoryDetailFragment) {
        val userNameHolder: TextView = itemView.findViewById(R.id.userName)
        userNameHolder.text = item.full_name

        val answerIcon: ImageView = itemView.findViewById(R.id.answerIcon)
        val answerHolder: TextView = itemView.findViewById(R.id.userAnswer)
        val userList: ConstraintLayout = itemView.findViewById(R.id.userList)

        // A type matching none of the three cases leaves the answer text, colour, icon and
        // background untouched, so a recycled row keeps whatever its previous bind or the layout
        // set.
        when (item.type) {
            "notAttended" -> {
                answerHolder.text = "No Asistió"
                answerHolder.setTextColor(Color.parseColor("#f56055"))
                // Each case sets the background on every bind, because a recycled holder would
                // otherwise keep the drawable from the row it showed before.
                userList.background = ContextCompat.getDrawable(itemView.context, R.drawable.background_rounded_not_attended)
                answerIcon.setImageResource(R.drawable.ic_close)
            }
            "attended" -> {
                answerHolder.text = "Asistió"
                answerHolder.setTextColor(Color.parseColor("#52a386"))
                userList.background = ContextCompat.getDrawable(itemView.context, R.drawable.background_rounded_attended)
                answerIcon.setImageResource(R.drawable.ic_check)
            }
            "notAnswered" -> {
                // Not answered rows have no background, as in the row layout.
                answerHolder.text = "No Respondió"
                answerHolder.setTextColor(Color.parseColor("#a2a4a5"))
                answerIcon.setImageResource(R.drawable.ic_help_circle_outline)
                // Clearing explicitly matters for recycled holders that last showed an attended or
                // not attended row.
                userList.background = null
            }
        }
    }
}
