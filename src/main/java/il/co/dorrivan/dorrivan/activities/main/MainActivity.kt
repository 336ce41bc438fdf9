/*
 * Runs the signed-in user's main screen. It swaps fragments in one container, drives the end-side
 * drawer, tracks device location, and walks a chosen club through balance, distance and order
 * checks before entry. View model LiveData and Repository callbacks feed observers registered in
 * onCreate, and those observers turn results into dialogs and fragment navigation, while
 * UserSingleton flags steer most branches. One card-details web view is built by addWebView,
 * reports through the JavaScript bridge to onWebAppInterfaceSuccess or onWebAppInterfaceFailed,
 * and is removed by closeWebView. The doNavigateToLoadCardFragment and doNavigateToSingForm flags,
 * set before the page opens, decide where a successful page sends the user.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.BaseActivity
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.SharedViewModel
import il.co.dorrivan.dorrivan.activities.health.HealthActivity
import il.co.dorrivan.dorrivan.activities.registration.RegistrationActivity
import il.co.dorrivan.dorrivan.activities.splash.Splash
import il.co.dorrivan.dorrivan.dialogs.CustomProgressDialog
import il.co.dorrivan.dorrivan.dialogs.EnteredClubDialog
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.dialogs.OrderStudioDialog
import il.co.dorrivan.dorrivan.dialogs.PickDateDialog
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog.TwoButtonDialogType
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog.TwoButtonDialogType.NEED_LOCATION_PERMISSION
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.CardsBottomSheetFragment
import il.co.dorrivan.dorrivan.fragments.classesFragment.ClassesFragment
import il.co.dorrivan.dorrivan.fragments.listFragment.ListFragment
import il.co.dorrivan.dorrivan.fragments.loadCard.LoadCardFragment
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.fragments.mapFragment.MapFragment
import il.co.dorrivan.dorrivan.fragments.orderScreenFragment.OrderScreenFragment
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.QuestionChooseWay
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WayDescriptionFragment
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WaySignatureFragment
import il.co.dorrivan.dorrivan.fragments.prepaidCard.PrepaidCardFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.SearchFragmentNew
import il.co.dorrivan.dorrivan.fragments.singleClubFragment.SingleClubFragment
import il.co.dorrivan.dorrivan.models.Card
import il.co.dorrivan.dorrivan.models.CardType
import il.co.dorrivan.dorrivan.models.Category
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileOrderData
import il.co.dorrivan.dorrivan.models.WayType
import il.co.dorrivan.dorrivan.utils.CUSTOM_LATITUDE
import il.co.dorrivan.dorrivan.utils.CUSTOM_LONGITUDE
import il.co.dorrivan.dorrivan.utils.CrashliticsAnswers
import il.co.dorrivan.dorrivan.utils.NoSuggestionsWebView
import il.co.dorrivan.dorrivan.utils.PermissionActivity
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import il.co.dorrivan.dorrivan.utils.background
import il.co.dorrivan.dorrivan.utils.delay
import il.co.dorrivan.dorrivan.utils.main
import il.co.dorrivan.dorrivan.utils.observeOnce
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity
import org.json.JSONException
import org.json.JSONObject
import unnamed.delay
import unnamed.fromDateAndHourStringToTimeStamp
import unnamed.gone
import unnamed.hideKeyboard
import unnamed.onSafeClickListener
import unnamed.show
import unnamed.toDate
import unnamed.toDateAndTime
import unnamed.toDateFromFormattedString

class MainActivity : BaseActivity() {

    /**
     * Count of messages marked read. The messagesList observer resets it and recounts it on each
     * emission, and setMessageCount adds one per call. The unread badge shows the list size minus
     * this count.
     */
    private var numOfReadMessages = 0
    var showMapType = 0
    /**
     * Non-null only while the card web page is attached. addWebView builds a page only when this
     * is null, closeWebView clears it, and the first thing onBackPressed does is close it when it
     * is shown.
     */
    var webView: NoSuggestionsWebView? = null
    /**
     * When true at bridge success, and doNavigateToSingForm is false, the web view closes and
     * LoadCardFragment opens. loadCardClick, onClickCreditCard and the low-balance dialog in
     * checkBalance set it; the success path clears it after navigating.
     */
    var doNavigateToLoadCardFragment = false
    /**
     * Set when the card page is reopened from the way-choice back flow. While it is true, bridge
     * success skips the LoadCardFragment redirect. The QuestionChooseWay and WaySignatureFragment
     * success paths clear it, and onClickCreditCard resets it before opening the page.
     */
    var doNavigateToSingForm = false
    /**
     * Created in onCreate once the layout is set. showProgressBar and dismissProgressBar check
     * isShowing and swallow exceptions, so before onCreate both calls do nothing.
     */
    var progressDialog: CustomProgressDialog? = null
    val app = App.instance
    lateinit var sharedViewModel: SharedViewModel
    /**
     * Becomes true on the first onResume. onMainScreenFragmentLoaded acts on a voucher deep link
     * only after that.
     */
    private var isMainScreenFragmentFullyLoaded = false

    /**
     * @property allCategories list of all categories available
     * @property allSubCategories list of all subCategories available
     * @property selectedClubToShow to store club selected from fragment
     */
    var favoriteClubs: MutableList<Club> = mutableListOf()
    var allCategories: List<Category> = mutableListOf()
    var allSubCategories: MutableList<Category.SubCategoryList> = mutableListOf()
    var selectedClubToShow: MutableList<Club> = mutableListOf()
    var clubIdOrCategoryId: String = ""
    // Java-style setters and a property form, for the fragments that call them that way
    @JvmName("showMapTypeOf") fun setShowMapType(value: Int) { showMapType = value }
    @JvmName("clubIdOrCategoryIdOf") fun setClubIdOrCategoryId(value: String) { clubIdOrCategoryId = value }
    @JvmName("doNavigateToSingFormOf") fun setDoNavigateToSingForm(value: Boolean) { doNavigateToSingForm = value }
    /**
     * Recomputed on every read: fine-location permission is granted, and both the GPS and network
     * providers are enabled.
     */
    val isLocationAvailable get() = getIsLocationAvailable()
    /**
     * Assigned in onCreate. While it is null, isProviderEnabled returns false and locationListener
     * registers nothing.
     */
    var locationManager: LocationManager? = null
    /**
     * Set when Facebook or Instagram is launched. The next onResume dismisses the progress bar
     * shown before leaving and clears the flag.
     */
    var returnFromWeb = false
    /**
     * addWebView(false) sets this to false, and onBackPressed then leaves the web view open. Only
     * onWebAppInterfaceSuccess sets it back to true.
     */
    private var webViewHaveBackOption = true

    /**
     * Replaced on every locationListener(...) call, including the no-argument call in onResume,
     * which puts back a no-op default.
     */
    var onProviderEnabled: () -> Unit = {
        MainActivity::class.simpleName
    }
    /**
     * Replaced like onProviderEnabled. The listener's onProviderDisabled invokes it only when
     * isProviderEnabled() is false.
     */
    var onProviderDisabled: () -> Unit = {
        MainActivity::class.simpleName
    }

    /**
     * Kept so that showDatePickerDialog can dismiss the previous picker before it shows a new one,
     * which keeps at most one picker on screen.
     */
    var pickDateDialog: PickDateDialog? = null
    /**
     * Distinct page names in first-seen order. addFragmentToList appends only unseen names, so
     * each page is reported to CrashliticsAnswers once per activity instance.
     */
    var fragHistory: MutableList<String> = mutableListOf()

    val whatsappFab: ImageView
        get() = findViewById(R.id.whatsappFab)

    /**
     * Matches two fixed phone and member-id pairs. && binds tighter than ||, so each pair is
     * tested as a unit. Demo users skip the way-choice check and do not see the credit card or
     * switch-way drawer items.
     */
    fun isUserDemo(): Boolean {
        return UserSingleton.userPhone == "0512345678" && UserSingleton.userMemberId == "202429" || UserSingleton.userPhone == "0500000000" && UserSingleton.userMemberId.equals("208383")
    }

    // created on first access when not set
    var mainActivityViewModel: MainActivityViewModel? = null
        get() {
            if (field == null) {
                // ViewModelProvider scoped to this activity returns the same instance for the same
                // owner, so the cached field and a fresh lookup agree. Because this getter creates
                // the model on first read, the ?. calls elsewhere still reach it.
                field = ViewModelProvider(this).get(MainActivityViewModel::class.java)
            }
            return field
        }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // pageType 1 refetches messages. When a list comes back, the error code is stored, and the
        // observer enables the messages item only when that code is 0. It then opens the messages
        // list, or the main screen when a ListFragment is already in the back stack. pageType 2
        // opens the main screen, and any other value does nothing.
        when (UserSingleton.pageType) {
            1 -> {
                mainActivityViewModel?.getMessages { messagesList, err, msg ->
                    if (messagesList?.toList() != null) {
                        mainActivityViewModel?.getMessagesesSuccesed?.value = err.toInt()
                    }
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
        // The view models and their observers are set up before the session check, so they exist
        // even on the path that sends the user to Splash and finishes.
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
            return
        }
        val context = this
        // requestWindowFeature must run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        app.hideKeyboard(context)
        context.hideKeyboard()
        setContentView(R.layout.activity_main)

        progressDialog = CustomProgressDialog(context)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Without fine location, permission is requested and initUI runs at once in both branches,
        // without waiting for the answer. On Android 10 and later (SDK above P), the result
        // callback also runs the way-choice check. On older versions it only starts location
        // updates.
        if (!PermissionActivity.hasPermission(context, listOf(Manifest.permission.ACCESS_FINE_LOCATION))) {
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

        findViewById<TextView>(R.id.terms).text = Html.fromHtml(getString(R.string.terms))
        findViewById<TextView>(R.id.conditions).text =
            Html.fromHtml(getString(R.string.conditions))
    }

    /**
     * Each fix is written to both latLong and lastKnownLocation. Only on SDK above Q are club and
     * city distances recomputed from each fix here.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            mainActivityViewModel?.latLong?.value = LatLng(location.latitude, location.longitude)
            sharedViewModel.lastKnownLocation.value =
                LatLng(location.latitude, location.longitude)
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
            // On success, the model's latLong is copied to lastKnownLocation. A fix of (0,0) is
            // treated as no fix; any other fix stops this listener's updates and refreshes
            // distances.
            mainActivityViewModel?.obtainLocalization(
                this@MainActivity,
                {
                    // share the obtained location and refresh the distances
                    mainActivityViewModel?.latLong?.value?.let {
                        sharedViewModel.lastKnownLocation.value = it
                    }
                    if (mainActivityViewModel?.latLong?.value != LatLng(0.0, 0.0)) {
                        if (PermissionActivity.hasPermission(
                                this@MainActivity,
                                listOf(Manifest.permission.ACCESS_FINE_LOCATION)
                            )
                        )
                            // Only removeUpdates depends on the permission check above. The
                            // distance refresh below runs either way, on SDK above P.
                            locationManager?.removeUpdates(locationListener)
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
            // isProviderEnabled needs both GPS and network, so turning off either one lands here.
            // Distances are then computed from the CUSTOM_LATITUDE and CUSTOM_LONGITUDE fallback,
            // and the stored onProviderDisabled callback runs.
            if (isProviderEnabled() == false) {
                // fall back to a default location
                mainActivityViewModel?.latLong?.value =
                    LatLng(CUSTOM_LATITUDE, CUSTOM_LONGITUDE)
                mainActivityViewModel?.addDistanceToClubData()
                mainActivityViewModel?.addDistanceToCityData()
                this@MainActivity.onProviderDisabled.invoke()
            }
        }
    }

    private val drawerListener = object : DrawerLayout.DrawerListener {
        // Any drawer movement moves focus to the drawer layout and hides the keyboard, so a field
        // being edited loses focus while the drawer opens or closes.
        override fun onDrawerStateChanged(newState: Int) {
            findViewById<DrawerLayout>(R.id.drawer_layout).requestFocus()
            app.hideKeyboard(this@MainActivity)
        }

        override fun onDrawerOpened(drawerView: View) {
            // Only a MainScreenFragment currently in fragment_container is told the drawer opened;
            // other fragments get no notice.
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


    private fun observeMainActivityViewModelData() {
        // Empty messages are ignored. A non-empty message goes through showErrorDialog, and
        // ObserveErrorMessageLambda runs only when that dialog is dismissed.
        mainActivityViewModel?.errorMessage?.observe(this) {
            if (it.isNotEmpty()) {
                showErrorDialog(it) {
                    ObserveErrorMessageLambda(this, it).invoke()
                }
            }
        }

        mainActivityViewModel?.getMessagesesSuccesed?.observe(this) { succeeded ->
            if (succeeded == null || succeeded != 0) {
                findViewById<RelativeLayout>(R.id.messages_layout).isEnabled = false
            } else {
                findViewById<RelativeLayout>(R.id.messages_layout).isEnabled = true
            }
        }

        // observeForever keeps this observer active whatever the lifecycle state. The list is read
        // by position: [0] result code, [1] message, [2] club name. For example, ["0", x, "Gym"]
        // shows the entered dialog for "Gym" and passes "0" and x to the main screen, while ["5",
        // "No entry"] shows an error dialog reading "No entry".
        mainActivityViewModel?.clubEntrySuccessed?.observeForever {
            dismissProgressBar()
            if (it[0].toInt() == 0) {
                mainActivityViewModel?.reinitMainFragmentView?.postValue(true)
                EnteredClubDialog(
                    this,
                    clubName = it[2],
                    type = EnteredClubDialog.EnterClubDialogType.ENTERED_CLUB
                ).show()
                val currentFragment = currentFragment
                if (currentFragment is MainScreenFragment) {
                    currentFragment.updateUserPrePaidAmount()
                    currentFragment.onEnterClubSuccess(it[0], it[1])
                }
            } else {
                OneButtonDialog(
                    this, OneButtonDialog.ERROR_OCCURED,
                    message = it[1]
                ).show()
            }
        }

        mainActivityViewModel?.extraInfoClicked?.observe(this) {
            // Positions are [0] club id, [1] club name, [2] terminal, [3] bin type. They are
            // stored on sharedViewModel and bundled for SingleClubFragment, whose name key is
            // "ClubName" with a capital C.
            sharedViewModel.clubId = it[0]
            sharedViewModel.clubName = it[1]
            sharedViewModel.terminal = it[2]
            sharedViewModel.binType = it[3]
            val bundle = bundleOf(
                "binType" to sharedViewModel.binType,
                "clubId" to sharedViewModel.clubId,
                "terminal" to sharedViewModel.terminal,
                "ClubName" to sharedViewModel.clubName
            )
            ACTIVITY?.open(SingleClubFragment::class.java.newInstance(), bundle, null)
        }

        mainActivityViewModel?.openProgressBar?.observe(this) {
            if (it) {
                showProgressBar()
            } else {
                dismissProgressBar()
            }
        }

        mainActivityViewModel?.dialogDismissed?.observe(this) {
            // Clearing the shared flag makes the isEnterClubDialogOpened observer drop the cached
            // enter-club dialog.
            if (it) {
                sharedViewModel.setIsEnterClubDialogOpened(false)
            }
        }
    }

    private fun initUI() {
        // Order matters here: drawer contents, then the drawer listener, location client, toolbar
        // and drawer click handlers, and finally the main screen.
        initDrawerView()
        checkDrawerState()

        mainActivityViewModel?.fusedLocationClient =
            LocationServices.getFusedLocationProviderClient(this)

        clickListener()
        onDrawerItemClicked()

        whatsappFab?.onSafeClickListener {
            OpenWhatsappLambda(it)
        }

        // open the main screen unless it is already in the back stack
        if (backstack.mapNotNull { it.name }.contains("MainScreenFragment")) {
            return
        }

        ACTIVITY?.open(MainScreenFragment::class.java.newInstance(), null, null)

        // The way check runs 500 ms after the main screen has been requested, on the main thread.
        main {
            500L.delay {
                checkIsNeedToChooseWay()
            }
        }
    }

    /**
     * Early returns, in order: demo user, clientWayChoiceTypeID other than 0 (a null login also
     * returns, since null != 0), prepaid, specific subscription, a way fragment already attached,
     * and a client who cannot choose. If isIgnoreLongWayChoice is false, the description screen
     * opens without back. If it is true or null, choice types are fetched and the signature screen
     * opens as PREMIUM. Exceptions are printed and swallowed.
     */
    fun checkIsNeedToChooseWay() {
        try {
            if (isUserDemo()) return
            if (UserSingleton.userLoginData?.clientWayChoiceTypeID != 0) return
            if (UserSingleton.userLoginData?.isPrepaid == true) return
            if (UserSingleton.userLoginData?.isSpecificSubscription == true) return
            if (supportFragmentManager.fragments.firstOrNull { it is WayDescriptionFragment } != null) return
            if (supportFragmentManager.fragments.firstOrNull { it is WaySignatureFragment } != null) return
            if (UserSingleton.userLoginData?.isClientCanChoiceWay == false) return
            if (UserSingleton.userLoginData?.isIgnoreLongWayChoice == false) {
                open(WayDescriptionFragment(), bundleOf(
                    "WITH_BACK" to false
                ))
                return
            }
            background {
                // The success callback ignores its three values and opens WaySignatureFragment
                // without back. The failure callback only dismisses the progress bar.
                Repository.getClientChoiceWayTypes(
                    { _, _, _ ->
                        open(WaySignatureFragment(), bundleOf(
                            "WITH_BACK" to false, "WAY_TYPE" to WayType.PREMIUM
                        ))
                    },
                    { dismissProgressBar() }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setSharedViewModelObservers() {
        // Each emission recounts from zero. A message is read when its id is in the "read_message"
        // preference set. For example, 5 messages with 2 ids in the set show a badge of 3. A count
        // of 0 leaves whatever badge was already showing.
        sharedViewModel.messagesList.observe(this) {
            numOfReadMessages = 0
            it?.let { list ->
                val prefs = app.prefs
                val set = prefs.getStringSet("read_message", HashSet())
                list.forEach { message ->
                    set?.forEach { id ->
                        if (id == message.id) {
                            message.read = true
                            numOfReadMessages++
                        }
                    }
                }
                val unReadMessage = list.size - numOfReadMessages
                if (unReadMessage >= 1) {
                    showNumberOfUnReadMessages(unReadMessage)
                }
            }
        }

        sharedViewModel.isEnterClubDialogOpened.observe(this) {
            // The enter-club dialog reopens only when price, club name, bin type, terminal, club
            // id, chosen entry and last-entry flag are all non-null; if any is null, nothing
            // happens.
            if (it == true) {
                // reopen the enter club dialog when every needed club detail is set
                sharedViewModel.thePrice?.let { thePrice ->
                    sharedViewModel.clubName?.let { clubName ->
                        sharedViewModel.binType?.let { binType ->
                            sharedViewModel.terminal?.let { terminal ->
                                sharedViewModel.clubId?.let { clubId ->
                                    sharedViewModel.chosenClubEntry?.let { chosenClubEntry ->
                                        sharedViewModel.isLastEntryClicked?.let { isLastEntryClicked ->
                                            mainActivityViewModel?.openEnterClubDialog(
                                                thePrice,
                                                this,
                                                clubName,
                                                binType,
                                                terminal,
                                                clubId,
                                                chosenClubEntry,
                                                isLastEntryClicked,
                                                false,
                                                supportFragmentManager
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Log.i(
                    "::: enterCLub dialog",
                    "make null - " + mainActivityViewModel?.dialog.toString()
                )
                // Only the reference is dropped here; the dialog is not dismissed. onDestroy is
                // the place that dismisses it.
                mainActivityViewModel?.dialog = null
            }
        }
    }

    override fun onPause() {
        super.onPause()
        app.hideKeyboard(this)
        hideKeyboard()
    }

    override fun onResume() {
        super.onResume()
        if (returnFromWeb) {
            dismissProgressBar()
            returnFromWeb = false
        }
        // Re-registers location updates on every resume. Because it is called with no arguments,
        // it also resets both stored provider callbacks to no-ops.
        locationListener()
        isMainScreenFragmentFullyLoaded = true
    }

    override fun onDestroy() {
        super.onDestroy()
        app.hideKeyboard(this)
        Log.e("mainAct", "onDestroy")
        hideKeyboard()
        // The cached enter-club dialog holds this activity's window: it goes with the activity, so
        // the view model neither keeps it alive nor reshows it on the next one.
        mainActivityViewModel?.dialog?.dismiss()
        mainActivityViewModel?.dialog = null
    }

    fun onMainScreenFragmentLoaded() {
        // The deep-link flag is cleared before LoadCardFragment opens, so a later main screen load
        // does not open it again.
        if (isMainScreenFragmentFullyLoaded && UserSingleton.deepLinkToVoucher) {
            UserSingleton.deepLinkToVoucher = false
            open(LoadCardFragment())
        }
    }



    fun addFragmentToList(page: String) {
        // Duplicates are dropped. Adding "A", "B", "A" leaves [A, B] and reports to analytics
        // twice.
        fragHistory?.let { if (!it.contains(page)) {
            fragHistory?.add(page)
            CrashliticsAnswers.loginContentViewFabricCall(page)
            }
            }

        Log.i("", ":::onAttachFragment fragHistory:\n$fragHistory")
    }

    private fun showNumberOfUnReadMessages(number: Int) {
        findViewById<TextView>(R.id.messages_new_tv).show()
        findViewById<ImageView>(R.id.messages_new_icon).show()
        findViewById<TextView>(R.id.messages_new_tv).text = number.toString()
    }

    private fun hideNumberOfUnReedMessages() {
        findViewById<TextView>(R.id.messages_new_tv).gone()
        findViewById<ImageView>(R.id.messages_new_icon).gone()
    }

    /**
     * The callbacks are stored even when permission is missing, but updates are requested only
     * with fine-location permission. Network is registered first, then GPS, each only if the
     * device lists that provider, with 0 ms and 0 m minimums so every fix is delivered.
     */
    fun locationListener(onProviderEnabled: () -> Unit = {}, onProviderDisabled: () -> Unit = {}) {

        this.onProviderEnabled = onProviderEnabled

        this.onProviderDisabled = onProviderDisabled

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (locationManager?.allProviders?.contains(LocationManager.NETWORK_PROVIDER) == true) {
                locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
            }

            if (locationManager?.allProviders?.contains(LocationManager.GPS_PROVIDER) == true) {
                locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener)
            }
        }

    }

    fun updateUserAmountListener(){

        // Only MainScreenFragment instances attached to the fragment manager are refreshed, and
        // only when a MainScreenFragment entry is in the back stack.
        if (backstack.map { it.name }.contains("MainScreenFragment")) {

            supportFragmentManager.fragments.forEach {

                if (it is MainScreenFragment) {

                    it.updateUserPrePaidAmount()

                    delay(2000) { }

                }

            }
        }
    }

    /**
     * The result is never null despite the Boolean? type: it is false without a manager, otherwise
     * true only when both GPS and network are enabled. For example, GPS on and network off gives
     * false.
     */
    fun isProviderEnabled(): Boolean? {
        return if (locationManager == null) {
            false
        } else
            locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun showProgressBar() {
        try {
            if (progressDialog?.isShowing == false) {
                progressDialog?.show()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    internal fun dismissProgressBar() {
        try {
            if (progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    override fun onBackPressed() {
        // A shown web view is closed first, unless addWebView(false) removed its back option. That
        // press then does nothing else, including no button update.
        if (webView != null && webViewHaveBackOption && webView!!.isShown()) {
            closeWebView()
            return
        }

        dismissProgressBar()
        app.hideKeyboard(this)

        // Each fragment rule below matches by substring of the current fragment's tag.
        val current = ACTIVITY?.currentFragment

        // An open drawer is only closed. No fragment is popped, but the WhatsApp button visibility
        // is still recomputed at the end.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
        } else if (!findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END)) {

            if (current != null) {
                if (current?.tag?.contains("MainScreen") == true) {
                    // On the main screen, the voucher deep-link back flag sends the press to
                    // checkLoadCardState. checkLoadCardState suspends, so it runs in the
                    // fragment's lifecycleScope. Without the flag, back asks whether to exit.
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
                    // Back from the orders screen opens the main screen instead of popping.
                    MainScreenFragment.open()
                } else if (current?.tag?.contains("WayDescriptionFragment") == true && supportFragmentManager.fragments
                        .filterIsInstance<BaseFragment>().distinctBy { it.tag }.size > 2
                ) {
                    // This and the next four rules share one tail. Pop the fragment; if a card was
                    // filled once and long way choice is not ignored, reopen the card page flagged
                    // for the signature form; reset the filled flag; lock the drawer closed. The
                    // WayDescriptionFragment and WaySignatureFragment rules apply only when more
                    // than two distinct BaseFragment tags are attached.
                    popBackStack()
                    if (WaySignatureFragment.isFilledCreditCardOnce && UserSingleton.userLoginData?.isIgnoreLongWayChoice == false) {
                        doNavigateToSingForm = true
                        addWebView()
                    }

                    WaySignatureFragment.isFilledCreditCardOnce = false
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
                    // A signature screen with fewer than three distinct tags is not popped. With
                    // no page open, a user who has a card but has not filled one yet gets nothing.
                    // Otherwise the page opens without back options and the toolbar is reset. The
                    // !! throws if the fragment view lacks my_toolbar.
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
                    // Default case: pop one entry and unlock the drawer, which way-choice rules
                    // may have locked.
                    popBackStack()

                    findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                }
            }

            // The block handed to main recomputes the button after the pop, while the when below
            // recomputes it at once for the fragment current now. The return statements above skip
            // both.
            main {
                when (currentFragment) {
                    is WayDescriptionFragment, is QuestionChooseWay, is WaySignatureFragment, is SingleClubFragment -> whatsappFab?.gone()
                    is SearchFragmentNew, is MapFragment -> {
                        // For SearchFragmentNew neither cast matches, so the button is hidden. For
                        // MapFragment it shows only when isReadWriteMode() returns false.
                        whatsappFab?.visibility = if ((currentFragment as? SingleClubFragment)?.isReadWriteMode == false || (currentFragment as? MapFragment)?.isReadWriteMode() == false) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }
                    else -> whatsappFab?.show()
                }
            }
        }

        when (currentFragment) {
            is WayDescriptionFragment, is QuestionChooseWay, is WaySignatureFragment, is SingleClubFragment -> whatsappFab?.gone()
            is SearchFragmentNew, is MapFragment -> {
                whatsappFab?.visibility = if ((currentFragment as? SingleClubFragment)?.isReadWriteMode == false || (currentFragment as? MapFragment)?.isReadWriteMode() == false) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            else -> whatsappFab?.show()
        }
    }

    private suspend fun checkLoadCardState() {
        // With load card ENABLED, back only switches it to DISABLED and stays on the screen.
        // Otherwise it waits for the clubs refresh job, pops, and refreshes the prepaid amount on
        // an attached main screen. The wait is skipped if the refresh returns null.
        if (sharedViewModel.loadCardState.value == SharedViewModel.LoadCardState.ENABLED) {
            sharedViewModel.setState(SharedViewModel.LoadCardState.DISABLED)

        } else {
            mainActivityViewModel?.refreshAllClubs()?.join()
            popBackStack()
            if (backstack.mapNotNull { it.name }
                    .contains("MainScreenFragment")) {
                supportFragmentManager.fragments.forEach {
                    if (it is MainScreenFragment)
                        it.updateUserPrePaidAmount()
                }
            }
        }
    }

    private fun clickListener() {
        findViewById<ImageView>(R.id.back_btn).onSafeClickListener(
        ) {
            // The toolbar back button goes through onBackPressed, so it follows the same web view,
            // drawer and fragment rules as the system back key.
            onBackPressed()
        }
        findViewById<ImageView>(R.id.navigation_btn).onSafeClickListener { app.hideKeyboard(this); checkDrawer() }
    }

    private fun showExitDialog() {
        // The last callback finishes this activity.
        val dlg = TwoButtonDialog(this, TwoButtonDialogType.EXIT_DIALOG, null, null, {
            this.finish()
        })
        dlg.show()
    }

    fun showConfirmOrderCancellationDialog(block: () -> Unit = {}) {
        TwoButtonDialog(
            this@MainActivity, TwoButtonDialogType.CANCEL_ORDER, null,
            {
            block()
        }
        ).show()
    }

    fun showDemoDialog() {
        // 12 is the demo class dialog type
        val oneButtonDialog =
            OneButtonDialog(
                this,
                OneButtonDialog.USER_DEMO_ENTER_CLUB
            )
        oneButtonDialog.setCanceledOnTouchOutside(false)
        oneButtonDialog.show()
        oneButtonDialog.setOnDismissListener { oneButtonDialog.dismiss() }
    }

    fun showErrorDialog(message: String?, block: () -> Unit = {}) {
        // The progress bar is dismissed even for a null message. A null message shows no dialog,
        // so block never runs; otherwise block runs when the dialog is dismissed, not when it
        // appears.
        dismissProgressBar()

        if (message == null) {
            return
        }
        // 3 is the error dialog type
        val close = OneButtonDialog(
            this@MainActivity,
            OneButtonDialog.ERROR_OCCURED,
            message = message
        )
        close.setOnDismissListener {
            block()
        }
        close.show()
    }

    fun showDatePickerDialog(data: String, club: Club, callback: () -> Unit = {}) {
        pickDateDialog?.dismiss()
        // Picking a date and time goes straight to openConfirmationDialog with the same club and
        // callback.
        pickDateDialog = PickDateDialog(this, data, club.preOrderAllowTime) { date, time ->
            openConfirmationDialog(date, time, club, callback)
        }.also { it.show() }
    }

    private fun openConfirmationDialog(
        date: String,
        time: String,
        club: Club,
        callback: () -> Unit
    ) {
        try {
            // Non-specific subscription holders and over-limit retainers need an entry limit check first
            if (UserSingleton.userLoginData?.isPrepaid == false && UserSingleton.isSubscriptionOrder && UserSingleton.userLoginData?.hasSubscriptions == true && UserSingleton.userLoginData?.isSpecificSubscription == false || UserSingleton.userLoginData?.isOverLimitRetainer == true) {
                // Slashes in the date become dots and the time is appended after a space, so
                // "a/b/c" with time "t" is sent as "a.b.c t".
                Repository.checkClientEntryLimits(club.recordId ?: return, date.replace("/", ".") + " " + time,
                    checkEntryLimitSuccess = { isValid, message, isCipul ->
                        when {
                            // isCipul is tested before isValid, so it wins when both are true. It
                            // shows the plain confirmation. isValid adds the entry flag and the
                            // remaining-opportunity message. Neither shows the message as an
                            // error, and onError goes to errorMessage, which opens the error
                            // dialog.
                            isCipul -> {
                                val dialogType =
                                    OrderStudioDialog.OrderStudioDialogType.ORDER_CLASS_CONFIRMATION
                                OrderStudioDialog(
                                    this,
                                    this@MainActivity,
                                    club,
                                    purchaseTypeDialogType = dialogType,
                                    date = date,
                                    time = time,
                                    isConfirmed = {
                                        showProgressBar()
                                        val params =
                                            (
                                                "$date $time"
                                            ).fromDateAndHourStringToTimeStamp()
                                        if (app.isNetworkAvailable(this) { dismissProgressBar() }
                                        ) {
                                            // The order is sent only when isNetworkAvailable
                                            // returns true. The lambda handed to it dismisses the
                                            // progress bar shown just before.
                                            orderStudioFromServer(
                                                params,
                                                club,
                                                false,
                                                isApiCallSuccess = {
                                                    app.hideKeyboard(this@MainActivity)
                                                    callback()
                                                })
                                        }

                                    }
                                ).show()
                            }
                            isValid -> {
                                val type =
                                    OrderStudioDialog.OrderStudioDialogType.ORDER_CLASS_CONFIRMATION
                                OrderStudioDialog(
                                    this,
                                    this@MainActivity,
                                    club,
                                    purchaseTypeDialogType = type,
                                    date = date,
                                    time = time,
                                    isAllowedEntry = isValid,
                                    opportunityLeftMessage = message,
                                    isConfirmed = {
                                        showProgressBar()
                                        val params =
                                            (
                                                "$date $time"
                                            ).fromDateAndHourStringToTimeStamp()
                                        if (app.isNetworkAvailable(this) { dismissProgressBar() }
                                        ) {
                                            orderStudioFromServer(
                                                params,
                                                club,
                                                false,
                                                isApiCallSuccess = {
                                                    app.hideKeyboard(this@MainActivity)
                                                    callback()
                                                })
                                        }

                                    }
                                ).show()
                            }
                            else -> {
                                // 5 is the order error dialog type
                                val errorDialog = OneButtonDialog(
                                    this,
                                    OneButtonDialog.MESSAGE_VIEW, message = message
                                )
                                errorDialog.show()
                            }
                        }
                    },
                    onError = {
                        mainActivityViewModel?.errorMessage?.postValue(it)
                    })
                return
            }

            // Users who need no limit check get the confirmation directly, with the same timestamp
            // and order flow.
            val dialogType =
                OrderStudioDialog.OrderStudioDialogType.ORDER_CLASS_CONFIRMATION
            OrderStudioDialog(
                this,
                this@MainActivity,
                club,
                purchaseTypeDialogType = dialogType,
                date = date,
                time = time,
                isConfirmed = {
                    showProgressBar()
                    val params = "$date $time".fromDateAndHourStringToTimeStamp()
                    if (app.isNetworkAvailable(this) { dismissProgressBar() }
                    ) {
                        orderStudioFromServer(
                            params,
                            club,
                            false,
                            isApiCallSuccess = {
                                app.hideKeyboard(this@MainActivity)
                                callback()
                            }
                        )
                    }
                }
            ).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun showOrderStudioDialog(
        type: OrderStudioDialog.OrderStudioDialogType,
        chosenClub: Club,
        block: () -> Unit
    ) {
        try {
            // Same gate as the limit check in openConfirmationDialog, without the over-limit
            // retainer case and without a date: the check takes only the club record id.
            if (UserSingleton.userLoginData?.isPrepaid == false && UserSingleton.isSubscriptionOrder && UserSingleton.userLoginData?.hasSubscriptions == true && UserSingleton.userLoginData?.isSpecificSubscription == false) {
                Repository.checkClientEntryLimits(chosenClub.recordId ?: return,
                    checkEntryLimitSuccess = { isValid, message, isCipul ->
                        when {
                            isCipul -> {
                                OrderStudioDialog(
                                    this,
                                    this@MainActivity,
                                    chosenClub,
                                    purchaseTypeDialogType = type,
                                    isConfirmed = {
                                        block()
                                    }).show()


                            }
                            isValid -> {
                                OrderStudioDialog(
                                    this,
                                    this@MainActivity,
                                    chosenClub,
                                    purchaseTypeDialogType = type,
                                    isAllowedEntry = isValid,
                                    opportunityLeftMessage = message,
                                    isConfirmed = {
                                        block()

                                    }).show()


                            }
                            else -> {
                                // 5 is the order error dialog type
                                val errorDialog = OneButtonDialog(
                                    this,
                                    OneButtonDialog.MESSAGE_VIEW, message = message
                                )
                                errorDialog.show()
                            }
                        }

                    },
                    onError = {
                        mainActivityViewModel?.errorMessage?.postValue(it)
                    })
                return
            }

            OrderStudioDialog(
                this,
                this@MainActivity,
                chosenClub,
                purchaseTypeDialogType = type,
                isConfirmed = {
                    block()
                }).show()


        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun goToMainWithClub(club: Club) {
        // The main screen receives the clicked club and its area id through these bundle keys.
        open(
            MainScreenFragment(), bundleOf(
                "KEY_CLICKED_ENTER_CLUB" to true,
                "KEY_CLUB_ID" to club.recordId,
                "KEY_CITY_ID" to club.areaID
            )
        )
    }

    fun showNeedLocationServiceDialog() {
        // Three cases. If either provider is off, a dialog can open location settings. On Android
        // 10 and later with providers on, the same dialog is shown. Only on older versions with
        // providers on is the permission requested, and granting it starts location updates.
        if (isProviderEnabled() == false) {
            val dialog = TwoButtonDialog(
                this@MainActivity,
                NEED_LOCATION_PERMISSION,
                null,
                { it.dismiss() },
                {
                    startActivity(
                        Intent(ACTION_LOCATION_SOURCE_SETTINGS).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    )
                }
            )
            dialog.show()
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {//android Q
            val dialog = TwoButtonDialog(
                this@MainActivity,
                NEED_LOCATION_PERMISSION,
                null,
                { it.dismiss() },
                {
                    startActivity(
                        Intent(ACTION_LOCATION_SOURCE_SETTINGS).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    )
                }
            )
            dialog.show()
        } else {
            PermissionActivity.startPermissionsForResult(
                this@MainActivity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            ) {
                locationListener()
            }
        }
    }

    private fun showErrorLocationDialog() {
        OneButtonDialog(this, OneButtonDialog.ENTER_CLUB).show()
    }

    fun getIsLocationAvailable(): Boolean =
        PermissionActivity.hasPermission(
            this@MainActivity,
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        ) && isProviderEnabled() == true

    /**
     * True when the club itself or the user-wide setting says distance does not matter;
     * isClubInDistance then returns true without any location.
     */
    fun ignoreDistance(club: Club) =
        (club.isIgnoreDistanceToClub == true) || (UserSingleton.getIgnoreDistanceToClub())

    /**
     * Returns false, with no dialog, when the club has no maximum distance or no location fix has
     * reached latLong yet. Otherwise the error dialog is shown only for an out-of-range result
     * with withErrorDialog true.
     */
    fun isClubInDistance(club: Club, withErrorDialog: Boolean = true): Boolean {
        val ignore = ignoreDistance(club)
        if (ignore) return true
        // The maximum is compared with Location.distanceTo, which measures meters.
        club.maxDistanceFromClub?.toInt()?.also { required ->
            val dest = Location("mine")
            mainActivityViewModel?.latLong?.value?.also { appLatLng ->
                dest.latitude = appLatLng.latitude
                dest.longitude = appLatLng.longitude

                // With coordinate points, any single point in range is enough. A limit of 100 with
                // points 80 m and 400 m away gives true. A missing latitude or longitude counts as
                // 0.0.
                val flag = if (club.clubCoordinates.isNotEmpty()) {
                    (club.clubCoordinates.firstOrNull { clubCoordinate ->
                        val loc = Location("club")
                        loc.latitude = clubCoordinate.latitude ?: 0.0
                        loc.longitude = clubCoordinate.longitude ?: 0.0
                        dest.distanceTo(loc) <= required
                    } != null)
                } else {
                    // Without coordinate points, the club's own latitude and longitude are used,
                    // each defaulting to 0.0 when null.
                    val loc = Location("club")
                    loc.latitude = club.latitude?.toDouble() ?: 0.0
                    loc.longitude = club.longitude?.toDouble() ?: 0.0
                    dest.distanceTo(loc) <= required
                }
                if (!flag && withErrorDialog) {
                    showErrorLocationDialog()
                }
                return flag

            }
            return false
        }
        return false
    }

    fun initDrawerView() {
        // Nothing in the drawer header changes when no login data is set.
        UserSingleton.userLoginData?.also { data ->
            hello_user_tv.text = getString(R.string.hello, getGreetingMessage(), data.firstName)
            card_number_tv.text = "${getString(R.string.card_number)} ${data.cardNumber}"
            // The first matching case wins, but every listed case hides the credit card item; only
            // users matching none of them see it.
            when {
                isUserDemo() -> creditCard.gone()
                UserSingleton.userLoginData?.isGoodiClient == true -> creditCard.gone()
                UserSingleton.userLoginData?.isRetainer == true -> creditCard.gone()
                UserSingleton.userLoginData?.hasSubscriptions == true -> creditCard.gone()
                else -> creditCard.show()
            }

            // The logout item is shown only for one of the two demo phone numbers, not for both
            // demo users.
            if (UserSingleton.userPhone == "0500000000") {
                demo_user_logout.show()
            } else {
                demo_user_logout.gone()
            }

            // Null flags count as permissive: a null specific-subscription, can-choose or
            // ignore-long-way flag does not hide the switch-way item.
            if (data.isSpecificSubscription != true && data.isClientCanChoiceWay != false && !data.isPrepaid && data.isIgnoreLongWayChoice != true && !isUserDemo()) {
                menu_switch_way.show()
            } else {
                menu_switch_way.gone()
            }
            load_card.show()
            subscirption_time.show()
            subscirption_date_time.show()
            subscirption_time.text = "(${getString(
                R.string.subscription_until,
                data.chargeEndDate?.toDate()
            )})"
        }

    }

    /**
     * Hours 0 to 11 get the first greeting, 12 to 15 the second, and 16 to 23 the third. At 14:30
     * the hour is 14, so the second greeting is used.
     */
    fun getGreetingMessage() = when (Calendar.getInstance()[Calendar.HOUR_OF_DAY]) {
        in 0..11 -> "בוקר טוב"
        in 12..15 -> "אחר צהריים טובים"
        else -> "ערב טוב"
    }

    fun checkDrawer() {
        // The drawer state is read again after the close request, and the drawer is opened only if
        // it no longer reports open. The keyboard is hidden before opening.
        if (drawer_layout.isDrawerOpen(GravityCompat.END)) {
            drawer_layout.closeDrawer(GravityCompat.END)
        }
        if (!drawer_layout.isDrawerOpen(GravityCompat.END)) {
            app.hideKeyboard(this)
            drawer_layout.openDrawer(GravityCompat.END)
        }
    }

    private fun checkDrawerState() {
        drawer_layout.addDrawerListener(drawerListener)
    }

    //INSTANCES

    // Handle drawer menu navigation
    private fun onDrawerItemClicked() {

        // GO TO CHOOSE SCREEN
        findViewById<TextView>(R.id.menu_switch_way).onSafeClickListener {
            // The negative button does nothing. The positive button hands the dialog to
            // DrawerWayDescriptionLambda.
            TwoButtonDialog(
                this@MainActivity, TwoButtonDialogType.GOING_TO_CHOOSE_WAY,
                onNegativeButtonClick = {

                },
                onPositiveButtonClick = {
                    DrawerWayDescriptionLambda(this@MainActivity)(it)

                }
            ).show()
        }

        //CLOSE DRAWER
        findViewById<ImageView>(R.id.closeDrawer_iv).onSafeClickListener {
            app.hideKeyboard(this@MainActivity)
            // Closing the drawer also clears the enter-club flag, which drops the cached
            // enter-club dialog.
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
                // The web view is closed first because addWebView builds a page only when none
                // exists. Closing it lets a new card page load if loadCardClick needs one.
                if (webView != null) {
                    closeWebView()
                }
                loadCardClick()
        }

        //OPEN MESSAGES SCREEN
        // shared by the messages and club list items so only one list opens at a time
        var listDoubleOpenPrevent = false
        findViewById<RelativeLayout>(R.id.messages_layout).onSafeClickListener {
            // The web view sits in fragment_container above the fragments, so it is removed first
            // or the opened list would stay hidden behind it.
            if (webView != null) {
                closeWebView()
            }

            if (!listDoubleOpenPrevent) {
                // When the topmost BaseFragment is already the messages list, only the drawer
                // closes after 100 ms.
                val topFragment = supportFragmentManager.fragments
                    .filterIsInstance<BaseFragment>()
                    .lastOrNull() as? ListFragment
                val currentListType = topFragment?.getTypeOfFragment()

                if (currentListType != getString(
                        R.string.messages
                    )
                ) {
                    // Set before opening; the block handed to main clears it. The club list item
                    // reads the same flag.
                    listDoubleOpenPrevent = true
                    // implement double click prevention
                    main {
                        listDoubleOpenPrevent = false
                    }

                    // check internet
                    if (app.isNetworkAvailable(
                            this@MainActivity,
                            {
                                ListFragment.open(getString(R.string.messages))
                            }
                        )
                    ) {
                        sharedViewModel.setIsEnterClubDialogOpened(false)
                        ListFragment.open(getString(R.string.messages))

                        delay(100L) {
                            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
                        }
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

        //OPEN CLUB LIST SCREEN
        findViewById<RelativeLayout>(R.id.total_clubs_list).onSafeClickListener {
            if (webView != null) {
                closeWebView()
            }

            // Mirrors the messages item for the club list, but opens without a network check.
            if (!listDoubleOpenPrevent) {
                val topFragment = supportFragmentManager.fragments
                    .filterIsInstance<BaseFragment>()
                    .lastOrNull() as? ListFragment
                val listType = topFragment?.getTypeOfFragment()

                if (listType != getString(R.string.total_clubs_list)
                ) {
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

            val topFragment = supportFragmentManager.fragments
                .filterIsInstance<BaseFragment>()
                .lastOrNull()

            // An orders screen already on top only closes the drawer. Otherwise the orders screen
            // is opened after the network check, and the drawer closes either way.
            if (topFragment is OrderScreenFragment) {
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

            val topFragment = supportFragmentManager.fragments
                .filterIsInstance<BaseFragment>()
                .lastOrNull()

            // Same pattern as the orders item, for the prepaid card screen.
            if (topFragment is PrepaidCardFragment) {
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

            // Only the positive button has an action: it hands the dialog to
            // ClearPrefsAndFinishLambda.
            TwoButtonDialog(
                this@MainActivity, TwoButtonDialogType.LOGOUT,
                onPositiveButtonClick = {
                    ClearPrefsAndFinishLambda(this@MainActivity)(it)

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
            // Setting the MIME type alongside the data asks the system for an app that handles
            // PDF, not a plain browser view.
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
                // The progress bar shown here is dismissed by onResume through returnFromWeb once
                // the user comes back.
                returnFromWeb = true
                showProgressBar()
                sharedViewModel.setIsEnterClubDialogOpened(false)
                // prefer the Facebook app, fall back to the browser
                try {
                    // newFacebookIntent builds a Facebook app link when that app is installed and
                    // enabled. If starting it throws, the plain link opens instead.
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
            OpenWhatsappDrawerLambda(it)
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
                    showProgressBar()
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dorrivan_instagram_link)))
                    // setPackage limits the intent to the Instagram app. When that app is missing,
                    // startActivity throws and the catch opens the link without a package.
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

    // Bridge exposed to the page's JavaScript as "Android"
    inner class WebAppInterface(
        private val onFailed: (String) -> Unit,
        private val onSuccess: () -> Unit
    ) {

        @JavascriptInterface
        fun doNativeFunction(toast: String) {
            // The page sends JSON with "Error" and "Message". Error is compared as text, so 0 and
            // "0" both mean success. For example, {"Error":3,"Message":"Declined"} calls
            // onFailed("Declined"). A missing key or bad JSON makes JSONObject throw.
            val jsonObject = JSONObject(toast)
            val message = jsonObject["Message"]
            val error = jsonObject["Error"].toString()

            if (error != "0") {
                onFailed.invoke(message.toString())
            } else {
                onSuccess.invoke()
            }
        }
    }


    private fun onClickMainScreen() {
        if (webView != null) {
            closeWebView()
        }
        // Nothing happens without a network. The helper's callback only dismisses the progress
        // bar.
        if (app.isNetworkAvailable(this) {
                dismissProgressBar()
            }) {
            Log.i("", ":::MainScreen clicked")
            open(MainScreenFragment())
            sharedViewModel.setIsEnterClubDialogOpened(false)
            delay(100) { findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END) }
        }
    }

    public fun onClickCreditCard() {
        if (webView != null) {
            closeWebView()
        }
        if (app.isNetworkAvailable(this) {
                dismissProgressBar()
            }) {
            Log.i("", ":::PersonalDetails clicked")
            sharedViewModel.setIsEnterClubDialogOpened(false)
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
            // After the card page succeeds, the redirect to LoadCardFragment happens only for
            // prepaid users who had no card. The sign-form flag is cleared so it cannot block that
            // redirect.
            doNavigateToLoadCardFragment = UserSingleton.userLoginData?.hasCreditCard == false && UserSingleton.userLoginData?.isPrepaid == true
            doNavigateToSingForm = false
            addWebView()
        }
    }

    fun addWebView(withBackOption: Boolean = true) {
        // The progress bar stays up until the page finishes loading or an exception is caught
        // below.
        showProgressBar()
        try {
            var id = UserSingleton.userLoginData?.recordId
            var phone = UserSingleton.userLoginData?.mobile
            // When a web view already exists, nothing is rebuilt or reloaded; only its client is
            // assigned again.
            if (webView == null) {
                findViewById<View>(R.id.toolbar_container).show()
                findViewById<Group>(R.id.toolbar_group).show()
                findViewById<TextView>(R.id.toolbar_tv).text = getString(R.string.credit_card_info)
                // While a penalty flow fragment is shown the button closes the web view, otherwise it opens the drawer
                if ((supportFragmentManager.fragments.find { it is QuestionChooseWay }) == null
                    && supportFragmentManager.fragments.none { it is WaySignatureFragment }
                ) {
                    findViewById<View>(R.id.toolbar_container).findViewById<ImageView>(R.id.navigation_btn).apply {
                        setImageResource(R.drawable.side_nav_icon)
                        scaleX = 1.0f
                        scaleY = 1.0f
                        onSafeClickListener { checkDrawer() }
                    }
                } else {
                    findViewById<View>(R.id.toolbar_container).findViewById<ImageView>(R.id.navigation_btn).apply {
                        setImageResource(R.drawable.xx)
                        scaleX = 0.7f
                        scaleY = 0.6f
                        onSafeClickListener { closeWebView() }
                    }
                }
                // A true argument leaves webViewHaveBackOption as it was. Only
                // onWebAppInterfaceSuccess restores it after a false call.
                if (!withBackOption) {
                    webViewHaveBackOption = withBackOption
                    findViewById<View>(R.id.toolbar_container).findViewById<ImageView>(R.id.navigation_btn).visibility = View.GONE
                    findViewById<View>(R.id.toolbar_container).findViewById<ImageView>(R.id.back_btn).visibility = View.GONE
                }
                val newWebView = NoSuggestionsWebView(this)
                webView = newWebView
                val webSettings = newWebView.settings
                // Stored form data is cleared and saving is turned off, so card fields are not
                // offered again from earlier entries.
                WebViewDatabase.getInstance(this)?.clearFormData()
                webSettings?.javaScriptEnabled = true
                webSettings?.savePassword = false
                webSettings?.saveFormData = false
                webView?.setBackgroundColor(Color.parseColor("#061a3e"))
                // The bridge is exposed as "Android". Its failure and success lambdas lead to
                // onWebAppInterfaceFailed and onWebAppInterfaceSuccess.
                webView?.addJavascriptInterface(WebAppInterface({ result ->
                    onWebAppInterfaceFailed(result)
                }) {
                    onWebAppInterfaceSuccess()
                }, "Android")
                webView?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
                webView?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                // Added to the same container as the fragments, and after them, so the FrameLayout
                // draws it on top.
                findViewById<FrameLayout>(R.id.fragment_container).addView(newWebView)
                // The id and phone fall back to saved preferences when login data lacks them.
                // Missing preferences leave them empty.
                if (id.isNullOrEmpty()) {
                    id = app.prefs.getString("member_id", "")
                }
                if (phone.isNullOrEmpty()) {
                    phone = app.prefs.getString("phone_number", "")
                }

                CrashliticsAnswers.webViewCall(id, phone, app.token)

                // The page identifies the user by id, phone and the app token passed as query
                // parameters.
                webView?.loadUrl("https://gym-portal.example/Mobile/AppClientCard.aspx?ID=$id&Phone=$phone&Token=${app.token}")
            }
            // The client is set after loadUrl is queued. Its page-finished callback is what
            // dismisses the progress bar shown at the start.
            webView?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    dismissProgressBar()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            dismissProgressBar()
            Toast.makeText(this, "קרתה תקלה, נסה שנית", Toast.LENGTH_SHORT).show()
        }
    }

    fun closeWebView() {
        // Hiding and removing the view, then nulling the field, lets addWebView build a fresh page
        // next time. With no web view, only the toolbar pieces are reset.
        webView?.gone()
        webView?.let { findViewById<FrameLayout>(R.id.fragment_container).removeView(it) }
        webView = null
        findViewById<TextView>(R.id.toolbar_tv).text = ""
        findViewById<TextView>(R.id.toolbar_tv).gone()
        findViewById<View>(R.id.toolbar_container).gone()
        findViewById<Group>(R.id.toolbar_group).gone()
    }

  fun onWebAppInterfaceSuccess() {
    // These three updates run on every success, even when the view is not shown. The card flag
    // affects later back presses and the drawer load-card choice.
    UserSingleton.userLoginData?.hasCreditCard = true
    webViewHaveBackOption = true
    WaySignatureFragment.isFilledCreditCardOnce = true

    webView?.let {
      if (it.isShown) {
        main {
          // The load card redirect has first priority. Next comes an attached QuestionChooseWay,
          // and last an attached WaySignatureFragment. If none applies, the page stays open.
          if (doNavigateToLoadCardFragment && !doNavigateToSingForm) {
            closeWebView()
            ACTIVITY?.open(LoadCardFragment::class.java.newInstance(), null, null)
            doNavigateToLoadCardFragment = false
            return@main
          }

          supportFragmentManager.fragments.lastOrNull {
            it is QuestionChooseWay
          }?.let {
            closeWebView()
            doNavigateToSingForm = false
            val fragment =
              supportFragmentManager.fragments.lastOrNull { it is QuestionChooseWay } as? QuestionChooseWay

            // Agreement type ids are the way type ordinals shifted by one
            val type = QuestionChooseWay.types.lastOrNull {
              // Agreement ids are ordinal plus one, so a way type with ordinal 0 picks the type
              // whose clientAgreementTypeID is 1, and its name becomes the title.
              it.clientAgreementTypeID == fragment?.wayType?.ordinal?.plus(1)
            }
            ACTIVITY?.open(
              WaySignatureFragment::class.java.newInstance(),
              bundleOf(
                "WITH_BACK" to true,
                "WAY_TYPE" to fragment?.wayType,
                "TITLE" to type?.name
              ),
              null
            )
            return@main
          }

          supportFragmentManager.fragments.lastOrNull { it is WaySignatureFragment }?.let {
            closeWebView()
            doNavigateToSingForm = false
            // The existing signature screen is reused. Back is enabled and its onResume is called
            // directly so it can refresh its state.
            val fragment = supportFragmentManager.fragments.lastOrNull { it is WaySignatureFragment }
            (fragment as? BaseFragment)?.withBack = true
            fragment?.onResume()
          }
        }
      }
    }
  }

  fun onWebAppInterfaceFailed(result: String) {
    // The bridge calls this on the WebView's own thread: the dialog shows on the main one.
    main { OneButtonDialog(this@MainActivity, OneButtonDialog.LOAD_CARD_FAILED, message = result).show() }
  }

  internal fun orderStudioFromServer(
    timestamp: Long, club: Club,
    isOnlyCheckWithoutTransaction: Boolean,
    isApiCallSuccess: () -> Unit
  ) {
    try {
      // Shown before the request. The failure callback and the non-zero error branch dismiss it,
      // while the success path leaves dismissal to later dialogs.
      showProgressBar()
      Repository.clubOrder(
        club,
        timestampFromDate = timestamp,
        isOnlyCheckWithoutTransaction = isOnlyCheckWithoutTransaction,
        failureCallback = {
          Toast.makeText(this, "התרחשה שגיאה, אנא נסה שנית", Toast.LENGTH_SHORT)
            .show()
          dismissProgressBar()
        }) { errorCode, errorDescription ->
        if (errorCode == 0) {
          // observeOnce reacts to the next orders value only. It looks for the order whose id text
          // equals the user's clubOrderNum text, and does nothing if no order matches or it has no
          // supply date.
          mainActivityViewModel?.orders?.observeOnce(this) { orders ->
            orders.firstOrNull { it.id.toString() == (UserSingleton.userLoginData?.clubOrderNum.toString()) }
              ?.let { order ->
                order.supplyDate?.let { supplyDate ->
                  supplyDate.toDateFromFormattedString().let { date ->
                    if (isClubInDistance(club, false)) {
                      // Entry is allowed once the class has started or when it starts within the hour
                      if (!ignoreDistance(club) && (!isClubInDistance(club, false) ||
                            (System.currentTimeMillis() - date.time) <= 0L &&
                            ((date.time - System.currentTimeMillis()) <= 0L ||
                              (date.time - System.currentTimeMillis()) > 3600000L))
                      ) {
                        // Club in range and distance not ignored: a class 30 minutes ahead gives
                        // 1,800,000 ms, which passes the club id. A class two hours ahead
                        // (7,200,000 ms) falls in here and passes "false", as does a class
                        // starting at this exact millisecond.
                        showEnterClubDialog(club, "false", timestamp)
                        return@observeOnce
                      }
                      // The club id, rather than "false", is the hint passed when entry is allowed
                      // by timing or when distance is ignored.
                      showEnterClubDialog(club, club.recordId ?: "false", timestamp)
                      mainActivityViewModel?.getOrdersFromList() ?: return@observeOnce
                    } else {
                      showEnterClubDialog(club, "false", timestamp)
                      return@observeOnce
                    }
                  }
                }
              }
          }
          mainActivityViewModel?.getOrdersFromList()
          isApiCallSuccess()
        } else {
          // Error 4000 shows the confirmation dialog with the server description. Confirming
          // retries through RetryOrderStudioCallback with the same timestamp, club and success
          // callback.
          if (errorCode == 4000) {
            OrderStudioDialog(
              this, this, club, purchaseTypeDialogType = OrderStudioDialog.OrderStudioDialogType.ORDER_CLASS_CONFIRMATION, opportunityLeftMessage = errorDescription, isConfirmed = RetryOrderStudioCallback(this, timestamp, club, isApiCallSuccess)
            ).show()
          } else {
            showErrorDialog(errorDescription)
            dismissProgressBar()
          }
        }

      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Entry allowed: continuation(false). Not allowed but a card is stored: continuation(true). Not
   * allowed and no card: an error is posted and continuation never runs.
   */
  internal fun checkIfHaveCreditCard(
    isAllowEntry: Boolean,
    continuation: (hasCreditCard: Boolean) -> Unit
  ) {
    if (!isAllowEntry) {
      if (UserSingleton.userLoginData?.hasCreditCard == true) {
        continuation(true)
      } else {
        mainActivityViewModel?.errorMessage?.postValue(Repository.app.getString(R.string.limit_is_over_no_cc))
      }
    } else {
      continuation(false)
    }

  }

  fun showOrderedClassDialog(timeStamp: Long, chosenClub: Club?) {
    try {
      // A null club or club name returns without observing orders or refreshing them.
      if (chosenClub == null || chosenClub.name == null) {
        return
      }

      mainActivityViewModel?.orders?.observeOnce(this) { orders ->
        orders.firstOrNull { it.id.toString() == (UserSingleton.userLoginData?.clubOrderNum.toString()) }
          ?.let { order ->
            order.supplyDate?.let { supplyDate ->

              supplyDate.toDateFromFormattedString().let { date ->
                if (isClubInDistance(chosenClub, false)) {
                  // Entry is allowed once the class has started or when it starts within the hour
                  if (!ignoreDistance(chosenClub) && (!isClubInDistance(chosenClub, false) ||
                        (System.currentTimeMillis() - date.time) <= 0L &&
                        ((date.time - System.currentTimeMillis()) <= 0L ||
                          (date.time - System.currentTimeMillis()) > 3600000L))
                  ) {
                    // Same timing rule as in orderStudioFromServer. Every outcome also reloads the
                    // classes screen, so it reflects the new order.
                    showEnterClubDialog(chosenClub, "false", timeStamp)
                    reloadCartFragment(chosenClub)
                    return@observeOnce
                  }
                  showEnterClubDialog(chosenClub, chosenClub.recordId ?: "false", timeStamp)
                  mainActivityViewModel?.getOrdersFromList()
                  main {
                    refreshPrePaidAmountAndReloadCart(chosenClub)
                  }
                  reloadCartFragment(chosenClub)
                } else {
                  showEnterClubDialog(chosenClub, "false", timeStamp)
                  reloadCartFragment(chosenClub)
                  return@observeOnce
                }
              }
            }
          }
      }
      mainActivityViewModel?.getOrdersFromList() ?: return
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  fun reloadCartFragment(chosenClub: Club) {
    (getCurrentFragment() as? ClassesFragment)?.let {
      // Runs only when the current fragment is a ClassesFragment. Its selected day is saved before
      // it is popped.
      val selectedDay = it.classesViewModel?.selectedDay

      getCurrentFragment()?.let { fragment ->
        popFragmentImmediate(fragment)
        // 600 ms after the immediate pop, a new ClassesFragment opens for the same club and
        // internal type. The saved day is reselected only if one was set.
        delay(600, Dispatchers.Main) {
          open(ClassesFragment(chosenClub, it.internalType), null, true)
          main {
            (getCurrentFragment() as? ClassesFragment)?.classesViewModel?.selectDay(
              selectedDay ?: return@main
            )
          }
        }
      }

    }
  }


  fun showEnterClubDialog(club: Club, withHint: String, timeStamp: Long) {

    val enterFunc = ShowEnteredClubDialogAction(withHint, this, club, timeStamp)

    // Users with more than one product choose one first, and the dialog then runs enterFunc. With
    // null login data or a single product, enterFunc runs at once.
    UserSingleton.userLoginData?.takeIf { it.moreThanOneProduct() }?.showEntryThroughProductDialog(
      club,
      UserSingleton.productType,
      this,
      enterFunc
    ) ?: enterFunc.invoke()
  }

    fun loadCardClick() {
        // Does nothing when isNetworkAvailable returns false.
        if (app.isNetworkAvailable(this)) {
            val isVoucherPaymentRequired = UserSingleton.isVoucherPaymentRequired
            val hasCreditCard = UserSingleton.userLoginData?.hasCreditCard == true
            // Check if current fragment is load card
            val isLoadCardFragmentVisible =
                this.supportFragmentManager.fragments.filterIsInstance<BaseFragment>().lastOrNull() is LoadCardFragment
            // hasCreditCard tells whether a credit card is stored. Without
            // one, when voucher payment is required, the web view opens and the flag marks that
            // load card is still pending.
            if (!hasCreditCard && isVoucherPaymentRequired) {
                addWebView()
                doNavigateToLoadCardFragment = true
            } else {
                sharedViewModel.setIsEnterClubDialogOpened(false)
                if (isLoadCardFragmentVisible) {
                    delay(100) {
                        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.END)
                    }
                    return
                } else {
                    ACTIVITY?.open(LoadCardFragment::class.java.newInstance(), null, null)
                }
            }
            delay(100) {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.END)
            }
        }
    }

    fun moveToRegistration() {
        // finish() removes this activity so back does not return to it.
        startActivity<RegistrationActivity>()
        finish()
    }

    fun navigateToHealthActivity() {
        startActivity<HealthActivity>()
        finish()
    }

    /**
     * Each call counts one more message read. With 4 messages and 1 read at the last emission, the
     * badge shows 3, then 2 after this call. At zero or below, the badge is hidden.
     */
    fun setMessageCount() {
        // increment read messages counter
        numOfReadMessages++
        val unReadMessage = (sharedViewModel.messagesList.value?.size
            ?: 0) - numOfReadMessages
        if (unReadMessage >= 1) {
            showNumberOfUnReadMessages(unReadMessage)
        } else {
            hideNumberOfUnReedMessages()
        }
    }

    private fun checkBalance(club: Club, block: () -> Unit) {
        // Only card type 1 checks the balance; other types run block. A null card type, prepaid
        // amount or price runs neither the dialog nor block.
        UserSingleton.userLoginData?.cardType?.let { cardType ->
            if (cardType.toInt() == 1) {
                // The balance is too low only for a subscription order below price times the
                // chosen entries, which default to 1. For example, price 30 with 2 entries and a
                // balance of 50 gives 50 < 60, so the dialog shows.
                UserSingleton.userLoginData?.prePaidAmount?.toFloat()?.let { prePaidAmount ->
                    club.price?.toFloat()?.let { price ->
                        if (UserSingleton.isSubscriptionOrder && prePaidAmount < price * (sharedViewModel.chosenClubEntry?.toInt()
                                ?: 1)
                        )
                        // No money On balance
                        TwoButtonDialog(
                            this,
                            TwoButtonDialog.TwoButtonDialogType.NOT_ENOUGH_MONEY, "${UserSingleton.userLoginData?.firstName}_${UserSingleton.userLoginData?.prePaidAmount}",
                            {
                                // With a stored card, the low-balance dialog goes straight to
                                // LoadCardFragment. Without one, the card page opens first and
                                // redirects there on success.
                                if (UserSingleton.userLoginData?.hasCreditCard == true) {
                                    ACTIVITY?.open(LoadCardFragment::class.java.newInstance(), null, null)
                                } else {
                                    doNavigateToLoadCardFragment = true
                                    this@MainActivity.addWebView()
                                }
                            }
                        ).show()
                        else {
                            block()
                        }
                    }
                }
            } else {
                block()
            }
        }
    }

    fun onEnterClubClicked(chosenClub: Club, block: () -> Unit) {
        hideKeyboard()
        showProgressBar()
        // A missing club record id is sent as null. The progress bar is dismissed at the start of
        // onSuccess. Error "0" fetches full club data through FullClubDataResultHandler, and any
        // other code shows a server error.
        Repository.getAllProductsList(
            clubId = chosenClub.recordId?.toInt(),
            onSuccess = { errorNumber, message ->
                dismissProgressBar()
                if (errorNumber == "0") {
                    Repository.getFullClubData(
                        true,
                        FullClubDataResultHandler(chosenClub, this, block),
                        {
                            OneButtonDialog(
                                this@MainActivity,
                                OneButtonDialog.ERROR_OCCURED, message = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט"
                            ).show()
                        }
                    )
                } else {
                    App.instance.dismissProgressBar()
                    Log.e(
                        "ERROR",
                        "getAllProductsList API Call Failed in onEnterClubClicked function:" +
                                "\nerrorNumber = $errorNumber" +
                                "\nmessage = $message"
                    )
                    OneButtonDialog(
                        this@MainActivity,
                        OneButtonDialog.ERROR_OCCURED, message = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט"
                    ).show()
                }
            },
            onFailure = {
                App.instance.dismissProgressBar()
                Log.e(
                    "ERROR",
                    "getAllProductsList API Call Failed in onEnterClubClicked"
                )
                OneButtonDialog(
                    this@MainActivity,
                    OneButtonDialog.ERROR_OCCURED, message = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט"
                ).show()
            }
        )
    }

    internal fun showSubsBottomSheet(chosenClub: Club, block: () -> Unit) {
        val cards = mutableListOf<Card>()
        UserSingleton.containsSelectedClubList?.forEach {
            // One card per subscription that contains the selected club. The flag argument is true
            // when parallelStatus is 2.
            cards.add(
                Card(
                    it.recordId,
                    it.planName.toString(),
                    "בתוקף עד ${it.endDate?.toDateAndTime()?.toDate()}",
                    it.parallelStatus?.toInt() == 2,
                    CardType.SUBSCRIPTION,
                    true
                )
            )
        }

        // Open the bottom sheet
        val bottomSheet =
            CardsBottomSheetFragment(cards, { card ->
                UserSingleton.isSubscriptionOrder = true
                // Picking a subscription marks the order as a subscription order, switches the
                // client's product, and then runs the club-type flow. A null cardNumber throws at
                // the !!.
                Repository.changeClientProduct(
                    false,
                    card.cardNumber!!,
                    { _, _ ->
                        showDialogBasedClubType(chosenClub, block)
                    },
                    {
                        OneButtonDialog(
                            this@MainActivity,
                            OneButtonDialog.ERROR_OCCURED, message = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט"
                        ).show()
                    }
                )
            })
        bottomSheet.show(supportFragmentManager, "CardsBottomSheetDialog")
    }

    internal fun showVouchersBottomSheet(chosenClub: Club, block: () -> Unit) {
        val cards = mutableListOf<Card>()
        UserSingleton.containsSelectedVoucherList?.forEach {
            cards.add(
                Card(
                    it.recordId,
                    it.planName ?: "שובר",
                    "בתוקף עד ${it.endDate?.toDateAndTime()?.toDate()}",
                    it.parallelStatus?.toInt() == 2,
                    CardType.VOUCHER,
                    true
                )
            )
        }
        // Open the bottom sheet
        val bottomSheet =
            CardsBottomSheetFragment(cards, { card ->
                UserSingleton.isSubscriptionOrder = false
                // Same as the subscription sheet, but it marks a voucher order and passes true
                // when switching the product.
                Repository.changeClientProduct(
                    true,
                    card.cardNumber!!,
                    { _, _ ->
                        showDialogBasedClubType(chosenClub, block)
                    },
                    {
                        OneButtonDialog(
                            this@MainActivity,
                            OneButtonDialog.ERROR_OCCURED, message = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט"
                        ).show()
                    }
                )
            })
        bottomSheet.show(supportFragmentManager, "CardsBottomSheetDialog")
    }

    internal fun showSubAndVoucherBottomSheet(chosenClub: Club, block: () -> Unit) {
        val list = mutableListOf<Card>()
        val type = UserSingleton.userLoginData?.cardType_2
        val title =
            if (UserSingleton.numOfSubsWithSameClub > 1) "קופונים" else UserSingleton.userLoginData?.getCardTitle(
                UserSingleton.userLoginData?.cardType_2!!
            ).toString()
        // Two rows: subscriptions first, then vouchers. A title turns plural when more than one of
        // that kind fits the club. The !! throws if cardType_2 is null.
        list.add(Card(null, title, "", true, type))

        val title2 =
            if (UserSingleton.numOfVouchersWithSameClub > 1) "שוברים" else UserSingleton.userLoginData?.getCardTitle(
                CardType.VOUCHER
            ).toString()

        // The voucher row shows a validity date only when exactly one voucher fits the club.
        val date2 =
            if (UserSingleton.numOfVouchersWithSameClub == 1)
                "בתוקף עד ${UserSingleton.userActiveVoucher?.endDate?.toDateAndTime()?.toDate()}"
            else ""
        list.add(Card(null, title2, date2, false, CardType.VOUCHER))
        // Open the bottom sheet
        val bottomSheet =
            CardsBottomSheetFragment(list, { card ->
                UserSingleton.isSubscriptionOrder = card.isMultiClub
                // A kind with several matching products opens its own sheet for the exact product.
                // A single product goes straight to the club-type flow.
                if (UserSingleton.isSubscriptionOrder) {
                    if (UserSingleton.numOfSubsWithSameClub > 1) {
                        showSubsBottomSheet(chosenClub, block)
                        return@CardsBottomSheetFragment
                    }
                } else {
                    if (UserSingleton.numOfVouchersWithSameClub > 1) {
                        showVouchersBottomSheet(chosenClub, block)
                        return@CardsBottomSheetFragment
                    }
                }
                showDialogBasedClubType(chosenClub, block)
            })
        bottomSheet.show(supportFragmentManager, "CardsBottomSheetDialog")
    }

    /**
     * Fragments are placed in fragment_container, the same FrameLayout that addWebView adds the
     * card page to.
     */
    override fun getFragmentContainer(): Int = R.id.fragment_container

    fun showDialogBasedClubType(chosenClub: Club, block: () -> Unit) {
        if (app.isNetworkAvailable(this) {
            dismissProgressBar()
        }) {
            // Proceeds when location is usable or the club ignores distance; otherwise the
            // location dialog is shown. Nothing happens without a network.
            if ((getIsLocationAvailable() && isProviderEnabled() == true) || ignoreDistance(chosenClub)) {
                // Branches are tested in order and the first match wins, so a studio that is also
                // an RBox takes this branch, not the RBox-only one below. Every branch checks the
                // balance first.
                if (chosenClub.isStudio == true && (chosenClub.isRBox == true || chosenClub.isStudioFizikal == true)) { //order from studio or rbox, studio physical
                    checkBalance(chosenClub) {
                        // Non-prepaid users without a specific subscription who can choose a way
                        // and have choice type 1 get the basic-way dialog, whose buttons do
                        // nothing. Everyone else goes on to the classes screen.
                        if (UserSingleton.userLoginData?.isPrepaid == false && UserSingleton.userLoginData?.isSpecificSubscription == false &&
                            UserSingleton.userLoginData?.isClientCanChoiceWay == true && UserSingleton.userLoginData?.clientWayChoiceTypeID== 1) {
                            TwoButtonDialog(this,
                                TwoButtonDialog.TwoButtonDialogType.ORDER_STUDIO_WITH_BASIC_WAY,
                                onPositiveButtonClick = { },
                                onNegativeButtonClick = { }).show()
                        } else {
                            val bundle = bundleOf("club" to chosenClub)
                            ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)
                        }
                    }
                }
                else if (chosenClub.isClassSchedule == true && (chosenClub.isRBox == true || chosenClub.isStudioFizikal == true)) {
                    // A class-schedule club with RBox or Fizikal follows the same rules as the
                    // studio case above.
                    checkBalance(chosenClub) {
                        if (UserSingleton.userLoginData?.isPrepaid == false && UserSingleton.userLoginData?.isSpecificSubscription == false &&
                            UserSingleton.userLoginData?.isClientCanChoiceWay == true && UserSingleton.userLoginData?.clientWayChoiceTypeID== 1) {
                            TwoButtonDialog(this,
                                TwoButtonDialog.TwoButtonDialogType.ORDER_STUDIO_WITH_BASIC_WAY,
                                onPositiveButtonClick = { },
                                onNegativeButtonClick = { }).show()
                        } else {
                            val bundle = bundleOf("club" to chosenClub)
                            ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)
                        }
                    }
                }
                else if (chosenClub.isVenueClub == true && (chosenClub.isRBox == true || chosenClub.isStudioFizikal == true)) { //order from venue club with rbox or studio physical
                    checkBalance(chosenClub) {
                        // isClubInDistance already returns true when distance is ignored and shows
                        // its own error dialog when out of range. An out-of-range club just stops
                        // here.
                        if (!isClubInDistance(chosenClub)) {
                            if (!ignoreDistance(chosenClub)) {
                                return@checkBalance
                            }
                        }
                        block()
                    }
                }
                else if (chosenClub.isStudio == true) { //order from studio
                    checkBalance(chosenClub) {
                        if (UserSingleton.userLoginData?.isPrepaid == false && UserSingleton.userLoginData?.isSpecificSubscription == false &&
                            UserSingleton.userLoginData?.isClientCanChoiceWay == true && UserSingleton.userLoginData?.clientWayChoiceTypeID== 1) {
                            TwoButtonDialog(this,
                                TwoButtonDialog.TwoButtonDialogType.ORDER_STUDIO_WITH_BASIC_WAY,
                                onPositiveButtonClick = { },
                                onNegativeButtonClick = { }).show()
                        } else {
                            // A plain studio gets the order dialog. Confirming it dismisses the
                            // progress bar and runs block.
                            showOrderStudioDialog(OrderStudioDialog.OrderStudioDialogType.ORDER_STUDIO, chosenClub) {
                                dismissProgressBar()
                                block()
                            }
                        }
                    }

                } else if (chosenClub.isRBox == true && chosenClub.isStudioFizikal == true) { //order from rbox and studio physical
                    // RBox together with Fizikal, and RBox alone, open the classes screen under
                    // the same basic-way rule.
                    checkBalance(chosenClub) {
                        if (UserSingleton.userLoginData?.isPrepaid == false && UserSingleton.userLoginData?.isSpecificSubscription == false &&
                            UserSingleton.userLoginData?.isClientCanChoiceWay == true && UserSingleton.userLoginData?.clientWayChoiceTypeID== 1) {
                            TwoButtonDialog(this,
                                TwoButtonDialog.TwoButtonDialogType.ORDER_STUDIO_WITH_BASIC_WAY,
                                onPositiveButtonClick = { },
                                onNegativeButtonClick = { }).show()
                        } else {
                            val bundle = bundleOf("club" to chosenClub)
                            ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)
                        }
                    }
                } else if (chosenClub.isStudioFizikal == true) {
                    // A Fizikal-only club, like the venue and default cases, needs only the
                    // distance check before block.
                    checkBalance(chosenClub) {
                        if (!isClubInDistance(chosenClub) &&
                            !ignoreDistance(chosenClub)
                        ) {
                            return@checkBalance
                        }
                        block()
                    }
                } else if (chosenClub.isRBox == true) {
                    checkBalance(chosenClub) {
                        if (UserSingleton.userLoginData?.isPrepaid == false && UserSingleton.userLoginData?.isSpecificSubscription == false &&
                            UserSingleton.userLoginData?.isClientCanChoiceWay == true && UserSingleton.userLoginData?.clientWayChoiceTypeID== 1) {
                            TwoButtonDialog(this,
                                TwoButtonDialog.TwoButtonDialogType.ORDER_STUDIO_WITH_BASIC_WAY,
                                onPositiveButtonClick = { },
                                onNegativeButtonClick = { }).show()
                        } else {
                            val bundle = bundleOf("club" to chosenClub)
                            ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)
                        }
                    }
                } else {
                    checkBalance(chosenClub) {
                        if (!isClubInDistance(chosenClub)) {
                            if (!ignoreDistance(chosenClub)) {
                                return@checkBalance
                            }
                        }
                        block()
                    }
                }
            } else {
                // Reached when location is not usable and the club does not ignore distance.
                showNeedLocationServiceDialog()
            }
        }
    }

    fun confirmClubOrder(order: MobileOrderData,
                         success: () -> Unit) {
        // An order without an id sends no request, and success never runs.
        order.id?.let {
            Repository.performOrderConfirmationRequest(it) {
                success.invoke()
            }
        }
    }

    private fun loginToInstagram() {
        showProgressBar()
        val uri = Uri.parse(getString(R.string.dorrivan_instagram_link))
        var instagramIntent = Intent(Intent.ACTION_VIEW, uri)
        // Targets the Instagram app first and falls back to the plain link when no activity
        // handles the packaged intent.
        instagramIntent.setPackage("com.instagram.android")
        try {
            startActivity(instagramIntent)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dorrivan_instagram_link))))
        }
    }

    private fun tryCatch(action: String, tryAction: () -> Unit, catchAction: () -> Unit) {
        // Any Throwable is logged with the action name, as "Failed to <action>", and then
        // catchAction runs.
        try {
            tryAction()
        } catch (exc: Throwable) {
            Log.e(":::tryCatch", "Failed to $action. ${exc.message}", exc)
            catchAction()
        }
    }

    private fun newFacebookIntent(pm: PackageManager, url: String): Intent {
        var uri = Uri.parse(url)
        try {
            val applicationInfo =
                pm.getApplicationInfo("com.facebook.katana", 0)
            // An installed, enabled Facebook app gets the link wrapped in its fb scheme. A missing
            // app throws NameNotFoundException, which is ignored, and the plain URL is kept.
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=$url")
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        return Intent(Intent.ACTION_VIEW, uri)
    }
}
