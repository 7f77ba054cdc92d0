/*
 * Binds one row of the alert history list and wires its two actions. The row shows the alert type
 * with its intensity, the send date, and a border that the fragment chooses from type and status.
 * The type is shown localized when a string resource of that name exists. When the item allows it,
 * a Cancel button asks for confirmation, then sends a cancel answer for the alert with the stored
 * token off the main thread, shows the fragment's loading state and reloads its data afterwards.
 * Tapping the row replaces the main content with a detail fragment for the alert's id.
 */
package com.allarix

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView

import com.allarix.api.ApiUtils
import com.allarix.models.AlertHistoryItemModel
import com.allarix.request.SendAlertAnswerRequest

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.IOException

class ViewAlertHistoryItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun assignData(item: AlertHistoryItemModel, fragment: AlertHistoryFragment) {
        val typeHolder: TextView = itemView.findViewById(R.id.type)
        // item.type doubles as a string resource name; getIdentifier returns 0 when none matches,
        // and the type is then shown as the server sent it.
        val typeNameId = itemView.resources.getIdentifier(item.type, "string", fragment.activity!!.packageName)
        // For example, a type with no matching string and intensity 3 is shown as the raw type
        // followed by " (3)".
        typeHolder.text = "${if (typeNameId != 0) fragment.getString(typeNameId) else item.type} (${item.intensity})"

        val dateHolder: TextView = itemView.findViewById(R.id.date)
        dateHolder.text = item.sendDate

        val borderHolder = itemView.findViewById<ConstraintLayout>(R.id.borderType)
        // A type with no border drawable (identifier 0) gets no border.
        val border = fragment.getBorderIdentifierByType(item.type, item.status)
        borderHolder.background = if (border != 0) ContextCompat.getDrawable(itemView.context, border) else null

        val cancelButton = itemView.findViewById<Button>(R.id.cancel)
        // Both branches set visibility because holders are recycled, so a row without allowCancel
        // must hide a button that an earlier row made visible.
        if (item.allowCancel) {
            cancelButton.visibility = View.VISIBLE
            cancelButton.setOnClickListener {
                AlertDialog.Builder(it.context)
                    .setTitle(itemView.context.getString(R.string.cancel_alert_dialog_title))
                    .setMessage(itemView.context.getString(R.string.cancel_alert_dialog_body))
                    .setNegativeButton(itemView.context.getString(R.string.no), null)
                    .setPositiveButton(itemView.context.getString(R.string.yes)) { dialog, which ->
                        val apiService = ApiUtils.getApiService()
                        // The request carries the answer "cancel", the platform name, the device's
                        // OS release and a fixed client version string.
                        val request = SendAlertAnswerRequest(
                            "cancel",
                            "Android",
                            android.os.Build.VERSION.RELEASE,
                            "2.0.10"
                        )
                        val sharedPref = fragment.activity!!.getSharedPreferences(
                            fragment.activity!!.getString(R.string.preference_file), Context.MODE_PRIVATE
                        )
                        // A missing token key falls back to an empty string rather than null, so
                        // the request is still sent.
                        val token = sharedPref.getString(fragment.activity!!.getString(R.string.preference_token_key), "")!!
                        val id = item.id

                        fragment.showLoading()

                        // The call runs off the main thread; the response is never inspected, and
                        // the list reloads once execute() returns or fails to reach the server.
                        doAsync {
                            try { apiService.sendAlertAnswer(token, id, request).execute() } catch (e: IOException) { }
                            uiThread {
                                // loadData works with the fragment's views, so it runs inside
                                // uiThread and not in the background block.
                                fragment.loadData(true)
                            }
                        }
                    }
                    .show()
            }
        } else {
            cancelButton.visibility = View.GONE
        }

        // The listener is set again on every bind, so it captures the current item's id and not
        // that of a row this holder showed earlier.
        itemView.setOnClickListener {
            val detailFragment = AlertHistoryDetailFragment()
            val bundle = Bundle()
            bundle.putString("id", item.id)

            detailFragment.arguments = bundle
            
            // replace swaps whatever is in content_main for the detail view, and since no
            // addToBackStack call is made, this transaction adds no back stack entry leading back
            // to the list.
            fragment.fragmentManager!!.beginTransaction()
                .replace(R.id.content_main, detailFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit()
        }
    }
}
