/*
 * Shows the details of one alert history entry, fetched from the API by the "id" string in the
 * fragment arguments. onCreateView binds the views and starts the first load; a swipe to refresh
 * repeats it. loadData reads the saved token and runs the blocking request off the main thread.
 * Back on the UI thread it fills the text views, refills itemList in place, and then either
 * creates the adapter or notifies it. The loading state wraps every request: showLoading runs
 * first and hideLoading runs last, whether the request succeeded or not.
 */
package com.allarix

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.allarix.api.ApiUtils
import com.allarix.models.AlertHistoryDetailAnswerModel

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import java.io.IOException

class AlertHistoryDetailFragment : Fragment() {

    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var adapter: AlertHistoryDetailAnswerAdapter
    /**
     * Refilled in place on each successful load, so the same list instance lasts for the life of
     * the fragment.
     */
    var itemList: ArrayList<AlertHistoryDetailAnswerModel> = ArrayList()
    lateinit var recyclerView: RecyclerView

    lateinit var date: TextView
    lateinit var time: TextView
    lateinit var type: TextView
    lateinit var level: TextView
    lateinit var sentBy: TextView
    lateinit var comment: TextView
    lateinit var total: TextView
    lateinit var attended: TextView
    lateinit var notAttended: TextView
    lateinit var notAnswered: TextView
    lateinit var cancel: TextView
    lateinit var cancelDescription: TextView
    lateinit var dataContainer: ScrollView

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_alert_history_detail, container, false)

        dataContainer = rootView.findViewById(R.id.dataContainer)
        // Stays hidden until hideLoading runs at the end of the first request.
        dataContainer.visibility = View.GONE

        date = rootView.findViewById(R.id.date)
        time = rootView.findViewById(R.id.time)
        type = rootView.findViewById(R.id.type)
        level = rootView.findViewById(R.id.level)
        sentBy = rootView.findViewById(R.id.sentBy)
        comment = rootView.findViewById(R.id.comment)
        cancel = rootView.findViewById(R.id.cancelTitle)
        cancelDescription = rootView.findViewById(R.id.cancelDescription)

        total = rootView.findViewById(R.id.total)
        attended = rootView.findViewById(R.id.attended)
        notAttended = rootView.findViewById(R.id.notAttended)
        notAnswered = rootView.findViewById(R.id.notAnswered)

        //RecyclerView
        val layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
        recyclerView = rootView.findViewById(R.id.RecyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.isFocusable = false

        // The argument is required, and the !! throws if it is absent. Every refresh reloads this
        // same id.
        val id = getArguments()?.getString("id")!!

        swipeRefreshLayout = rootView.findViewById(R.id.refresh)
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary)
        swipeRefreshLayout.setOnRefreshListener {
            loadData(id)
        }

        loadData(id)

        return rootView
    }

    fun loadData(id: String) {
        // Hides the content and shows the spinner. The matching hideLoading call is at the end of
        // the uiThread block.
        showLoading()
        val service = ApiUtils.getApiService()
        val preferences = context!!.getSharedPreferences(context!!.getString(R.string.preference_file), Context.MODE_PRIVATE)
        // If no token has been saved, the empty default is sent as the token.
        val token = preferences.getString(context!!.getString(R.string.preference_token_key), "")!!

        doAsync {
            // execute() blocks, which is why it runs inside doAsync. Views are only touched inside
            // uiThread. A request that fails to reach the server counts as a failed response.
            val response = try { service.getAlertHistoryDetail(token, id).execute() } catch (e: IOException) { null }
            uiThread {
                if (response != null && response.isSuccessful) {

                    val history = response.body()!!

                    // Timestamps must match this pattern exactly: millisecond precision and a
                    // literal Z suffix. Any other shape makes parse throw DateTimeParseException.
                    val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

                    val dateDisplay = DateTimeFormatter.ofPattern("dd/MM/yyyy")
                    val timeDisplay = DateTimeFormatter.ofPattern("HH:mm 'hs.'")

                    val dateCancelDisplay = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm 'hs.'")

                    // The text is parsed with no zone, read as UTC and converted to the device
                    // zone. For example, 14:30 UTC on a device at UTC-3 is shown as 11:30 hs.
                    val zonedCreatedAt = LocalDateTime.parse(
                            history.created_at,
                            dateFormatter).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault())

                    // Only the exact status "cancelled" shows the cancellation rows. Other
                    // statuses hide them explicitly, because an earlier load may have made them
                    // visible.
                    var isCancelled = history.status == "cancelled"
                    if (!isCancelled) {
                        cancel.setVisibility(View.GONE)
                        cancelDescription.setVisibility(View.GONE)
                    } else {
                        cancel.setVisibility(View.VISIBLE)
                        cancelDescription.setVisibility(View.VISIBLE)

                        val zonedCancelledAt = LocalDateTime.parse(
                                history.cancellation_detail.date,
                                dateFormatter).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault())

                        // Produces text like "( title - dd/MM/yyyy HH:mm hs. )", with the
                        // cancellation time converted to the device zone.
                        cancelDescription.text = "( " + history.cancellation_detail.title + " - " + zonedCancelledAt.format(dateCancelDisplay) + " )"

                    }

                    date.text = zonedCreatedAt.format(dateDisplay)
                    time.text = zonedCreatedAt.format(timeDisplay)

                    // history.type names a string resource in this package. getIdentifier returns 0
                    // when no such name exists, and the type is then shown as the server sent it.
                    val typeNameId = resources.getIdentifier(
                            history.type, "string", activity!!.getPackageName())
                    type.text = if (typeNameId != 0) getString(typeNameId) else history.type

                    level.text = history.intensity.title
                    comment.text = history.intensity.description + " \n " + history.comment
                    // The total is the sum of the three answer lists. For example, 3 attended, 1
                    // not attended and 2 not answered show 6.
                    total.text = (history.attended.size +
                            history.notAttended.size + history.notAnswered.size).toString()
                    attended.text = history.attended.size.toString()
                    notAttended.text = history.notAttended.size.toString()
                    notAnswered.text = history.notAnswered.size.toString()

                    // When the sender has no name (null or empty), the fire station title is shown
                    // instead.
                    if (history.user.full_name.isNullOrEmpty()) {
                        sentBy.text = history.fire_station.title
                    } else {
                        sentBy.text = history.user.full_name
                    }

                    // Clearing first keeps a refresh from appending duplicates. Rows are added in
                    // a fixed order: attended, then notAttended, then notAnswered, each tagged
                    // with its status string.
                    itemList.clear()
                    for (item in history.attended) {
                        itemList.add(AlertHistoryDetailAnswerModel(
                                item.user.full_name,
                                "attended"))
                    }
                    for (item in history.notAttended) {
                        itemList.add(AlertHistoryDetailAnswerModel(
                                item.user.full_name,
                                "notAttended"))
                    }
                    for (item in history.notAnswered) {
                        itemList.add(AlertHistoryDetailAnswerModel(
                                item.user.full_name,
                                "notAnswered"))
                    }
                    // The adapter is built on the first successful load and receives this
                    // fragment. Later loads only notify it, so the RecyclerView keeps the same
                    // adapter.
                    if(::adapter.isInitialized) {
                        adapter.notifyDataSetChanged()
                    } else {
                        adapter = AlertHistoryDetailAnswerAdapter(this@AlertHistoryDetailFragment)
                        recyclerView.adapter = adapter;
                    }

                }
                // Runs even after a failed request, so the container reappears with the values
                // from the last successful load, or empty views if none has succeeded.
                hideLoading()
            }
        }
    }

    /**
     * Turns on the refresh spinner and hides the content for the duration of a request.
     */
    fun showLoading() {
        swipeRefreshLayout.setRefreshing(true)
        dataContainer.setVisibility(View.GONE)
    }

    /**
     * Ends the loading state started by showLoading and reveals the content.
     */
    fun hideLoading() {
        swipeRefreshLayout.setRefreshing(false)
        dataContainer.setVisibility(View.VISIBLE)
    }


}
