/*
 * Shows a two-page order screen: a ViewPager whose first page is order or limits history and whose
 * second page is upcoming orders, with a TabLayout kept in step in both directions. onViewCreated
 * adds the tabs, attaches the adapter and wires the listeners, then opens on the second page.
 * Choosing a tab changes the toolbar title. The history tab's title includes a month-based date
 * range built by getActualDates.
 */
package il.co.dorrivan.dorrivan.fragments.orderScreenFragment

import android.animation.LayoutTransition
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.history.HistoryLimitsFragment
import il.co.dorrivan.dorrivan.fragments.history.OrdersHistoryFragment
import il.co.dorrivan.dorrivan.fragments.myOrdersFragment.MyOrdersFragment
import il.co.dorrivan.dorrivan.utils.UserSingleton

import java.util.Calendar

import org.jetbrains.anko.lines

import unnamed.dpToPx
import unnamed.onSafeClickListener
import unnamed.toDate

class OrderScreenFragment: BaseFragment() {

    override fun getLayout(): Int {
        return R.layout.fragment_order_screen
    }

    /**
     * totalTabs must match the number of tabs added in onViewCreated, which passes 2 for positions
     * 0 and 1.
     */
    class OrderScreenAdapter(fm: FragmentManager, var totalTabs: Int): FragmentPagerAdapter(fm){
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    // Users with limits (general subscription, over-limit retainer or Goodi) get the limits history
                    val loginData = UserSingleton.userLoginData
                    when {
                        // The first branch needs isSpecificSubscription to be exactly false. When
                        // it is null, the user falls through to the retainer and Goodi check.
                        loginData?.hasSubscriptions == true && loginData.isSpecificSubscription == false -> HistoryLimitsFragment()
                        loginData?.isOverLimitRetainer == true || loginData?.isGoodiClient == true -> HistoryLimitsFragment()
                        else -> OrdersHistoryFragment()
                    }
                }
                1 -> MyOrdersFragment()
                else -> getItem(position)
            }
        }

        override fun getCount(): Int {
            return totalTabs
        }

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view as ViewGroup).layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)
        // Tabs are added in pager order, so tab index 0 is history and tab index 1 is upcoming
        // orders, matching the adapter positions.
        view.findViewById<TabLayout>(R.id.tab_bar_order)
            ?.addTab(
                requireView().findViewById<TabLayout>(R.id.tab_bar_order).
                    newTab().setText("היסטוריית הזמנות"))
        view.findViewById<TabLayout>(R.id.tab_bar_order)
            ?.addTab(
                requireView().findViewById<TabLayout>(R.id.tab_bar_order).
                    newTab().setText("ההזמנות הבאות"))
        view.findViewById<TabLayout>(R.id.tab_bar_order)?.tabGravity = TabLayout.GRAVITY_FILL


        view.findViewById<ViewPager>(R.id.vp_order)?.adapter =
            OrderScreenAdapter(
                childFragmentManager,
                2
            )

        // This keeps the tab highlight in sync when the user swipes pages. The tab listener below
        // handles the other direction.
        view.findViewById<ViewPager>(R.id.vp_order)?.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(requireView()
                .findViewById<TabLayout>(R.id.tab_bar_order)))

        view.findViewById<ViewPager>(R.id.vp_order)?.setCurrentItem(1,true)

        requireView().findViewById<TextView>(R.id.toolbar_tv)?.text = context?.getString(R.string.my_orders)

        view.findViewById<TabLayout>(R.id.tab_bar_order)
            ?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

                override fun onTabReselected(tab: TabLayout.Tab) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    // The !! throws if the pager is missing, whereas the setup calls above skip it
                    // through ?. instead.
                    view.findViewById<ViewPager>(R.id.vp_order)!!.currentItem = tab.position
                    setTitle(tab.position)
                }

            })

        setClicks()

    }
    fun setTitle(position: Int) {
        if (position == 0) {
            // Only the history page gets the date range, shown over two lines with 12dp side
            // padding.
            requireView().findViewById<TextView>(R.id.toolbar_tv).text = getString(R.string.header_history_with_dates, getActualDates())
            requireView().findViewById<TextView>(R.id.toolbar_tv).lines = 2
            requireView().findViewById<TextView>(R.id.toolbar_tv).setPadding(12.dpToPx(),0,12.dpToPx(),0)
        } else
            requireView().findViewById<View>(R.id.my_toolbar)?.findViewById<TextView>(R.id.toolbar_tv)?.text = context?.getString(R.string.my_orders)

    }

    private fun setClicks() {
        // If mainActivity is null, the tap does nothing.
        requireView().findViewById<View>(R.id.my_toolbar)?.findViewById<ImageView>(R.id.back_btn)?.onSafeClickListener {
            mainActivity?.onBackPressed()
        }

        requireView().findViewById<View>(R.id.my_toolbar)?.findViewById<ImageView>(R.id.navigation_btn)?.onSafeClickListener {
            mainActivity?.checkDrawer()
        }


    }

    // Range from the first day of the start month (six months back for prepaid users) to the end of this month
    private fun getActualDates(): String {
        val todayCalendar = Calendar.getInstance()
        // This moves to the last day of the current month, for example day 29 in a leap-year
        // February.
        todayCalendar[Calendar.DATE] = todayCalendar.getActualMaximum(Calendar.DATE)
        val firstDay = Calendar.getInstance()
        // Calendar is lenient by default, so a negative month rolls into the previous year. For
        // example, March (month 2) minus 6 gives -4, which becomes September of last year.
        firstDay[Calendar.MONTH] =
            if (UserSingleton.userLoginData?.isPrepaid == true) firstDay[Calendar.MONTH] - 6
            else firstDay[Calendar.MONTH]
        // This moves the start to the first day of that month, so the range covers whole months.
        firstDay[Calendar.DATE] = firstDay.getActualMinimum(Calendar.DATE)
        return firstDay.time.toDate() + " - " + todayCalendar.time.toDate()
    }

}
