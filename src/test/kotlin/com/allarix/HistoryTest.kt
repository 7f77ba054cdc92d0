/*
 * Tests the alert history list and its detail screen against an in-memory server holding alerts
 * a01 to a12, signed in as AB12CD before each test. history() opens the list from the drawer and
 * waits for its first page. row() scrolls a position into view so that a bound view exists.
 * openDetail() taps a row and returns the detail fragment that replaces the list. Paging, pull to
 * refresh, cancelling, failed requests, unknown types and the detail's answer rows are each
 * checked through these helpers.
 */
package com.allarix

import alertsapi.Alert
import android.content.DialogInterface
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.allarix.api.ApiUtils
import com.allarix.request.SendAlertRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val zone = DeviceZone()

    @Before
    fun start() {
        freshServer()
        signIn("AB12CD")
    }

    private fun history(): Pair<MainActivity, AlertHistoryFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.clickMenu(1)
        // Fragment transactions and the list's first bind run on the main looper, which
        // Robolectric only advances when it is idled.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content_main) as AlertHistoryFragment
        // Loading counts as done only when items have arrived and the refresh spinner has stopped.
        waitFor { fragment.itemList.isNotEmpty() && !fragment.swipeRefreshLayout.isRefreshing }
        return activity to fragment
    }

    private fun AlertHistoryFragment.row(position: Int): View {
        // RecyclerView only creates holders for rows on screen, so the row is scrolled in and laid
        // out before its holder is looked up. The !! fails the test if it is still unbound.
        recyclerView.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun assertFillsList(row: View) {
        val margins = row.layoutParams as ViewGroup.MarginLayoutParams
        // The row's width plus its left and right margins must equal the list's width, meaning the
        // row spans the whole list.
        assertEquals((row.parent as View).width, margins.leftMargin + row.width + margins.rightMargin)
    }

    private fun SwipeRefreshLayout.pull() {
        // setRefreshing does not notify the listener, so the private mListener field is read by
        // reflection and its onRefresh is called, as a user's pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun MainActivity.openDetail(row: View): AlertHistoryDetailFragment {
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentById(R.id.content_main) as AlertHistoryDetailFragment
    }

    private fun border(row: View) = shadowOf(row.findViewById<View>(R.id.borderType).background).createdFromResId

    @Test
    fun pagesOfTenNewestFirstLoadOnScrollAndRefreshStartsAgain() {
        val (_, fragment) = history()
        assertEquals(10, fragment.itemList.size)
        // The newest alert comes first, and the first page of ten runs from a12 down to a03.
        assertEquals((12 downTo 3).map { "a%02d".format(it) }, fragment.itemList.map { it.id })
        val newest = fragment.row(0)
        assertFillsList(newest)
        assertEquals("Accidente (2)", newest.text(R.id.type))
        assertEquals("23/11/2026 04:30", newest.text(R.id.date))
        assertEquals(R.drawable.borde_left_accident, border(newest))
        assertEquals(View.GONE, newest.findViewById<Button>(R.id.cancel).visibility)
        // Row 1 is a11, which carries the cancel border; the detail test later shows it as
        // cancelled.
        assertEquals(R.drawable.borde_left_cancel, border(fragment.row(1)))

        // Scrolling far past the end loads the next page, which adds only the remaining a02 and
        // a01.
        fragment.recyclerView.scrollBy(0, 100000)
        waitFor { fragment.itemList.size == 12 && !fragment.swipeRefreshLayout.isRefreshing }
        assertEquals(listOf("a02", "a01"), fragment.itemList.drop(10).map { it.id })

        // The last server alert is the first row in the list, so the refreshed list has to show
        // its new status rather than the old rows.
        server.alerts.last().status = "cancelled"
        fragment.swipeRefreshLayout.pull()
        waitFor { fragment.itemList.size == 10 && !fragment.swipeRefreshLayout.isRefreshing }
        // A refresh goes back to page 1 and drops the second page, leaving ten items.
        assertEquals(1, fragment.page)
        assertEquals("cancelled", fragment.itemList[0].status)
    }

    @Test
    fun cancelShowsWhileAllowedAndCancelsTheAlertOnTheServer() {
        val token = pref(R.string.preference_token_key)!!
        // Sending a fire alert through the API makes the newest row one whose cancel button is
        // shown.
        assertEquals(200, ApiUtils.getApiService().sendAlert(token, SendAlertRequest("fire", 4, null)).execute().code())
        val (_, fragment) = history()
        // Scrolling to row 9 and back lets row 0's view be recycled and bound again before its
        // cancel button is checked.
        fragment.row(9)
        val row = fragment.row(0)
        // The alert was sent with intensity 4 and is listed as "(5)", because the row shows the
        // stored intensity plus one.
        assertEquals("Incendio (5)", row.text(R.id.type))
        val cancel = row.findViewById<Button>(R.id.cancel)
        assertEquals(View.VISIBLE, cancel.visibility)
        // Confirming the dialog sends the cancellation. The list then reloads, hides the button
        // and switches the row to the cancel border.
        cancel.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { fragment.itemList[0].status == "cancelled" && !fragment.swipeRefreshLayout.isRefreshing }
        assertEquals("cancelled", server.alerts.last().status)
        assertEquals(View.GONE, fragment.row(0).findViewById<Button>(R.id.cancel).visibility)
        assertEquals(R.drawable.borde_left_cancel, border(fragment.row(0)))
    }

    @Test
    fun failedRequestsEndTheLoadingAndKeepWhatIsShown() {
        val token = pref(R.string.preference_token_key)!!
        ApiUtils.getApiService().sendAlert(token, SendAlertRequest("fire", 4, null)).execute()
        val (activity, list) = history()
        // With PUT alerts dropped, the cancel fails. The server status stays "sent", the spinner
        // still stops and the button stays visible.
        server.dropped += "PUT alerts"
        list.row(0).findViewById<Button>(R.id.cancel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { !list.swipeRefreshLayout.isRefreshing }
        assertEquals("sent", server.alerts.last().status)
        assertEquals(View.VISIBLE, list.row(0).findViewById<Button>(R.id.cancel).visibility)

        // With GET alerts also dropped, a refresh fails but keeps the ten rows already shown. The
        // detail screen still shows its data.
        server.dropped += "GET alerts"
        list.swipeRefreshLayout.pull()
        waitFor { !list.swipeRefreshLayout.isRefreshing }
        assertEquals(10, list.itemList.size)
        val detail = activity.openDetail(list.row(0))
        waitFor { !detail.swipeRefreshLayout.isRefreshing }
        assertEquals(View.VISIBLE, detail.dataContainer.visibility)
    }

    @Test
    fun anAlertOfATypeTheAppDoesNotKnowShowsTheTypeItself() {
        // The settings list a type the app has no label for. Both the row and the detail fall back
        // to the raw type string, and intensity 0 is shown as level 1.
        server.settings.getAsJsonArray("alerts").add(Gson().fromJson("""{"type": "flood", "intensity": [{"title": "1"}]}""", JsonObject::class.java))
        server.colors.addProperty("flood", "#00838F")
        server.alerts += Alert("a13", "flood", 0, null, System.currentTimeMillis(), 0, null, "sent", mutableListOf(), mutableListOf(), mutableListOf())
        val (activity, list) = history()
        assertEquals("flood (1)", list.row(0).text(R.id.type))
        val detail = activity.openDetail(list.row(0))
        waitFor { detail.dataContainer.visibility == View.VISIBLE }
        assertEquals("flood", detail.type.text.toString())
    }

    @Test
    fun detailShowsTheAlertItsAnswersAndItsCancellation() {
        val (activity, list) = history()
        // Row 2 is a10. Its detail counts 3 recipients, split one each into attended, not attended
        // and not answered.
        var detail = activity.openDetail(list.row(2))
        waitFor { detail.dataContainer.visibility == View.VISIBLE }
        val screen = detail.view!!
        assertEquals(listOf("19/11/2026", "18:30 hs.", "Otro", "5", "Convocatoria general \n Seed 10", "Cuartel Central", "3", "1", "1", "1"),
            listOf(R.id.date, R.id.time, R.id.type, R.id.level, R.id.comment, R.id.sentBy, R.id.total, R.id.attended,
                R.id.notAttended, R.id.notAnswered).map { screen.text(it) })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.cancelTitle).visibility)
        val rows = (0 until 3).map { detail.recyclerView.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Ana Gómez", "Luis Pérez", "Marta Díaz"), rows.map { it.text(R.id.userName) })
        rows.forEach { assertFillsList(it) }
        // Each answer kind has its own label, text colour and icon, in the same order as the three
        // users.
        assertEquals(listOf("Asistió", "No Asistió", "No Respondió"), rows.map { it.text(R.id.userAnswer) })
        assertEquals(listOf(Color.parseColor("#52a386"), Color.parseColor("#f56055"), Color.parseColor("#a2a4a5")),
            rows.map { it.findViewById<TextView>(R.id.userAnswer).currentTextColor })
        assertEquals(listOf(R.drawable.ic_check, R.drawable.ic_close, R.drawable.ic_help_circle_outline),
            rows.map { shadowOf(it.findViewById<ImageView>(R.id.answerIcon).drawable).createdFromResId })

        // Going back rebuilds the list, so the test waits for it to load again before picking a
        // row.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val again = activity.supportFragmentManager.findFragmentById(R.id.content_main) as AlertHistoryFragment
        waitFor { again.itemList.isNotEmpty() && !again.swipeRefreshLayout.isRefreshing }
        // Row 1 is a11, the cancelled alert. Its detail shows the cancel block with who cancelled
        // it and when.
        detail = activity.openDetail(again.row(1))
        waitFor { detail.dataContainer.visibility == View.VISIBLE }
        assertEquals("Ana Gómez", detail.view!!.text(R.id.sentBy))
        assertEquals(View.VISIBLE, detail.cancel.visibility)
        assertEquals("( Cancelada por Ana Gómez - 20/11/2026 23:35 hs. )", detail.cancelDescription.text.toString())
    }
}
