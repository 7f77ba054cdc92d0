/*
 * Feeds the alert history list: each row inflates alert_history_item and is bound by position from
 * the fragment's itemList. The list is read live on every count and bind, so the fragment must
 * notify the adapter after changing it.
 */
package com.allarix

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.allarix.models.AlertHistoryItemModel

class AlertHistoryAdapter (val fragment: AlertHistoryFragment): RecyclerView.Adapter<ViewAlertHistoryItem>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewAlertHistoryItem {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.alert_history_item, parent, false)
        return ViewAlertHistoryItem(view)
    }

    override fun getItemCount(): Int {
        return fragment.itemList.count()
    }

    override fun onBindViewHolder(holder: ViewAlertHistoryItem, position: Int) {
        val item: AlertHistoryItemModel = fragment.itemList[position]
        holder.assignData(item, fragment)
    }
}
