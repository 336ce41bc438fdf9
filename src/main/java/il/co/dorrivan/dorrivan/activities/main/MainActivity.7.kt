package il.co.dorrivan.dorrivan.activities.main

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.BaseActivity
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog.TwoButtonDialogType
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.listFragment.ListFragment
import il.co.dorrivan.dorrivan.fragments.orderScreenFragment.OrderScreenFragment
import il.co.dorrivan.dorrivan.fragments.prepaidCard.PrepaidCardFragment
import il.co.dorrivan.dorrivan.utils.main

import unnamed.delay
import unnamed.onSafeClickListener

class MainActivity : BaseActivity() {

    //INSTANCES
    val app = App.instance

    // Handle drawer menu navigation
    private fun onDrawerItemClicked() {

        // GO TO CHOOSE SCREEN
        findViewById<TextView>(R.id.menu_switch_way).onSafeClickListener {
            TwoButtonDialog(
                this@MainActivity, TwoButtonDialogType.GOING_TO_CHOOSE_WAY,
                cancelListener = {

                },
                confirmListener = {


                }
            ).show()
        }

        //CLOSE DRAWER
        findViewById<ImageView>(R.id.closeDrawer_iv).onSafeClickListener {
            // The keyboard is hidden before the drawer slides closed at the END edge.
            app.hideKeyboard(this@MainActivity)
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
            sharedViewModel.setIsEnterClubDialogOpened(false)
        }

        // NEW HOME
        findViewById<RelativeLayout>(R.id.main_screen).onSafeClickListener {
            onClickMainScreen()
        }

        //CREDIT CARD MANAGEMENT
        findViewById<RelativeLayout>(R.id.creditCard).onSafeClickListener {
            onClickCreditCard()
        }


        //LOGOUT
        findViewById<RelativeLayout>(R.id.demo_user_logout).onSafeClickListener {
            moveToRegistration()
        }

        //LOAD CARD
        findViewById<RelativeLayout>(R.id.load_card).onSafeClickListener {
                // Any open web view is closed first so the new screen is not left underneath it.
                if (webView != null) {
                    closeWebView()
                }
                loadCardClick()
        }

        //OPEN MESSAGES SCREEN
        // shared by the messages and club list items so only one list opens at a time
        var listDoubleOpenPrevent = false
        findViewById<RelativeLayout>(R.id.messages_layout).onSafeClickListener {
            if (webView != null) {
                closeWebView()
            }

            // The flag is shared with the club list item. While it is set, a second tap on either
            // item only closes the drawer instead of opening another list.
            if (!listDoubleOpenPrevent) {
                // Only the topmost BaseFragment is checked. If it is not a ListFragment, the type
                // is null, which never equals the messages title, so the list opens.
                val lastSecondFragment = supportFragmentManager.fragments
                    .filterIsInstance<BaseFragment>()
                    .lastOrNull() as? ListFragment
                val currentListType = lastSecondFragment?.getTypeOfFragment()

                if (currentListType != getString(
                        R.string.messages
                    )
                ) {
                    // Set before opening and cleared inside the main block, so the guard lasts
                    // only until that block runs, not for the life of the screen.
                    listDoubleOpenPrevent = true
                    // implement double click prevention
                    main {
                        listDoubleOpenPrevent = false
                    }

                    // check internet
                    if (app.isNetworkAvailable(
                            this@MainActivity,
                            {
                                // Same open as below, handed to the network check as its callback;
                                // the direct open only runs when the check returns true.
                                ListFragment.open(getString(R.string.messages))
                            }
                        )
                    ) {
                        // The club-dialog flag and the drawer close are reached only when the
                        // network check returns true; otherwise the drawer stays open.
                        sharedViewModel.setIsEnterClubDialogOpened(false)
                        ListFragment.open(getString(R.string.messages))

                        // The drawer closes 100 ms after the open call rather than together with
                        // it.
                        delay(100L) {
                            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
                        }
                    }
                } else {
                    // The list of this type is already on top, so nothing opens; only the drawer
                    // closes.
                    delay(100L) {
                        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
                    }
                }
            } else {
                delay(100L) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
                }
            }
        }

        //OPEN CLUB LIST SCREEN
        findViewById<RelativeLayout>(R.id.total_clubs_list).onSafeClickListener {
            if (webView != null) {
                closeWebView()
            }

            // Unlike messages, the club list opens without a network check.
            if (!listDoubleOpenPrevent) {
                val second_last_fragment = supportFragmentManager.fragments
                    .filterIsInstance<BaseFragment>()
                    .lastOrNull() as? ListFragment
                val listType = second_last_fragment?.getTypeOfFragment()

                if (listType != getString(R.string.total_clubs_list)
                ) {
                    // Shares the guard with the messages item so the two lists cannot be opened in
                    // the same burst of taps.
                    listDoubleOpenPrevent = true
                    main {
                        listDoubleOpenPrevent = false
                    }
                    sharedViewModel.setIsEnterClubDialogOpened(false)
                    ListFragment.open(getString(R.string.total_clubs_list))

                    delay(100L) {
                        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
                    }

                } else {
                    delay(100L) {
                        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
                    }
                }
            } else {
                delay(100L) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
                }
            }

        }


        // OPEN ORDERS SCREEN
        findViewById<RelativeLayout>(R.id.my_orders).onSafeClickListener {
            if (webView != null) {
                closeWebView()
            }

            val second_last_fragment = supportFragmentManager.fragments
                .filterIsInstance<BaseFragment>()
                .lastOrNull()

            // Tapping while orders are already on top only closes the drawer, so no duplicate
            // fragment is pushed.
            if (second_last_fragment is OrderScreenFragment) {
                delay(100L) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
                }
            } else {
                // check internet
                if (app.isNetworkAvailable(
                        this@MainActivity,
                        {
                            open(OrderScreenFragment())
                        }
                    )
                ) {
                    open(OrderScreenFragment())
                }

                // Runs whether or not the network check passed, so the drawer always closes here.
                delay(100L) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
                }
            }

        }

        //OPEN PREPAID SCREEN
        findViewById<RelativeLayout>(R.id.subscirption_date_time).onSafeClickListener {
            if (webView != null) {
                closeWebView()
            }

            val second_last_fragment = supportFragmentManager.fragments
                .filterIsInstance<BaseFragment>()
                .lastOrNull()

            // Tapping while the prepaid screen is already on top only closes the drawer and opens
            // no second copy.
            if (second_last_fragment is PrepaidCardFragment) {
                delay(100L) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
                }
            } else {
                // check internet
                if (app.isNetworkAvailable(
                        this@MainActivity,
                        {
                            open(PrepaidCardFragment())
                        }
                    )
                ) {
                    open(PrepaidCardFragment())
                }
                delay(100L) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
                }
            }

        }

        //LOGOUT
        findViewById<RelativeLayout>(R.id.logout).onSafeClickListener {
            if (webView != null) {
                closeWebView()
            }

            TwoButtonDialog(
                this@MainActivity, TwoButtonDialogType.LOGOUT,
                confirmListener = {


                }
            ).show()

        }

        // HANDLE TERMS CLICK
        findViewById<TextView>(R.id.terms).onSafeClickListener {
            val browserIntent =
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://vendor.example/Pages/Policy/")
                )
            startActivity(browserIntent)

        }


        // OPEN CONDITIONS PAGE
        findViewById<TextView>(R.id.conditions).onSafeClickListener {

            val browserIntent =
                Intent(Intent.ACTION_VIEW)
            // The PDF MIME type limits the chooser to apps that handle PDFs, not just any browser.
            browserIntent.setDataAndType(
                Uri.parse("https://vendor.example/Documents/PrivacyPolicy.pdf"),
                "application/pdf"
            )
            startActivity(browserIntent)

        }


        //OPEN FACEBOOK PAGE
        findViewById<ImageView>(R.id.facebook_icon).onSafeClickListener {
            // check internet
            if (app.isNetworkAvailable(this@MainActivity, {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dorrivan_facebook_link)))
                    )
                })
            ) {
                // Set before leaving the app, together with the progress bar, so the return from
                // the external app can be told apart.
                returnFromWeb = true
                showProgressBar()
                sharedViewModel.setIsEnterClubDialogOpened(false)
                // prefer the Facebook app, fall back to the browser
                try {
                    // Any Throwable from building or starting the Facebook intent falls back to
                    // the plain link in a browser.
                    startActivity(newFacebookIntent(packageManager, getString(R.string.dorrivan_facebook_link)))
                } catch (e: Throwable) {
                    Log.e(":::tryCatch", "Failed to login to facebook. " + e.message, e)
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dorrivan_facebook_link)))
                    )
                }
            }
        }

        //OPEN WHATSAPP & SEND MESSAGE
        findViewById<ImageView>(R.id.menuWhatsapp)?.onSafeClickListener {

        }

        // OPEN INSTAGRAM
        findViewById<ImageView>(R.id.instagram_icon).onSafeClickListener {
            // check internet
            if (app.isNetworkAvailable(this@MainActivity, {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dorrivan_instagram_link)))
                    )
                })
            ) {
                returnFromWeb = true
                sharedViewModel.setIsEnterClubDialogOpened(false)
                // prefer the Instagram app, fall back to the browser
                try {
                    // The progress bar is shown inside the try, so it is shown on both the app and
                    // browser paths.
                    showProgressBar()
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dorrivan_instagram_link)))
                    // Restricting the intent to the Instagram package makes startActivity throw
                    // when that app is missing, which sends the flow to the browser fallback
                    // below.
                    intent.setPackage("com.instagram.android")
                    startActivity(intent)
                } catch (e: Throwable) {
                    Log.e(":::tryCatch", "Failed to login to facebook. " + e.message, e)
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dorrivan_instagram_link)))
                    )
                }
            }
        }

    }


}
