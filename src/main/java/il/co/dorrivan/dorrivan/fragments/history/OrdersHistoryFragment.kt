/*
 * Loads the user's order history once the view is created and the network is available, showing a
 * progress bar until the repository replies. A non-empty reply is put in an AdapterHistoryList on
 * the recycler. An empty reply or the error callback hides both the recycler and the scroll-down
 * button. Views are looked up on each access, so a late callback finds null and does nothing. The
 * button shows only when some entries lie below the last fully visible row, and holding it
 * smooth-scrolls toward the end.
 */
package il.co.dorrivan.dorrivan.fragments.history

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.models.HistoryEntry
import il.co.dorrivan.dorrivan.utils.Repository
import unnamed.gone
import unnamed.show

class OrdersHistoryFragment : BaseFragment() {

    /**
     * Null once the view is gone, so a reply that comes after the user left changes nothing.
     */
    private val historyRecycler: RecyclerView?
        get() = view?.findViewById(R.id.history_recycler_view)

    private val layoutManager : LinearLayoutManager?
        get() = historyRecycler?.layoutManager as? LinearLayoutManager

    private val btnScrollDown : ImageView?
        get() = view?.findViewById(R.id.history_scroll_down_icon)

    /**
     * Built on first use, which is the first press of the button, taking its context from the
     * recycler at that moment; every later press reuses this one instance.
     */
    private val smoothScroller by lazy {
        object : LinearSmoothScroller(historyRecycler?.context) {
            /**
             * At 0.5 ms per pixel, a 1000-pixel scroll takes about 500 ms, whatever the screen
             * density.
             */
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {

                //This returns the milliseconds it takes to
                //scroll one pixel.
                return 0.5f


            }

            override fun getVerticalSnapPreference(): Int {
                //Determines where to snap the view when scrolled.
                return LinearSmoothScroller.SNAP_TO_ANY
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // Without a network no request is made and the views keep their layout defaults.
            if (app.isNetworkAvailable(mainActivity)) {
                mainActivity?.showProgressBar()
                Repository.getHistoryOrders({
                    // An empty list is handled the same way as the failure callback below.
                    if (it!!.isNotEmpty()) {
                        historyRecycler?.show()
                        historyRecycler?.adapter = mainActivity?.let { activity ->
                            AdapterHistoryList(
                                activity,
                                it
                            )
                        }
                        historyRecycler?.invalidate()
                        mainActivity?.dismissProgressBar()
                        setScrollButton(it)
                    } else {
                        mainActivity?.dismissProgressBar()
                        historyRecycler?.gone()
                        btnScrollDown?.gone()
                    }
                }, {
                    mainActivity?.dismissProgressBar()
                    historyRecycler?.gone()
                    btnScrollDown?.gone()
                })
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun setScrollButton(historyEntries: List<HistoryEntry>) {


        // For example, with 10 entries and last fully visible position 6, 7 < 10 shows the button.
        // Without a linear layout manager the left side is 0, so any non-empty list shows it.
        if ((layoutManager?.let { it.findLastCompletelyVisibleItemPosition() + 1 } ?: 0) < historyEntries.size) {
            btnScrollDown?.show()
        } else {
            btnScrollDown?.gone()
        }

        // Returning true consumes each touch. ACTION_DOWN aims at the last index, and ACTION_UP
        // halts wherever the list has got to, so scrolling lasts only while the button is held.
        btnScrollDown?.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    smoothScroller.targetPosition = historyEntries.size - 1
                    layoutManager?.startSmoothScroll(smoothScroller)
                }

                MotionEvent.ACTION_UP -> {
                    historyRecycler?.stopScroll()
                }
            }
            true
        }
    }


    /**
     * The ids looked up by the getters above must exist in this layout.
     */
    override fun getLayout(): Int {
        return R.layout.fragment_orders_history
    }


}
