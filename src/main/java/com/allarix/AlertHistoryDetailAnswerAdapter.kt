/*
 * Feeds a RecyclerView from the detail fragment's itemList: rows inflate alert_history_detail_item
 * and each holder gets its item plus the fragment.
 */
package com.allarix

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.allarix.models.AlertHistoryDetailAnswerModel

class AlertHistoryDetailAnswerAdapter (val fragment: AlertHistoryDetailFragment): RecyclerView.Adapter<ViewAlertHistoryDetailAnswerHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewAlertHistoryDetailAnswerHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.alert_history_detail_item, parent, false)
        return ViewAlertHistoryDetailAnswerHolder(view)
    }

    override fun getItemCount(): Int {
        // The count is read straight from the fragment's list on each call, so list changes show
        // only once the adapter is notified.
        return fragment.itemList.count()
    }

    override fun onBindViewHolder(holder: ViewAlertHistoryDetailAnswerHolder, position: Int) {
        val item: AlertHistoryDetailAnswerModel = fragment.itemList[position]
        holder.assignData(item, fragment)
    }
}
