/*
 * Shows the detail screen for one club: it reads its arguments, asks SingleClubViewModel for the
 * club data, and fills the views when the data arrives. A club id posted from onArguments reaches
 * an observer set in onViewCreated, which loads the data; the clubData observer then runs
 * onGetDetailedClubInfoSuccess. That method stores the result in singleClubDetails, which every
 * click handler and init method reads afterwards. Distance is worked out on a background
 * coroutine, and the text is refreshed on the main thread and again on each later resume. A web
 * view can be laid over the activity's fragment container, and it is closed by the back key or the
 * toolbar close button.
 */
package il.co.dorrivan.dorrivan.fragments.singleClubFragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.models.ClubType
import il.co.dorrivan.dorrivan.models.DetailedClubInfo
import il.co.dorrivan.dorrivan.utils.NoSuggestionsWebView
import il.co.dorrivan.dorrivan.utils.PermissionActivity
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.callNumber
import unnamed.dpToPx
import unnamed.gone
import unnamed.onSafeClickListener
import unnamed.show
import unnamed.toDateFromFormattedString

class SingleClubFragment : BaseFragment() {

    /**
     * Built from the club's images in initViewPager; stays null when there are no images or no
     * activity.
     */
    private var mPagerAdapter: PagerAdapter? = null
    private var singleClubCatAdapter: SingleClubAdapter? = null
    lateinit var singleClubViewModel: SingleClubViewModel
    /**
     * Non-null only while a web page overlay is attached to the activity's fragment container; the
     * back-key handler and closeWebView both test and reset it.
     */
    var webView: NoSuggestionsWebView? = null
    /**
     * Lets onResume skip the first resume, when the distance is not yet computed, and refresh it
     * on every later one.
     */
    private var isFirstEntry = true
    /**
     * Filled by the bundleClubId observer, not by onArguments directly; used to look up the club
     * and its orders in UserSingleton and to open the main screen.
     */
    var clubId: String? = ""
    var terminalId: String? = ""
    var binType: String? = ""
    var clubName: String? = ""
    var areaId: String? = ""
    /**
     * False turns the screen view-only: the enter and star controls are hidden and the navigation
     * button becomes a close button that pops back past the "SearchFragmentNew" entry.
     */
    var isReadWriteMode: Boolean = true
    /**
     * Starts as an empty instance so click handlers have an object before the server reply
     * arrives; onGetDetailedClubInfoSuccess replaces it.
     */
    internal var singleClubDetails: DetailedClubInfo? = DetailedClubInfo()
    /**
     * Set to false only when a web view is opened without a back option.
     */
    private var webViewHaveBackOption: Boolean = true


    /**
     * Reads singleClubViewModel, so onCreate must already have run when this is called.
     */
    override fun onArguments(bundle: Bundle) {
        super.onArguments(bundle)
        // postValue delivers on the main thread later; LiveData keeps the value, so the observer
        // added in onViewCreated still receives it and loads the club.
        singleClubViewModel.bundleClubId.postValue(bundle.getString("clubId"))
        binType = bundle.getString("binType")
        terminalId = bundle.getString("terminal")
        clubName = bundle.getString("ClubName")
        areaId = bundle.getString("areaId")
        isReadWriteMode = bundle.getBoolean("isReadWriteMode", true)
        // These view lookups do nothing when the view is not yet created; clickListener applies
        // the same button setup in onViewCreated.
        if (isReadWriteMode) {
            view?.findViewById<ImageView>(R.id.navigation_btn_single)?.onSafeClickListener {
                mainActivity?.checkDrawer()
            }
        } else {
            view?.findViewById<LinearLayout>(R.id.club_enter_club_iv)?.visibility =
                View.INVISIBLE
            view?.findViewById<ImageView>(R.id.club_star_iv)?.gone()

            view?.findViewById<ImageView>(R.id.navigation_btn_single)?.apply {
                setImageResource(R.drawable.close_circle_icon)
                translationX = 10.dpToPx(context).toFloat()
                scaleX = 0.8f
                scaleY = 0.7f
                onSafeClickListener {
                    // Inclusive pop removes the "SearchFragmentNew" entry and everything above it,
                    // this screen included.
                    mainActivity?.supportFragmentManager?.popBackStack(
                        "SearchFragmentNew",
                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                    )
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        singleClubViewModel = ViewModelProvider(this)[SingleClubViewModel::class.java]
    }


    /**
     * Listeners must be set before the observers, since data can arrive as soon as observation
     * starts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        clickListener(view)
        mainActivity?.addFragmentToList("single club")


        // Each new club id triggers a fresh data request from the view model.
        singleClubViewModel.bundleClubId.observe(viewLifecycleOwner, Observer { clubCode ->
            clubId = clubCode
            singleClubViewModel.getSingleClubData(clubCode)

        })

        // A null value means nothing is loaded yet, so the screen is left as it is.
        singleClubViewModel.clubData.observe(viewLifecycleOwner, Observer { clubDetails ->
            if (clubDetails == null) return@Observer
            onGetDetailedClubInfoSuccess(view, clubDetails)
        })

        // Dates are shown only for a club found in the cached club list by the current clubId; if
        // none matches, the progress bar is dismissed and no picker appears.
        singleClubViewModel.datesData.observe(viewLifecycleOwner, Observer { bDates ->
            if (bDates == null) return@Observer
            mainActivity?.dismissProgressBar()
            val clubData = UserSingleton.clubsData?.clubList?.firstOrNull { it.recordId == clubId }
            clubData?.let {
                mainActivity?.showDatePickerDialog(bDates, clubData)
            }
        })

        // An empty message counts as no error; any other text shows a dialog whose action leaves
        // the screen.
        singleClubViewModel.errorMessage.observe(viewLifecycleOwner, Observer {
            if (it.isEmpty()) return@Observer
            mainActivity?.showErrorDialog(it, { mainActivity?.onBackPressed() })
        })
    }

    /**
     * LiveData would give its last value to the observer of a recreated view and reopen the date
     * picker, so the value is cleared here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        singleClubViewModel.datesData.value = null
    }

    /**
     * In view-only mode the chat button is hidden again on every resume.
     */
    override fun onResume() {
        super.onResume()
        if (!isReadWriteMode){
            mainActivity?.whatsappFab?.gone()
        }
        if (!isFirstEntry)
            checkLocation()
        else isFirstEntry = false
    }

    /**
     * Wires every click and key handler on the fragment root; it runs once per created view.
     */
    private fun clickListener(myView: View) {
        myView.run {
            // The root view must hold focus, or the key listener below never receives back or
            // escape.
            isFocusableInTouchMode = true
            requestFocus()
            // Back/escape closes an open web view instead of leaving the screen
            setOnKeyListener { _, keyCode, _ ->
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                        webView?.let {
                            it.gone()
                            mainActivity?.findViewById<FrameLayout>(R.id.fragment_container)
                                ?.removeView(it)
                            webView = null
                            mainActivity?.apply {
                                findViewById<View>(R.id.toolbar_container)?.gone()
                                findViewById<Group>(R.id.toolbar_group)?.gone()
                            }
                            // Returning true consumes the key so the screen stays; returning false
                            // below lets normal back handling leave it.
                            return@setOnKeyListener true
                        }
                    }
                }
                false
            }

            // Picks a page to open: the club's site URL if set, otherwise a Facebook or Instagram
            // link found in the notes, otherwise a dialog saying there is no link.
            findViewById<ImageView>(R.id.club_webView)?.onSafeClickListener {
                val url = when {
                    // Keeps the text after the last space, so "Site: abc" gives "abc"; with no
                    // space lastIndexOf is -1, and +1 makes the whole string the URL.
                    singleClubDetails?.siteUrl!!.isNotEmpty() -> singleClubDetails?.siteUrl!!.substring(
                        singleClubDetails?.siteUrl!!.lastIndexOf(
                            ' '
                        ) + 1
                    )
                    else -> {
                        // When several notes match, the later note overwrites the earlier one, so
                        // the last Facebook and last Instagram link win.
                        var facebookUrl: String = ""
                        var instaUrl: String = ""
                        singleClubDetails?.isImportantToNoteList.let {
                            it?.forEach { sentence ->
                                if (sentence.contains(("לינק לפייסבוק:")) ||
                                    sentence.contains("https://www.facebook.com/") ||
                                    sentence.contains("https://m.facebook.com/")) {
                                    // Same last-space rule as the site URL: a labelled note gives
                                    // only the link after the label.
                                    facebookUrl = if (sentence.contains(" ")) {
                                        sentence.substring(sentence.lastIndexOf(' ') + 1)
                                    } else {
                                        sentence
                                    }
                                } else if (sentence.contains(("לינק לאינסטגרם:")) ||
                                    sentence.contains("https://www.instagram.com/")) {
                                    instaUrl = if (sentence.contains(" ")) {
                                        sentence.substring(sentence.lastIndexOf(' ') + 1)
                                    } else {
                                        sentence
                                    }
                                }
                            }
                        }
                        // Facebook is preferred over Instagram; this returns from the whole click
                        // handler, so the url check below runs only for the site URL branch.
                        return@onSafeClickListener when {
                            facebookUrl.isNotEmpty() -> {
                                addWebView(true, facebookUrl)
                            }
                            instaUrl.isNotEmpty() -> {
                                addWebView(true, instaUrl)
                            }
                            else -> {
                                OneButtonDialog(mainActivity, OneButtonDialog.CLUB_WEB_URL).show()
                            }
                        }
                    }
                }
                if (url.isNotEmpty()) {
                    addWebView(true, url)
                } else {
                    OneButtonDialog(mainActivity, OneButtonDialog.CLUB_WEB_URL).show()
                }
            }

            findViewById<ImageView>(R.id.mainWhatsapps)?.onSafeClickListener { }

            if (isReadWriteMode) {
                findViewById<ImageView>(R.id.navigation_btn_single)?.onSafeClickListener {
                    mainActivity?.checkDrawer()
                }
            } else {
                findViewById<ImageView>(R.id.navigation_btn_single)?.apply {
                    setImageResource(R.drawable.close_circle_icon)
                    translationX = 10.dpToPx(context).toFloat()
                    scaleX = 0.8f
                    scaleY = 0.7f
                    onSafeClickListener {
                        mainActivity?.supportFragmentManager?.popBackStack(
                            "SearchFragmentNew",
                            FragmentManager.POP_BACK_STACK_INCLUSIVE
                        )
                    }
                }

            }
            findViewById<ImageView>(R.id.back_btn_single)?.onSafeClickListener {
                mainActivity?.onBackPressed()
            }

            // The star toggles the favorite state locally first and then tells the server; the
            // icon is redrawn only when the server replies.
            findViewById<ImageView>(R.id.club_star_iv)?.onSafeClickListener {
                if (app.isNetworkAvailable(
                        activity,
                        { mainActivity?.dismissProgressBar() }
                    )
                ) {
                    // "1" asks the server to add the favorite and "0" to remove it.
                    var addOrRemove = "0"

                    // An unknown (null) state is treated as not favorite, so the click adds it.
                    when (singleClubDetails?.isFavorite) {
                        true -> {
                            addOrRemove = "0"
                            singleClubDetails?.isFavorite = false
                        }
                        false -> {
                            addOrRemove = "1"

                            singleClubDetails?.isFavorite = true
                        }
                        null -> {
                            addOrRemove = "1"

                            singleClubDetails?.isFavorite = true
                        }
                    }
                    // Nothing is sent when the club has no record id, but the local flag has
                    // already been flipped.
                    singleClubDetails?.recordID?.let {
                        try {
                            // The callback passes this club's record id and the chosen action to
                            // onSendFavoriteSuccess; the record id it receives from the server is
                            // not used.
                            Repository.sendFavorite(
                                it,
                                addOrRemove,
                                { errorNumber, recordId ->
                                    onSendFavoriteSuccess(myView, errorNumber, it, addOrRemove)
                                }
                            )
                        } catch (e: Exception)
                        {
                            e.printStackTrace()
                        }
                    }
                }
            }

            // The geo URI with a 0,0 center and a query of "lat, lng" lets any map app search that
            // point, and the chooser lets the user pick the app.
            findViewById<ImageView>(R.id.club_navigate_iv)?.onSafeClickListener {

                val gmmIntentUri =
                    Uri.parse("geo:0,0?q=${singleClubDetails?.latitude}, ${singleClubDetails?.longitude}")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                ContextCompat.startActivity(
                    activity as MainActivity,
                    Intent.createChooser(mapIntent, getString(R.string.choose_navigation_app)),
                    null
                )
            }

            // Entry rules in order: demo users get a dialog, users who are not logged in get
            // nothing, prepaid users go to the main screen with this club and area, and everyone
            // else goes through the order check below.
            findViewById<AppCompatTextView>(R.id.enter_club_btn_click)?.onSafeClickListener {
                mainActivity?.apply {
                    when {
                        isUserDemo() -> {
                            showDemoDialog()
                        }
                        UserSingleton.userLoginData == null -> {
                        }
                        UserSingleton.userLoginData?.isPrepaid == true -> {

                            open(
                                MainScreenFragment(),
                                bundleOf(
                                    "KEY_CLICKED_ENTER_CLUB" to true,
                                    "KEY_CLUB_ID" to this@SingleClubFragment.clubId,
                                    "KEY_CITY_ID" to this@SingleClubFragment.areaId
                                )
                            )
                        }
                        else -> {
                            // Without this club in the cached list the click does nothing.
                            val club =
                                UserSingleton.clubsData?.clubList?.firstOrNull { it.recordId == this@SingleClubFragment.clubId }
                                    ?: return@onSafeClickListener
                            // Looks for an order for this club supplied today; an order whose date
                            // is missing or cannot be parsed maps to time 0, which is never today.
                            val clubOrder =
                                mainActivityViewModel?.orders?.value?.firstOrNull {
                                    it.clubId.toString() == club.recordId && DateUtils.isToday(it.supplyDate?.toDateFromFormattedString()?.time ?: 0L)
                                }

                            // Studio-type clubs with an order for today go straight to the main
                            // screen; any other case first goes through onEnterClubClicked, which
                            // gets the same navigation as its callback.
                            if ((club.type == ClubType.STUDIO_FIZIKAL || club.type == ClubType.R_BOX) && clubOrder != null) {
                                mainActivity?.goToMainWithClub(club)
                            } else if (club.type == ClubType.STUDIO && clubOrder != null) {
                                mainActivity?.goToMainWithClub(club)
                            } else {
                                onEnterClubClicked(
                                    club,
                                    { goToMainWithClub(club) }
                                )
                            }
                        }
                    }
                }
            }

            // The phone icon and the phone number text both ask for the call permission each time
            // and dial only when it is granted.
            findViewById<ImageView>(R.id.club_call_iv)?.onSafeClickListener {
                this@SingleClubFragment.context?.let {
                    PermissionActivity.startPermissionsForResult(
                        it,
                        arrayOf(Manifest.permission.CALL_PHONE),
                        { granted -> if (granted) callNumber() }
                    )
                }

            }
            findViewById<TextView>(R.id.club_phone)?.onSafeClickListener {
                this@SingleClubFragment.context?.let {
                    PermissionActivity.startPermissionsForResult(
                        it,
                        arrayOf(Manifest.permission.CALL_PHONE),
                        { granted -> if (granted) callNumber() }
                    )
                }
            }
        }
    }

    /**
     * A missing phone number is passed on as an empty string.
     */
    internal fun callNumber() {
        mainActivity?.let {
            val phoneNumber = singleClubDetails?.phone ?: ""

            it.callNumber(phoneNumber)
        }
    }

    /**
     * The pager lambda hides the pager when the adapter calls it.
     */
    private fun initViewPager(view: View) {

        mPagerAdapter = if (activity != null && singleClubDetails?.images != null)
            SlidingPagerAdapter(
                activity as Activity,
                singleClubDetails?.images!!,
                { view.findViewById<ViewPager>(R.id.viewPager)?.gone() }
            ) else null

        view.findViewById<ViewPager>(R.id.viewPager)?.adapter = mPagerAdapter

        // Dots are bound only when the pager has an adapter, so a club without images gets no
        // indicator.
        if (view.findViewById<ViewPager>(R.id.viewPager) != null && view.findViewById<ViewPager>(R.id.viewPager)?.adapter != null)
            view.findViewById<SpringDotsIndicator>(R.id.dots_indicator)
                ?.setViewPager(view.findViewById<ViewPager>(R.id.viewPager))
    }

    /**
     * Fills the text views from singleClubDetails. Optional sections are shown only when their
     * value is present, and otherwise they are hidden or left as the layout sets them.
     */
    private fun initView(view: View) {

        checkStar(view)

        // A latitude of exactly "0" hides the navigate button; other values keep it visible.
        if (singleClubDetails?.latitude == "0")
            view.findViewById<ImageView?>(R.id.club_navigate_iv)?.gone()

        view.findViewById<TextView?>(R.id.club_phone)?.text = singleClubDetails?.phone
        view.findViewById<AppCompatTextView>(R.id.club_title)?.text = singleClubDetails?.name
        view.findViewById<AppCompatTextView>(R.id.club_address)?.text = getString(R.string.address, (singleClubDetails?.address ?: ""))
        view.findViewById<AppCompatTextView>(R.id.club_type)?.text = "סוג מועדון: " + singleClubDetails?.clubTypeName

        // Each note ends with a newline, so the text also ends with a trailing line break.
        var infoText = ""
        singleClubDetails?.isImportantToNoteList?.forEach {
            infoText += "$it\n"
        }

        view.findViewById<TextView?>(R.id.club_info)?.text = infoText
        view.findViewById<TextView?>(R.id.little_on_club_info)?.text = singleClubDetails?.textAbout

        if (!singleClubDetails?.openingHoursSundayToThursday.isNullOrEmpty()) {
            view.findViewById<TextView?>(R.id.club_hours)?.show()
            view.findViewById<TextView?>(R.id.club_hours_a)?.show()
            // A left-to-right mark goes before every colon so that times such as 08:00 keep their
            // order inside right-to-left text.
            view.findViewById<TextView?>(R.id.club_hours_a)?.text =
                singleClubDetails?.openingHoursSundayToThursday?.replace(":", "\u200E:")
        } else {
            view.findViewById<TextView?>(R.id.club_hours_a)?.gone()
        }

        if (!singleClubDetails?.openingHoursFriday.isNullOrEmpty()) {
            view.findViewById<TextView?>(R.id.club_hours)?.show()
            view.findViewById<TextView?>(R.id.club_hours_f)?.show()
            view.findViewById<TextView?>(R.id.club_hours_f)?.text =
                singleClubDetails?.openingHoursFriday?.replace(":", "\u200E:")
        } else {
            view.findViewById<TextView?>(R.id.club_hours_f)?.gone()
        }

        if (!singleClubDetails?.openingHoursSaturday.isNullOrEmpty()) {
            view.findViewById<TextView?>(R.id.club_hours)?.show()
            view.findViewById<TextView?>(R.id.club_hours_s)?.show()
            view.findViewById<TextView?>(R.id.club_hours_s)?.text =
                singleClubDetails?.openingHoursSaturday?.replace(":", "\u200E:")
        } else {
            view.findViewById<TextView?>(R.id.club_hours_s)?.gone()
        }

        // Only the literal strings "true" and "false" set the text; any other non-empty value
        // hides the view, and an empty or null value leaves it unchanged.
        if (!singleClubDetails?.invalidParking.isNullOrEmpty()) {
            if (singleClubDetails?.invalidParking == "true") {
                view.findViewById<TextView?>(R.id.club_handicap)?.show()
                view.findViewById<TextView?>(R.id.club_handicap)?.text = getString(R.string.there_is)
            } else if (singleClubDetails?.invalidParking == "false") {
                view.rootView?.findViewById<TextView?>(R.id.club_handicap)?.text =
                    getString(R.string.there_isnt)
            } else {
                view.findViewById<TextView?>(R.id.club_handicap)?.gone()
            }
        }

        if (!singleClubDetails?.parking.isNullOrEmpty()) {
            if (singleClubDetails?.parking == "true") {
                view.findViewById<TextView?>(R.id.club_parking)?.text = getString(R.string.there_is)
            } else if (singleClubDetails?.parking == "false") {
                view.rootView?.findViewById<TextView?>(R.id.club_parking)?.text =
                    getString(R.string.there_isnt)
            } else {
                view.findViewById<TextView?>(R.id.club_parking)?.gone()
            }
        }

        // The contact label and the address are shown only when an email exists; otherwise just
        // the address view is hidden.
        if (!singleClubDetails?.email.isNullOrEmpty()) {
            view.findViewById<TextView?>(R.id.contact)?.show()
            view.findViewById<TextView?>(R.id.club_contact)?.show()
            view.findViewById<TextView?>(R.id.club_contact)?.text = singleClubDetails?.email
        } else {
            view.findViewById<TextView?>(R.id.club_contact)?.gone()
        }
    }

    /**
     * Any value other than true, null included, shows the inactive star.
     */
    private fun checkStar(view: View) {

        when (singleClubDetails?.isFavorite) {
            true -> {
                view.findViewById<ImageView?>(R.id.club_star_iv)
                    ?.setImageResource(R.drawable.star_activ)
            }
            else -> {
                view.findViewById<ImageView?>(R.id.club_star_iv)
                    ?.setImageResource(R.drawable.star_not_activ)
            }
        }

    }

    /**
     * Computes the distance off the main thread and then switches back to Main for checkLocation,
     * because only the main thread may touch views.
     */
    private fun addDistanceToClubData(){
        CoroutineScope(Dispatchers.Default).launch {
            mainActivity?.mainActivityViewModel?.let {
                singleClubDetails?.apply {
                    // The distance stays null unless both coordinates are present and numeric.
                    distance = longitude?.toDoubleOrNull()?.let { longitude ->
                        latitude?.toDoubleOrNull()?.let { lat ->
                            // Fallback coordinates when the user's location is unknown
                            it.getDistance(
                                it.latLong.value?.latitude ?: 32.0853,
                                it.latLong.value?.longitude ?: 34.781769,
                                lat,
                                longitude
                            )
                        }
                    }
                }
            }
            // Runs after the distance is set, so the text shows the new value.
            CoroutineScope(Dispatchers.Main).launch {
                checkLocation()
            }
        }
    }


    /**
     * Writes the distance label: the formatted distance when location is available, otherwise an
     * empty text that clears any earlier value.
     */
    internal fun checkLocation(){
        var myDistance = ""
        view?.findViewById<AppCompatTextView>(R.id.club_distance)?.let { distanceClub ->
            if (mainActivity?.getIsLocationAvailable() == true) {
                // One decimal place, so a distance of 2.36 gives "2.4".
                val distance = String.format("%.1f", singleClubDetails?.distance)
                myDistance =
                    getString(R.string.num_of_km_from_your_location, distance)
            }
            distanceClub.text = myDistance
        }
    }

    /**
     * With no activity nothing changes; a null category list sets a null adapter, which empties
     * the list.
     */
    private fun initCategoriesAdapter(view: View) {

        if (mainActivity == null) return

        singleClubCatAdapter = singleClubDetails?.mainCatList?.let {
            SingleClubAdapter(
                activity,
                it
            )
        }

        view.findViewById<RecyclerView>(R.id.single_club_rv)?.adapter = singleClubCatAdapter
    }

    /**
     * singleClubDetails must be set first, because every init step after it reads that field.
     */
    private fun onGetDetailedClubInfoSuccess(view: View, clubDetails: DetailedClubInfo) {

        singleClubDetails = clubDetails

        mainActivity?.dismissProgressBar()

        initViewPager(view)

        // Runs in the background and does not block initView; the distance text fills in once it
        // is computed.
        addDistanceToClubData()

        initView(view)

        initCategoriesAdapter(view)
    }

    /**
     * Handles the server reply to a favorite change and keeps the shared club list and favorites
     * in step with singleClubDetails.
     */
    internal fun onSendFavoriteSuccess(
        view: View,
        errorNumber: String,
        clubId: String?,
        addOrRemove: String
    ) {
        if (app.isNetworkAvailable(activity, { mainActivity?.dismissProgressBar() })) {
            // Only "0" counts as success; any other code leaves the club list, the dialogs and the
            // star icon unchanged.
            if (errorNumber == "0") {
                // Each club in the list with a matching record id is updated and gets a dialog
                // named after clubName, and favorites are checked again after each match.
                mainActivity?.mainActivityViewModel?.allClubs?.value?.forEach { club ->
                    if (club.recordId == clubId) {
                        if (addOrRemove == "0") {
                            club.isFavorite = false
                            OneButtonDialog(
                                activity,
                                OneButtonDialog.CLUB_DELETED,
                                clubName
                            ).show()
                        } else if (addOrRemove == "1") {
                            club.isFavorite = true
                            OneButtonDialog(
                                activity,
                                OneButtonDialog.CLUB_ADDED,
                                clubName
                            ).show()
                        }
                        mainActivity?.sharedViewModel?.checkFavorites()
                    }
                }
                // Redraws from singleClubDetails, which the star click has already flipped.
                checkStar(view)
            }
        }
    }

    /**
     * Opens a URL over the activity's fragment container and turns the activity toolbar's
     * navigation button into a close button. Only the first call creates and loads the web view;
     * while one is open, a later call does not load its URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun addWebView(
        withBackOption: Boolean = true,
        url: String
    ) {
        mainActivity?.showProgressBar()
        try {
            if (webView == null) {
                mainActivity?.findViewById<Group>(R.id.toolbar_group)?.show()
                mainActivity?.findViewById<View>(R.id.toolbar_container)?.show()
                mainActivity?.findViewById<ImageView>(R.id.back_btn)?.gone()
                mainActivity?.findViewById<ImageView>(R.id.navigation_btn)?.apply {
                    setImageResource(R.drawable.xx)
                    scaleX = 0.7f
                    scaleY = 0.7f
                    onSafeClickListener {
                        closeWebView()
                    }
                }
                // Without a back option the close button is hidden as well, so the back key is
                // then the only way to close the page.
                if (!withBackOption) {
                    webViewHaveBackOption = withBackOption
                    mainActivity?.findViewById<ImageView>(R.id.navigation_btn)?.visibility =
                        View.GONE
                }
                webView = context?.let { NoSuggestionsWebView(it) }
                val settings = webView?.settings
                // Saved form data is cleared, and new passwords and form input are not saved, so
                // nothing typed into these pages is kept.
                WebViewDatabase.getInstance(context)?.clearFormData()
                settings?.javaScriptEnabled = true
                settings?.setSavePassword(false)
                settings?.setSaveFormData(false)
                settings?.loadWithOverviewMode = true
                settings?.useWideViewPort = true
                webView?.setBackgroundColor(Color.parseColor("#ffffff"))
                webView?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
                webView?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                mainActivity?.findViewById<FrameLayout>(R.id.fragment_container)?.addView(webView)
                webView?.loadUrl(url)
            }
            // The progress bar shown at the start is dismissed when a page finishes loading.
            webView?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    mainActivity?.dismissProgressBar()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            mainActivity?.dismissProgressBar()
        }
    }

    /**
     * Removes the overlay and hides the toolbar container; setting webView to null lets addWebView
     * create a new one next time.
     */
    fun closeWebView() {
        webView?.gone()
        mainActivity?.findViewById<FrameLayout>(R.id.fragment_container)?.removeView(webView)
        webView = null
        mainActivity?.apply {
            findViewById<View>(R.id.toolbar_container)?.gone()
        }
    }

    /**
     * Layout resource that BaseFragment inflates for this screen.
     */
    override fun getLayout(): Int {
        return R.layout.fragment_single_club
    }
}
