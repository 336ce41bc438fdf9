/*
 * Shows the user's prepaid products in two tabs: index 0 lists inactive products and index 1 lists
 * active ones. Each time a tab is shown, a base list is built from the login data in
 * UserSingleton. Repository.getAllProductsList is then called, and its callbacks add the matching
 * product data from UserSingleton, sort the result and hand it to the RecyclerView adapter. A
 * progress bar is shown before each request and dismissed in both callbacks. onViewCreated must
 * run initViews before setClicks, because setClicks uses the button that initViews assigns.
 */
package il.co.dorrivan.dorrivan.fragments.prepaidCard

import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.loadCard.LoadCardFragment
import il.co.dorrivan.dorrivan.models.PrepaidCardList
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton

import unnamed.onSafeClickListener
import unnamed.toDate
import unnamed.toDateAndTime

class PrepaidCardFragment : BaseFragment() {

    /**
     * Assigned in initViews; the tab listener and setTabColors read it afterwards, so using it
     * before initViews runs throws.
     */
    private lateinit var tabBarPrepaid: TabLayout
    private lateinit var btnLoadCardOrVoucher: Button

    override fun getLayout() = R.layout.fragment_prepaid_card

    /**
     * Looks the RecyclerView up on every call, so it returns null once the fragment's view is
     * gone, and late repository callbacks then skip the recycler.
     */
    private fun getRecycler() = view?.findViewById<RecyclerView>(R.id.rv_prepaidCardList)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        setClicks(view)
    }

    private fun initViews(view: View) {
        view.findViewById<TextView>(R.id.toolbar_tv)?.text = getString(R.string.details_of_products)
        btnLoadCardOrVoucher = view.findViewById(R.id.btnLoadCardOrVoucher)
        tabBarPrepaid = view.findViewById(R.id.tab_bar_prepaid)
        configureTabBarPrepaid()
    }

    private fun configureTabBarPrepaid() {
        // Relies on the fragment's view already being set, which holds here because this runs from
        // onViewCreated; otherwise the !! throws.
        val firstTab = view!!.findViewById<TabLayout>(R.id.tab_bar_prepaid).newTab()
        val secondTab = view!!.findViewById<TabLayout>(R.id.tab_bar_prepaid).newTab()

        // Set custom views for tabs
        val firstTabView = createCustomTabView(getString(R.string.inactive_products), false)
        // Only this tab is built in the accent colour, matching the tab that is selected below.
        val secondTabView = createCustomTabView(getString(R.string.active_products), true)

        firstTab.customView = firstTabView
        secondTab.customView = secondTabView

        tabBarPrepaid.addTab(firstTab)
        tabBarPrepaid.addTab(secondTab)

        tabBarPrepaid.tabGravity = TabLayout.GRAVITY_FILL

        // select the active products tab by default
        tabBarPrepaid.getTabAt(1)?.select()
        showActiveProducts()


        tabBarPrepaid.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Position 1 is the second tab added, the active-products tab.
                if (tab.position == 1) {
                    showActiveProducts()
                } else {
                    showInactiveProducts()
                }
                setTabColors(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // setTabColors colours by the position of the tab passed in, so this gives the
                // accent colour to that position and black to every other tab.
                setTabColors(tab) // Set color for unselected tab as well
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
    }

    private fun createCustomTabView(title: String, isActive: Boolean): TextView {
        return TextView(context).apply {
            text = title
            textSize = 20f
            // Loads the font from the app's assets each time a tab view is created.
            typeface = Typeface.createFromAsset(this@PrepaidCardFragment.context?.assets, "fonts/almoni_light.otf")
            setTextColor(
                if (isActive) ContextCompat.getColor(requireContext(), R.color.colorAccent)
                else ContextCompat.getColor(requireContext(), R.color.black)
            )
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            gravity = Gravity.CENTER
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    private fun setTabColors(tab: TabLayout.Tab) {
        // For example, with position 1 selected, tab 0 turns black and tab 1 turns accent.
        for (i in 0 until tabBarPrepaid.tabCount) {
            val tabLabel = tabBarPrepaid.getTabAt(i)?.customView as? TextView
            tabLabel?.setTextColor(
                if (i == tab.position) ContextCompat.getColor(
                    requireContext(),
                    R.color.colorAccent
                )
                else ContextCompat.getColor(requireContext(), R.color.black)
            )
        }
    }


    private fun showActiveProducts() {
        getMainActivity()?.showProgressBar()
        // A missing login session yields an empty list, not null. A fresh list is built on each
        // call, so switching tabs never duplicates entries.
        val userActiveCardList: MutableList<PrepaidCardList> =
            UserSingleton.userLoginData?.getValidPrepaidCards()?.toMutableList() ?: mutableListOf()

        // Retainer users get one extra active entry built from their login data, with productType
        // "2", an empty amount and the voucher end date as expiry.
        if (UserSingleton.userLoginData?.isRetainer == true) {
            val loginData = UserSingleton.userLoginData
            val date = loginData?.voucherEndDate?.toDate()
            val barcode = loginData?.cardNumber
            userActiveCardList.add(
                PrepaidCardList(
                    barcode = barcode,
                    productType = "2",
                    amount = "",
                    expiredDate = date,
                    isActive = true
                )
            )
        }
        // The list is handed over still mutable, because the success callback appends repository
        // products to it.
        loadAndShowCardList(userActiveCardList, true)
    }

    private fun showInactiveProducts() {
        getMainActivity()?.showProgressBar()
        val userInactiveCardList: MutableList<PrepaidCardList> =
            UserSingleton.userLoginData?.getValidPrepaidCards(false)?.toMutableList()
                ?: mutableListOf()
        loadAndShowCardList(userInactiveCardList, false)
    }

    private fun loadAndShowCardList(
        userCardList: MutableList<PrepaidCardList>,
        isActive: Boolean
    ) {
        Repository.getAllProductsList(
            isActive,
            null,
            { messageErrorCode, _ ->
                getMainActivity()?.dismissProgressBar()
                // Only error code "0" updates the list. Any other code just dismisses the progress
                // bar and leaves the recycler as it was.
                if (messageErrorCode == "0") {
                    // The active tab reads UserSingleton.userProductListData and the inactive tab
                    // reads usedUserProductListData. These are read from UserSingleton after the
                    // call returns, not passed to the callback.
                    val userProductListData = if (isActive)
                        UserSingleton.userProductListData
                    else
                        UserSingleton.usedUserProductListData
                    userProductListData?.forEach {
                        // The end date is parsed as a date-time first and then reduced to a date,
                        // and it stays null if the product has none.
                        val endDate = it.endDate?.toDateAndTime()?.toDate()
                        userCardList.add(
                            PrepaidCardList(
                                barcode = it.voucherCardNumber,
                                amount = it.planAmount.toString(),
                                productType = it.type.toString(),
                                expiredDate = endDate,
                                isVoucher = it.isVoucher,
                                isSubscription = it.isSubscription,
                                productName = it.planName,
                                isActive = isActive
                            )
                        )
                    }
                    val manager = LinearLayoutManager(context)
                    manager.orientation = LinearLayoutManager.VERTICAL
                    getRecycler()?.layoutManager = manager
                    getRecycler()?.adapter =
                        AdapterPrepaidCardList(
                            activity,
                            userCardList.sortedByDescending { it.expiredDate })
                }
            },
            {
                // On failure the list still shows the cards from the login data (and any retainer
                // entry), without repository products.
                getMainActivity()?.dismissProgressBar()
                Log.e("PrepaidCardFrag", "ERROR: call getAllProductsList in PrepaidCardFragment thrown error")
                val manager = LinearLayoutManager(context)
                manager.orientation = LinearLayoutManager.VERTICAL
                getRecycler()?.layoutManager = manager
                getRecycler()?.adapter =
                    AdapterPrepaidCardList(
                        activity,
                        userCardList.sortedByDescending { it.expiredDate })
            })
    }

    private fun setClicks(view: View) {
        view.findViewById<View>(R.id.my_toolbar)?.findViewById<ImageView>(R.id.back_btn)
            ?.onSafeClickListener {
                getMainActivity()?.onBackPressed()
            }
        view.findViewById<View>(R.id.my_toolbar)?.findViewById<ImageView>(
            R.id.navigation_btn
        )?.onSafeClickListener {
            getMainActivity()?.checkDrawer()
        }
        // Opens the card or voucher loading screen through the shared ACTIVITY reference; nothing
        // opens if it is null.
        btnLoadCardOrVoucher.onSafeClickListener {
            ACTIVITY?.open(LoadCardFragment())
        }
    }

}
