package il.co.dorrivan.dorrivan.activities.main

import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.BaseActivity
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.fragments.mapFragment.MapFragment
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.QuestionChooseWay
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WayDescriptionFragment
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WaySignatureFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.SearchFragmentNew
import il.co.dorrivan.dorrivan.fragments.singleClubFragment.SingleClubFragment
import il.co.dorrivan.dorrivan.utils.NoSuggestionsWebView
import il.co.dorrivan.dorrivan.utils.UserSingleton
import il.co.dorrivan.dorrivan.utils.main

import unnamed.gone
import unnamed.show

class MainActivity : BaseActivity() {

    val app = App.instance
    private var webView: NoSuggestionsWebView? = null
    private var webViewHaveBackOption: Boolean = true
    private var doNavigateToSingForm: Boolean = false


    override fun onBackPressed() {
        // An open web view that allows going back takes the whole back press: it is closed, and
        // the progress bar, keyboard, drawer and fragments are left as they are.
        if (webView != null && webViewHaveBackOption && webView!!.isShown()) {
            closeWebView()
            return
        }

        dismissProgressBar()
        app.hideKeyboard(this)

        // If ACTIVITY or its current fragment is null, no fragment handling happens. Only the
        // button visibility is refreshed.
        val current = ACTIVITY?.currentFragment

        // An open end drawer takes the back press. No fragment is popped, but the button update at
        // the end still runs.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
        } else if (!findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END)) {

            if (current != null) {
                // Tags are matched by substring, so any tag that contains the name counts.
                if (current?.tag?.contains("MainScreen") == true) {
                    // When deepLinkToVoucherBackBtn is set, back from the main screen re-checks
                    // the load card state in the fragment's scope instead of asking to exit.
                    if (UserSingleton.deepLinkToVoucherBackBtn) {
                        current.lifecycleScope.launch {
                            checkLoadCardState()
                        }
                    } else {
                        showExitDialog()
                    }
                } else if (current?.tag?.contains("LoadCardFragment") == true) {
                    current.lifecycleScope.launch {
                        checkLoadCardState()
                    }
                } else if (current?.tag?.contains("MyOrdersFragment") == true) {
                    MainScreenFragment.open()
                } else if (current?.tag?.contains("WayDescriptionFragment") == true && supportFragmentManager.fragments
                        .filterIsInstance<BaseFragment>().distinctBy { it.tag }.size > 2
                ) {
                    popBackStack()
                    // The web view is reopened toward the sign form only if a card was filled once
                    // and the user has not ignored the way choice. Null login data never reopens
                    // it.
                    if (WaySignatureFragment.isFilledCreditCardOnce && UserSingleton.userLoginData?.isIgnoreLongWayChoice == false) {
                        doNavigateToSingForm = true
                        addWebView()
                    }

                    // The flag is reset so the reopen happens at most once per fill.
                    WaySignatureFragment.isFilledCreditCardOnce = false
                    // These branches lock the drawer and return early, so neither button update
                    // below runs.
                    findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    return
                } else if (current?.tag?.contains("WaySignatureFragment") == true && supportFragmentManager.fragments
                        .filterIsInstance<BaseFragment>().distinctBy { it.tag }.size > 2
                ) {
                    popBackStack()
                    if (WaySignatureFragment.isFilledCreditCardOnce && UserSingleton.userLoginData?.isIgnoreLongWayChoice == false) {
                        doNavigateToSingForm = true
                        addWebView()
                    }

                    WaySignatureFragment.isFilledCreditCardOnce = false
                    findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    return
                } else if (current?.tag?.contains("QuestionChooseWay") == true) {
                    popBackStack()
                    if (WaySignatureFragment.isFilledCreditCardOnce && UserSingleton.userLoginData?.isIgnoreLongWayChoice == false) {
                        doNavigateToSingForm = true
                        addWebView()
                    }

                    WaySignatureFragment.isFilledCreditCardOnce = false
                    findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    return
                } else if (current?.tag?.contains("SearchFragmentNew") == true && (supportFragmentManager.findFragmentByTag(current.tag) as? SearchFragmentNew)?.wayType != null) {
                    popBackStack()
                    if (WaySignatureFragment.isFilledCreditCardOnce && UserSingleton.userLoginData?.isIgnoreLongWayChoice == false) {
                        doNavigateToSingForm = true
                        addWebView()
                    }

                    WaySignatureFragment.isFilledCreditCardOnce = false
                    findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    return
                } else if (current?.tag?.contains("MapFragment") == true && (supportFragmentManager.findFragmentByTag(current.tag) as? MapFragment)?.wayType != null) {
                    popBackStack()
                    if (WaySignatureFragment.isFilledCreditCardOnce && UserSingleton.userLoginData?.isIgnoreLongWayChoice == false) {
                        doNavigateToSingForm = true
                        addWebView()
                    }

                    WaySignatureFragment.isFilledCreditCardOnce = false
                    findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    return
                } else if (current?.tag?.contains("SingleClubFragment") == true && (supportFragmentManager.findFragmentByTag(current.tag) as? SingleClubFragment)?.isReadWriteMode == false) {
                    popBackStack()
                    if (WaySignatureFragment.isFilledCreditCardOnce && UserSingleton.userLoginData?.isIgnoreLongWayChoice == false) {
                        doNavigateToSingForm = true
                        addWebView()
                    }

                    WaySignatureFragment.isFilledCreditCardOnce = false
                    findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    return
                } else if (current?.tag?.contains("WaySignatureFragment") == true && supportFragmentManager.fragments
                        .filterIsInstance<BaseFragment>().distinctBy { it.tag }.size < 3
                ) {
                    // Nothing is done while a web view already exists. If no card was filled this
                    // time but the user has a saved card, the press is swallowed.
                    if (webView == null) {
                        if (!WaySignatureFragment.isFilledCreditCardOnce && UserSingleton.userLoginData?.hasCreditCard == true) {
                            return
                        }

                        doNavigateToSingForm = true
                        addWebView(false)
                        (current as? BaseFragment)?.setToolbar(
                            false,
                            false,
                            current.view?.findViewById<View>(R.id.my_toolbar)!!
                        )
                    }
                    return
                } else if ((supportFragmentManager.fragments.findLast { it is BaseFragment } as? BaseFragment)?.withBack == false) {
                    return
                } else if (current?.tag?.contains("WayDescriptionFragment") == true && !WayDescriptionFragment.withGlobalBack) {
                    return
                } else {
                    popBackStack()

                    // An ordinary pop unlocks the drawer that the flow branches lock.
                    findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                }
            }

            main {
                when (currentFragment) {
                    is WayDescriptionFragment, is QuestionChooseWay, is WaySignatureFragment, is SingleClubFragment -> whatsappFab?.gone()
                    is SearchFragmentNew, is MapFragment -> {
                        // The SingleClubFragment cast is always null here. Only a MapFragment not
                        // in read-write mode shows the button, and SearchFragmentNew always hides
                        // it.
                        whatsappFab?.visibility = if ((currentFragment as? SingleClubFragment)?.isReadWriteMode == false || (currentFragment as? MapFragment)?.isReadWriteMode == false) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }
                    else -> whatsappFab?.show()
                }
            }
        }

        // This runs on every path that reaches the end, including the drawer-close path.
        when (currentFragment) {
            is WayDescriptionFragment, is QuestionChooseWay, is WaySignatureFragment, is SingleClubFragment -> whatsappFab?.gone()
            is SearchFragmentNew, is MapFragment -> {
                whatsappFab?.visibility = if ((currentFragment as? SingleClubFragment)?.isReadWriteMode == false || (currentFragment as? MapFragment)?.isReadWriteMode == false) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            else -> whatsappFab?.show()
        }
    }

}
