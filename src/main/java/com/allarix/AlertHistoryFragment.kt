/*
 * Shows the alert history as a paged list with pull-to-refresh and load-on-scroll. onCreateView
 * wires the list, the scroll listener and the refresh layout, then starts the first load. loadData
 * fetches pages of 10 off the main thread, then on the UI thread turns UTC timestamps into local
 * display text and a cancel flag, replaces or extends itemList, and creates or notifies the
 * adapter. The page counter is shared by the scroll listener and loadData. The refresh spinner's
 * state also stops a second load from starting while one is running.
 */
package com.allarix

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.allarix.api.ApiUtils
import com.allarix.models.AlertHistoryItemModel

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import java.io.IOException

class AlertHistoryFragment : Fragment() {

    /**
     * Backing list that AlertHistoryAdapter reads directly; it is only changed inside uiThread, on
     * the main thread.
     */
    val itemList = ArrayList<AlertHistoryItemModel>()
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: AlertHistoryAdapter
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * One-based number of the last requested page. The scroll listener raises it before a load,
     * and a failed load puts it back.
     */
    var page = 1

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.fragment_alert_history, container, false)
        // context!! requires the fragment to be attached when the view is created.
        val linearLayoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)

        recyclerView = rootView.findViewById(R.id.RecyclerView)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override  fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Load the next page once the list is scrolled down to its end
                if (dy > 0) {
                    val visibleItemCount = linearLayoutManager.childCount
                    // Example: with 10 items, 4 children laid out and the first fully visible at
                    // 6, 4 + 6 >= 10, so the next page is requested.
                    val firstVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                    val itemCount = adapter.itemCount
                    // showLoading sets isRefreshing at the start of every load, so this skips
                    // scroll events while a request is still running.
                    if (!swipeRefreshLayout.isRefreshing) {
                        if (visibleItemCount + firstVisibleItemPosition >= itemCount) {
                            page++
                            loadData()
                        }
                    }
                }
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        swipeRefreshLayout = rootView.findViewById(R.id.refresh)
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary)
        swipeRefreshLayout.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A pull resets to the first page and replaces the list only once that page
                // arrives.
                loadData(true)
            }
        })

        // The adapter is not created here; it is created after the first successful load.
        loadData(true)

        return rootView
    }

    /**
     * Loads a page of the alert history from the API. When refreshing, starts
     * again from the first page and replaces the current items.
     */
    fun loadData(refresh: Boolean = false) {
        showLoading()
        val apiService = ApiUtils.getApiService()
        val sharedPref = context!!.getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE)
        val token = sharedPref.getString(getString(R.string.preference_token_key), "")!!

        // The page already loaded, put back when this load fails: a refresh keeps it, a next page
        // is one past it.
        val loadedPage = if (refresh) page else page - 1
        // The reset happens before doAsync, so the background request below reads page 1.
        if (refresh) page = 1

        // doAsync runs the blocking execute() off the main thread; uiThread posts the result back
        // to the main thread for the list and view changes.
        doAsync {
            // A request that fails to reach the server counts as a failed response.
            val response = try { apiService.getAlertHistoryList(token, page, 10).execute() } catch (e: IOException) { null }

            uiThread {
                // A non-success HTTP status is handled like a network failure.
                if (response != null && response.isSuccessful) {
                    val body = response.body()
                    // The pattern matches a literal Z, so times are parsed without a zone and then
                    // pinned to UTC explicitly. For example, 12:00:00.000Z shown in a UTC+2 zone
                    // becomes 14:00.
                    val dateParser = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    val dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

                    if (refresh) {
                        // Clearing only after a successful response means a failed refresh leaves
                        // the old items on screen.
                        itemList.clear()
                    }

                    body!!.data.forEach {
                        val formattedDate = LocalDateTime.parse(it.created_at, dateParser)
                                .atOffset(ZoneOffset.UTC)
                                .atZoneSameInstant(ZoneId.systemDefault())
                                .format(dateFormatter)

                        // An alert can be cancelled only while its deadline is still ahead of the
                        // device clock and its status is not "cancelled".
                        val allowCancel = LocalDateTime.parse(it.allow_cancel_until, dateParser)
                                .atOffset(ZoneOffset.UTC)
                                .atZoneSameInstant(ZoneId.systemDefault())
                                .isAfter(ZonedDateTime.now()) && it.status != "cancelled"

                        itemList.add(AlertHistoryItemModel(it.id, it.type, it.intensity.title, formattedDate, it.color, it.status, allowCancel))
                    }

                    // The adapter is lateinit: the first successful load creates and attaches it,
                    // and later loads just notify it.
                    if (this@AlertHistoryFragment::adapter.isInitialized) {
                        adapter.notifyDataSetChanged()
                    } else {
                        adapter = AlertHistoryAdapter(this@AlertHistoryFragment)
                        recyclerView.adapter = adapter
                    }
                } else {
                    // Example: a scroll load raised page from 2 to 3, so loadedPage is 2 and a
                    // failure restores 2. A failed refresh restores the page it had before the
                    // reset.
                    page = loadedPage
                }

                // The spinner is hidden after both success and failure, which lets scroll loads
                // start again.
                hideLoading()
            }
        }
    }

    /**
     * Shows a circular progress indicator
     */
    fun showLoading() {
        swipeRefreshLayout.isRefreshing = true
    }

    /**
     * Hides a circular progress indicator
     */
    fun hideLoading() {
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * getIdentifier returns 0 when no drawable has that name. A cancelled status overrides the
     * type, and activity!! requires the fragment to be attached.
     */
    fun getBorderIdentifierByType(type: String, status: String): Int {
        return if (status== "cancelled") resources.getIdentifier("borde_left_cancel", "drawable", activity!!.packageName)
        else resources.getIdentifier("borde_left_$type", "drawable", activity!!.packageName)
    }

}
