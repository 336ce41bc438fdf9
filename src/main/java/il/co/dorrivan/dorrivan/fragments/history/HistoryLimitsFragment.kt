/*
 * Loads month limits and then past orders into two lists on a history screen through Repository
 * callbacks. onViewCreated requests limits, and either outcome fills the limits list or shows its
 * empty view before calling loadHistory, which fills or hides the history section. When history
 * arrives, setScrollButton decides whether a scroll-down button is needed and ties it to one
 * shared smooth scroller. Every view is looked up again on each access, so it reads null while the
 * fragment has no view.
 */
package il.co.dorrivan.dorrivan.fragments.history

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.HistoryEntry
import il.co.dorrivan.dorrivan.models.MonthLimit
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.utils.Repository

import unnamed.gone
import unnamed.show

class HistoryLimitsFragment : BaseFragment() {

    private val emptyLimitsView: RelativeLayout?
        get() = view?.findViewById(R.id.empty_limits_view)

    private val orderHistoryLayout: RelativeLayout?
        get() = view?.findViewById(R.id.rl_order_history)

    private val limitsRecycler: RecyclerView?
        get() = view?.findViewById(R.id.limits_recycler_view)

    private val historyRecycler: RecyclerView?
        get() = view?.findViewById(R.id.history_recycler_view)

    private val linearLayoutManager: LinearLayoutManager?
        get() = historyRecycler?.layoutManager as? LinearLayoutManager

    private val btnScrollDown: ImageView?
        get() = view?.findViewById(R.id.history_scroll_down_icon)
    /**
     * Built on first use with the history list's context at that moment. SNAP_TO_ANY scrolls only
     * as far as needed to bring the target into view. 0.5 ms per pixel gives a speed that does not
     * depend on screen density, so 1000 pixels take about 500 ms.
     */
    private val smoothScroller: RecyclerView.SmoothScroller by lazy {
        object : LinearSmoothScroller(historyRecycler?.context) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_ANY
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                return 0.5f
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // When this check fails, neither limits nor history are requested and the screen keeps
            // its layout defaults.
            if (app.isNetworkAvailable(mainActivity)) {
                mainActivity?.showProgressBar()
                // Both callbacks end in loadHistory, so the history request runs whether limits
                // load, come back empty or fail.
                Repository.getLimits({
                    mainActivity?.dismissProgressBar()
                    if (it.isNullOrEmpty()) {
                        setEmptyView()
                    } else {
                        setLimitsView(it)
                    }
                }, {
                    mainActivity?.dismissProgressBar()
                    setEmptyView()
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getLayout() = R.layout.fragment_history_limits

    private fun setLimitsView(limits: List<MonthLimit>) {
        loadHistory()
        limitsRecycler?.adapter = AdapterMonthLimit(limits)
    }

    private fun setEmptyView() {
        loadHistory()
        emptyLimitsView?.show()
    }

    private fun loadHistory() {
        try{
            if(app.isNetworkAvailable(mainActivity)){
                mainActivity?.showProgressBar()
                Repository.getHistoryOrders({

                    historyRecycler?.show()
                    // The adapter is built only when both the activity and the list are non-null;
                    // otherwise the list is shown without an adapter.
                    historyRecycler?.adapter = if(mainActivity!= null && it != null){AdapterHistoryList(mainActivity!!, it)}else{ null}
                    orderHistoryLayout?.show()
                    emptyLimitsView?.gone()
                    historyRecycler?.invalidate()
                    mainActivity?.dismissProgressBar()
                    if(it!=null){
                        setScrollButton(it)
                    }
                },{
                    mainActivity?.dismissProgressBar()
                    historyRecycler?.gone()
                    orderHistoryLayout?.gone()
                    btnScrollDown?.gone()
                })
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun setScrollButton(historyEntries: List<HistoryEntry>) {
        // This is the index after the last fully visible row: if rows 0–4 are fully shown, it
        // gives 5. With no laid-out rows the manager returns -1, which gives 0, and a missing
        // layout manager also gives 0.
        val first = linearLayoutManager?.findLastCompletelyVisibleItemPosition()?.plus(1) ?: 0
        val last = historyEntries.size

        // show the button only while some items are not fully visible
        if (first < last) {
            // With 10 entries and first at 5, the button shows. Once row 9 is fully visible, first
            // becomes 10 and the button hides. An empty list always hides it.
            btnScrollDown?.show()
        } else {
            btnScrollDown?.gone()
        }

        btnScrollDown?.setOnTouchListener { v, event ->
            when (event.action) {
                // Pressing aims at the last entry and starts the scroll, and releasing stops it,
                // so the list moves only while the button is held.
                MotionEvent.ACTION_DOWN -> {
                    smoothScroller.targetPosition = historyEntries.size - 1
                    linearLayoutManager?.startSmoothScroll(smoothScroller)
                }

                MotionEvent.ACTION_UP -> {
                    historyRecycler?.stopScroll()
                }
            }
            // Returning true consumes ACTION_DOWN, which is what lets this listener receive the
            // matching ACTION_UP.
            return@setOnTouchListener true
        }
    }

}
