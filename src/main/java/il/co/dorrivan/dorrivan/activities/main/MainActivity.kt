package il.co.dorrivan.dorrivan.activities.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.model.LatLng
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.BaseActivity
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.SharedViewModel
import il.co.dorrivan.dorrivan.activities.splash.Splash
import il.co.dorrivan.dorrivan.dialogs.CustomProgressDialog
import il.co.dorrivan.dorrivan.dialogs.PickDateDialog
import il.co.dorrivan.dorrivan.fragments.listFragment.ListFragment
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.models.Category
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.utils.NoSuggestionsWebView
import il.co.dorrivan.dorrivan.utils.PermissionActivity
import il.co.dorrivan.dorrivan.utils.UserSingleton
import unnamed.ExtensionsUtils

class MainActivity : BaseActivity() {

    private var numOfReadMessages = 0
    var showMapType = 0
    var webView: NoSuggestionsWebView? = null
    var doNavigateToLoadCardFragment = false
    var doNavigateToSingForm = false
    var progressDialog: CustomProgressDialog? = null
    val app = App.getInstance()
    lateinit var sharedViewModel: SharedViewModel
    private var isMainScreenFragmentFullyLoaded = false

    /**
     * @property allCategories list of all categories available
     * @property allSubCategories list of all subCategories available
     * @property selectedClubToShow to store club selected from fragment
     */
    var favoriteClubs: List<Club> = mutableListOf()
    var allCategories: List<Category> = mutableListOf()
    var allSubCategories: List<Category.SubCategoryList> = mutableListOf()
    var selectedClubToShow: List<Club> = mutableListOf()
    var clubIdOrCategoryId: String = ""
    var locationManager: LocationManager? = null
    var returnFromWeb = false
    private var webViewHaveBackOption = true

    /**
     * The default bodies only evaluate the class name and discard it, so they do nothing until a
     * caller replaces them.
     */
    var onProviderEnabled: () -> Unit = {
        MainActivity::class.simpleName
    }
    var onProviderDisabled: () -> Unit = {
        MainActivity::class.simpleName
    }

    var pickDateDialog: PickDateDialog? = null
    var fragHistory: MutableList<String> = mutableListOf()

    val whatsappFab: ImageView
        get() = findViewById(2131296810)

    fun isUserDemo(): Boolean {
        // True only for two fixed phone/member-id pairs. Because && binds tighter than ||, phone
        // and member id must match within the same pair.
        return UserSingleton.userPhone == "0512345678" && UserSingleton.userMemberId == "202429" || UserSingleton.userPhone == "0500000000" && UserSingleton.userMemberId.equals("208383")
    }

    // created on first access when not set
    var mainActivityViewModel: MainActivityViewModel? = null
        get() {
            // Scoped to this activity through ViewModelProvider, so the same instance survives
            // configuration changes. After the first read this getter never returns null.
            if (field == null) {
                field = ViewModelProvider(this).get(MainActivityViewModel::class.java)
            }
            return field
        }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Page type 1 loads messages before navigating, 2 goes straight to the main screen, and
        // any other value leaves the current screen unchanged.
        when (UserSingleton.pageType) {
            1 -> {
                mainActivityViewModel?.getMessages { messagesList, err, msg ->
                    if (messagesList?.toList() != null) {
                        mainActivityViewModel?.getMessagesesSuccesed?.value = err.toInt()
                    }
                    // If a ListFragment is already in the back stack, the main screen is opened
                    // instead, so a second message list is not stacked on top.
                    if (backstack.toList().map { it.name }.contains("ListFragment")) {
                        MainScreenFragment.open()
                    } else {
                        ListFragment.open(getString(R.string.messages))
                    }
                }
            }
            2 -> {
                MainScreenFragment.open()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(":::@MainActivity called", "")
        super.onCreate(savedInstanceState)
        // Must be assigned before the observers are set up and before locationListener can fire,
        // because reading a lateinit property early throws.
        sharedViewModel = ViewModelProvider(this).get(SharedViewModel::class.java)
        observeMainActivityViewModelData()
        setSharedViewModelObservers()
        /**
         * If the user's phone or record id is missing in the current session,
         * navigate back to the splash activity
         */
        if (UserSingleton.userPhone == "" || UserSingleton.recordId == "") {
            startActivity(Intent(this, Splash::class.java))
            finish()
        }
        val context = this
        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        app.hideKeyboard(context)
        ExtensionsUtils.hideKeyboard(context)
        setContentView(R.layout.activity_main)

        progressDialog = CustomProgressDialog(context)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (!PermissionActivity.hasPermission(context, listOf(Manifest.permission.ACCESS_FINE_LOCATION))) {
            // Above P, the permission callback also runs checkIsNeedToChooseWay. In every branch
            // initUI runs at once, without waiting for the permission result.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                PermissionActivity.startPermissionsForResult(
                    context,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                ) {
                    locationListener()
                    checkIsNeedToChooseWay()
                }
                initUI()
            } else {
                PermissionActivity.startPermissionsForResult(
                    context,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                ) {
                    locationListener()
                }
                initUI()
            }
        } else {
            initUI()
        }

        // These strings contain HTML markup and are shown as styled text.
        findViewById<TextView>(R.id.terms).text = Html.fromHtml(getString(R.string.terms))
        findViewById<TextView>(R.id.conditions).text =
            Html.fromHtml(getString(R.string.conditions))
    }

    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            mainActivityViewModel?.latLong?.value = LatLng(location.latitude, location.longitude)
            sharedViewModel.lastKnownLocation.value =
                LatLng(location.latitude, location.longitude)
            // Distances are recomputed only on API levels above Q. Below that, only the two
            // location values are updated.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && mainActivityViewModel != null) {
                mainActivityViewModel?.addDistanceToClubData()
                mainActivityViewModel?.addDistanceToCityData()
            }
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            Log.i(":::locationListener", " -onStatusChanged : $provider $status $extras")
        }

        override fun onProviderEnabled(provider: String) {
            Log.i(":::locationListener", " -onProviderEnabled : $provider")
            mainActivityViewModel?.obtainLocalization(
                this@MainActivity,
                {
                    // share the obtained location and refresh the distances
                    mainActivityViewModel?.latLong?.value?.let {
                        sharedViewModel.lastKnownLocation.value = it
                    }
                    // LatLng(0.0, 0.0) is treated as "no position yet". Updates are removed and
                    // distances refreshed only once a real position arrives, so the listener stops
                    // after the first valid fix.
                    if (mainActivityViewModel?.latLong?.value != LatLng(0.0, 0.0)) {
                        if (PermissionActivity.hasPermission(
                                this@MainActivity,
                                listOf(Manifest.permission.ACCESS_FINE_LOCATION)
                            )
                        )
                            // removeUpdates is called only while fine-location permission is held.
                            locationManager?.removeUpdates(locationListener)
                        // On API levels above P, distances are recomputed once the obtained
                        // position is shared.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            mainActivityViewModel?.addDistanceToClubData()
                            mainActivityViewModel?.addDistanceToCityData()
                        }
                    }
                },
                {}
            )
        }

        override fun onProviderDisabled(provider: String) {
            Log.i(":::locationListener", " -provider disabled : $provider")
            // Acts only when isProviderEnabled() returns false. It sets fixed default coordinates
            // so club and city distances can still be computed, then runs the activity's
            // onProviderDisabled hook.
            if (isProviderEnabled() == false) {
                // fall back to a default location
                mainActivityViewModel?.latLong?.value =
                    LatLng(32.0853, 34.781769)
                mainActivityViewModel?.addDistanceToClubData()
                mainActivityViewModel?.addDistanceToCityData()
                this@MainActivity.onProviderDisabled.invoke()
            }
        }
    }

    private val drawerListener = object : DrawerLayout.DrawerListener {
        override fun onDrawerStateChanged(newState: Int) {
            // Any drawer movement takes focus and hides the keyboard, so an open input does not
            // keep the keyboard over the drawer.
            findViewById<DrawerLayout>(R.id.drawer_layout).requestFocus()
            app.hideKeyboard(this@MainActivity)
        }

        override fun onDrawerOpened(drawerView: View) {
            // Only MainScreenFragment is told the drawer opened; other fragments in the container
            // are ignored.
            supportFragmentManager.findFragmentById(R.id.fragment_container).let {
                if (it is MainScreenFragment) {
                    it.onDrawerStateChanged()
                }
            }
        }

        override fun onDrawerClosed(drawerView: View) {

        }

        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        }
    }

}
