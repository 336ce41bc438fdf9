/*
 * Shows the clubs on a Google map with a scrolling club list below it, and picks which clubs to
 * show from a mode and an id string that it copies from MainActivity. onResume installs a fresh
 * SupportMapFragment and asks it for the map. onMapReady then fills the activity's
 * selectedClubToShow list for the current mode, rebuilds listOfMarkers, draws the pins and the
 * camera move, and rebuilds the adapter. Marker taps and list-row taps narrow the map, the list
 * and the shared selection to one club, and the filter icon widens them again to all clubs. The
 * selection list, listOfMarkers and mMap are shared by all these paths, and mMap must be set by
 * onMapReady before any of them runs.
 */
package il.co.dorrivan.dorrivan.fragments.mapFragment

import android.Manifest
import android.animation.LayoutTransition
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.SharedViewModel
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.CardsBottomSheetFragment
import il.co.dorrivan.dorrivan.fragments.listFragment.ListFragment
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.SearchFragmentNew
import il.co.dorrivan.dorrivan.fragments.singleClubFragment.SingleClubFragment
import il.co.dorrivan.dorrivan.models.Card
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.ClubType
import il.co.dorrivan.dorrivan.models.MyMarker
import il.co.dorrivan.dorrivan.models.WayType
import il.co.dorrivan.dorrivan.utils.CUSTOM_LATITUDE
import il.co.dorrivan.dorrivan.utils.CUSTOM_LONGITUDE
import il.co.dorrivan.dorrivan.utils.PermissionActivity
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import il.co.dorrivan.dorrivan.utils.main
import kotlinx.android.synthetic.main.fragment_map.*
import unnamed.delay
import unnamed.dpToPx
import unnamed.gone
import unnamed.onSafeClickListener
import unnamed.show
import unnamed.splitList
import unnamed.toDateFromFormattedString

class MapFragment : BaseFragment(), OnMapReadyCallback, MapAdapter.MapClubClickListener {

    /**
     * The user's own location pin, tagged "me". It is kept so the location-provider callbacks can
     * remove the old pin before adding a new one.
     */
    private var myMarker: Marker? = null

    /**
     * The club whose enter action was last tapped. The datesData observer reads it to decide which
     * club the date picker opens for.
     */
    var clickedClub: Club? = null

    /**
     * Values of showOnMapType. They choose the branch in onMapReady and in addMarkersToList, and
     * addMarkersToMap reads them to choose the camera move.
     */
    companion object {
        const val LOGGED_FROM_MAIN_SCREEN: Int = 0 // This is when user opens map from main activity directly
        const val RETURN_FROM_CLUB_SEARCH: Int = 1 // This is when user opens map from club search bar directly
        const val RETURN_FROM_CATEGORY_SEARCH: Int = 2 // This is when user opens map from category search bar directly
        const val RETURN_FROM_CITY_SEARCH: Int =
            3 // This is when user opens map from city search bar directly
        const val ON_UNFILTER_CLICK: Int =
            4 // This is when user removes the filter
        /**
         * Only addMarkersToList handles this value. The when in onMapReady has no branch for it.
         */
        const val ON_ITEM_OF_ADAPTER_CLICKED: Int =
            5
    }

    /**
     * The child map fragment. onPause sets it to null, so onResume looks it up again after putting
     * in a new one.
     */
    private var mapFragment: SupportMapFragment? = null
    /**
     * Copied from the activity's clubIdOrCategoryId. It holds one club recordId for club search, a
     * string that splitList turns into recordIds for category search, and an areaID for city
     * search.
     */
    private var clubIdFromSearchFrag = ""
    /**
     * Starts from the activity's showMapType. The filter icon switches it to ON_UNFILTER_CLICK, so
     * a later onMapReady, for example after the next resume, takes the unfilter branch.
     */
    private var showOnMapType = LOGGED_FROM_MAIN_SCREEN

    /**
     * Assigned only in onMapReady. addMyLocation, addMarkersToMap, setMyMarker and the click
     * handlers all read it, so they throw UninitializedPropertyAccessException if they run before
     * the map is ready.
     */
    private lateinit var mMap: GoogleMap
    /**
     * The club pins waiting to be drawn. addMarkersToList and the filter icon rebuild it, and
     * addMarkersToMap reads it only inside its delayed block.
     */
    private val listOfMarkers = ArrayList<MyMarker>()
    /**
     * Set from the "WAY_TYPE" argument. When it is not null the screen runs in a restricted mode,
     * and the value BASIC also drops clubs whose isStudio or isRBox is true in the club search,
     * city search and unfilter paths.
     */
    var wayType: WayType? = null

    lateinit var sharedViewModel: SharedViewModel
    lateinit var mapFragmentViewModel: MapFragmentViewModel

    /**
     * Builds a new adapter on every call instead of updating the old one, with clubs sorted by
     * areaName. For example, clubs with areaName "B" then "A" are listed as A, B. The adapter gets
     * isReadWriteMode true only while wayType is null.
     */
    private fun initAdapter(selectedClubToShow: List<Club>) {
        mapAdapter = MapAdapter(
            activity = activity,
            clubList = selectedClubToShow.sortedBy { it.areaName },
            listener = this,
            isReadWriteMode = wayType == null
        )
        // If the synthetic view is null because the view is gone, the adapter is still stored in
        // mapAdapter but is not attached to any list.
        map_recycler?.adapter = mapAdapter
        map_recycler?.invalidate()
    }

    /**
     * Default camera zoom is 15. onMapReady clamps the zoom to between 11 and 18, and a list-row
     * tap zooms all the way to 18.
     */
    var defaultZoomLevel = 15f
    var maxZoomInLevel = 18f
    private var maxZoomOutLevel = 11f
    var mapAdapter: MapAdapter? = null

    /**
     * Icon for club pins. The user's own pin uses the blue user drawable in addMyLocation instead.
     */
    private fun getLocationPin(): BitmapDescriptor {
        return BitmapDescriptorFactory.fromResource(R.drawable.location_pin)
    }

    /**
     * Returns true exactly when wayType was set from the arguments.
     */
    fun isReadWriteMode(): Boolean = wayType != null

    override fun getLayout(): Int = R.layout.fragment_map

    /**
     * Turning on CHANGING transitions makes size changes of child views animate. The apply block
     * copies the activity's mode and id into this fragment's fields before the click listeners are
     * set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as? ViewGroup)?.layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)
        getMainActivity()?.apply {
            if (wayType != null) {
                // In restricted mode the side drawer cannot be opened by swiping.
                findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
            addFragmentToList("map")
            showOnMapType = showMapType
            clubIdFromSearchFrag = clubIdOrCategoryId
            this.showMapType = getMainActivity()?.showMapType ?: 0
            this.clubIdOrCategoryId = getMainActivity()?.clubIdOrCategoryId.toString()
        }
        clickListeners(view)
    }

    /**
     * Only a WayType value stored under "WAY_TYPE" changes wayType, and without one the normal
     * screen stays as it is. In restricted mode the WhatsApp button, the list icon and the search
     * button are hidden, and the navigation button turns into a smaller close button.
     */
    override fun onArguments(bundle: Bundle) {
        super.onArguments(bundle)
        (bundle.get("WAY_TYPE") as? WayType)?.let { wayType = it }
        if (wayType == null) return
        getMainActivity()?.whatsappFab?.gone()
        list_icon?.gone()
        search_button?.gone()
        navigation_btn_map?.apply {
            setImageResource(R.drawable.close_circle_icon)
            translationX = 10.dpToPx(context).toFloat()
            scaleX = .8f
            scaleY = .7f
            onSafeClickListener {
                val supportFragmentManager = getMainActivity()?.supportFragmentManager
                // POP_BACK_STACK_INCLUSIVE pops the back-stack entry named "SearchFragmentNew"
                // together with every entry above it. If no entry has that name, nothing is
                // popped.
                supportFragmentManager?.popBackStack("SearchFragmentNew", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
    }

    /**
     * The shared view model is scoped to the activity, and the call throws if the fragment has no
     * activity.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        sharedViewModel = ViewModelProvider(activity ?: throw Exception("Invalid Activity"))[SharedViewModel::class.java]
        // Passes the current non-null value back through the setter. A null value is left alone.
        sharedViewModel.isEnterClubDialogOpened.value?.apply {
            sharedViewModel.setIsEnterClubDialogOpened(this)
        }
        // This view model is scoped to the fragment. Its observers are tied to the view lifecycle,
        // so they stop when the view is destroyed.
        mapFragmentViewModel = ViewModelProvider(this)[MapFragmentViewModel::class.java]
        // A null value is ignored. A non-null value closes the progress bar, and then opens the
        // date picker only if clickedClub is set.
        mapFragmentViewModel.datesData.observe(viewLifecycleOwner, { datesData ->
            if (datesData != null) {
                getMainActivity()?.dismissProgressBar()
                clickedClub?.apply {
                    getMainActivity()?.showDatePickerDialog(datesData, this)
                }
            }
        })
        mapFragmentViewModel.errorMessage.observe(viewLifecycleOwner, {
            getMainActivity()?.showErrorDialog(it)
        })
    }

    /**
     * LiveData hands its last value to each new observer. Clearing datesData here stops a
     * recreated view from opening the date picker again with old data.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mapFragmentViewModel.datesData.value = null
    }

    /**
     * Drops the reference so that onResume finds the new map fragment it installs.
     */
    override fun onPause() {
        super.onPause()
        mapFragment = null
    }

    /**
     * In restricted mode the WhatsApp button is hidden on every resume as well as in onArguments.
     */
    override fun onResume() {
        super.onResume()

        if (wayType != null) {
            getMainActivity()?.whatsappFab?.gone()
        }

        try {
            // A fresh SupportMapFragment is put in on every resume. Committing it synchronously
            // lets findFragmentById below find it at once. Errors are only printed, and the lookup
            // then finds whatever fragment is in the container.
            childFragmentManager.beginTransaction().replace(R.id.map_fragment, SupportMapFragment()).commitNowAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (mapFragment == null) {
            mapFragment = childFragmentManager.findFragmentById(R.id.map_fragment) as? SupportMapFragment
        }
        // Each getMapAsync leads to another onMapReady, so the map is rebuilt for the current
        // showOnMapType every time the fragment resumes.
        mapFragment?.getMapAsync(this)
        view?.let {
            // The location listener is registered only while fine location permission is granted.
            if (PermissionActivity.hasPermission(
                    it.context, listOf(Manifest.permission.ACCESS_FINE_LOCATION)
                )
            ) {
                // Both provider callbacks do the same thing. They act only while the current
                // fragment's tag contains "MapFragment" and an adapter already exists. They
                // rebuild the adapter from the selection, or from all clubs when the selection is
                // empty, and then redraw the user pin.
                getMainActivity()?.locationListener(onProviderEnabled = {
                    if (ACTIVITY?.currentFragment?.tag?.contains("MapFragment") == true && mapAdapter != null) {
                        if (!getMainActivity()?.selectedClubToShow.isNullOrEmpty())
                            getMainActivity()?.selectedClubToShow?.let { clubsList -> initAdapter(clubsList) }
                        else
                            getMainActivity()?.mainActivityViewModel?.allClubs?.value?.let { clubsList -> initAdapter(clubsList) }
                        // The old user pin is removed first, because addMyLocation adds a new pin
                        // and does not remove one.
                        myMarker?.remove()
                        addMyLocation(animateToMyLocation = false)
                    }
                },
                    onProviderDisabled = {
                        if (ACTIVITY?.currentFragment?.tag?.contains("MapFragment") == true && mapAdapter != null) {
                            if (!getMainActivity()?.selectedClubToShow.isNullOrEmpty())
                                getMainActivity()?.selectedClubToShow?.let { clubsList -> initAdapter(clubsList) }
                            else
                                getMainActivity()?.mainActivityViewModel?.allClubs?.value?.let { clubsList -> initAdapter(clubsList) }
                            myMarker?.remove()
                            addMyLocation(animateToMyLocation = false)
                        }
                    })
            }
        }
        // The filter icon shows only when the selection is a real subset. For example, 3 of 40
        // clubs shows it, while 40 of 40 or an empty selection hides it. A missing all-clubs list
        // counts as size 0.
        if (!(getMainActivity()?.selectedClubToShow?.isEmpty() == true ||
                    (getMainActivity()?.selectedClubToShow?.size == (getMainActivity()?.mainActivityViewModel?.allClubs?.value?.size ?: 0)))
        ) {
            filter_icon?.show()
        } else {
            filter_icon?.gone()
        }
    }


    /**
     * A null map leaves mMap as it was. The zoom preferences clamp every later camera move to
     * between 11 and 18.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        googleMap?.apply {
            mMap = this
        }
        mMap.setMaxZoomPreference(maxZoomInLevel)
        mMap.setMinZoomPreference(maxZoomOutLevel)

        when (showOnMapType) {
            LOGGED_FROM_MAIN_SCREEN -> {
                activity?.let {
                    // Both callbacks given to obtainLocalization rebuild the adapter from the
                    // selection as it stands when they run.
                    getMainActivity()?.mainActivityViewModel?.obtainLocalization(it, {
                        getMainActivity()?.selectedClubToShow?.let { clubs -> initAdapter(clubs) }
                    }, {
                        getMainActivity()?.selectedClubToShow?.let { clubs -> initAdapter(clubs) }
                    })
                }

                // An empty selection becomes every club, so the marker and filter checks that
                // follow see the full list.
                if (getMainActivity()?.selectedClubToShow.isNullOrEmpty()) {
                    // updating clubList
                    getMainActivity()?.mainActivityViewModel?.allClubs?.let { it ->
                        getMainActivity()?.selectedClubToShow?.clear()
                        it.value?.let { list -> getMainActivity()?.selectedClubToShow?.addAll(list) }
                    }
                }

                // In this mode addMarkersToList reads the activity's selection itself and takes no
                // list argument.
                addMarkersToList(showOnMapType)
                addMarkersToMap(
                    mMap = mMap,
                    zoomLevel = defaultZoomLevel,
                    lat = getMainActivity()?.mainActivityViewModel?.latLong?.value?.latitude
                        ?: CUSTOM_LATITUDE,
                    lon = getMainActivity()?.mainActivityViewModel?.latLong?.value?.longitude
                        ?: CUSTOM_LONGITUDE
                )
                // This move comes after the one that addMarkersToMap may start, so the camera ends
                // at the user's location, or at the custom fallback point, at zoom 15.
                mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        getMainActivity()?.mainActivityViewModel?.latLong?.value ?: LatLng(
                            CUSTOM_LATITUDE,
                            CUSTOM_LONGITUDE
                        ), defaultZoomLevel
                    )
                )
            }
            // Nothing here runs when the all-clubs list is null or empty, so the earlier markers,
            // adapter and camera stay as they were.
            RETURN_FROM_CLUB_SEARCH -> {
                if (!getMainActivity()?.mainActivityViewModel?.allClubs?.value.isNullOrEmpty()) {
                    var clubsList: MutableList<Club> = ArrayList()
                    clubsList.addAll(getMainActivity()?.mainActivityViewModel?.allClubs?.value?.filter {
                        it.recordId == clubIdFromSearchFrag
                    }
                        ?: listOf())
                    // In BASIC mode a studio or RBox club is dropped, so the selection and the
                    // adapter end up empty.
                    clubsList = if (wayType == WayType.BASIC) clubsList.filter { it.isStudio == false && it.isRBox == false }.toMutableList() else clubsList
                    getMainActivity()?.selectedClubToShow?.clear()
                    getMainActivity()?.selectedClubToShow?.addAll(clubsList)
                    // In this mode addMarkersToList makes a pin only for the first club of the
                    // list it is given.
                    addMarkersToList(showOnMapType, getMainActivity()?.selectedClubToShow)
                    getMainActivity()?.selectedClubToShow?.let { initAdapter(it) }
                    filter_icon?.show()
                    // If there is no club or the first has no coordinates, onMapReady returns here
                    // and the camera does not move. The adapter and markers are already set by then.
                    addMarkersToMap(
                        mMap = mMap,
                        zoomLevel = defaultZoomLevel,
                        lat = getMainActivity()?.selectedClubToShow?.firstOrNull()?.latitude?.toDouble() ?: return,
                        lon = getMainActivity()?.selectedClubToShow?.firstOrNull()?.longitude?.toDouble() ?: return
                    )
                    mMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                getMainActivity()?.selectedClubToShow?.firstOrNull()?.latitude?.toDouble()
                                    ?: return,
                                getMainActivity()?.selectedClubToShow?.firstOrNull()?.longitude?.toDouble() ?: return
                            ), defaultZoomLevel
                        )
                    )
                }
            }
            // The filter icon is shown before any club is looked up, even if none is found.
            RETURN_FROM_CATEGORY_SEARCH -> {
                filter_icon?.show()
                // Each id from splitList is looked up in all clubs, and ids with no match are
                // skipped. For example, ids 7, 9 and 12 with no club 9 give clubs 7 and 12, which
                // are then sorted by areaName.
                var clubsListIds = clubIdFromSearchFrag.splitList
                getMainActivity()?.selectedClubToShow?.let { clubsList ->
                    clubsList.clear()
                    clubsListIds.forEach {
                        getMainActivity()?.mainActivityViewModel?.allClubs?.value?.find { club -> club.recordId == it }
                            ?.let { foundClub -> clubsList.add(foundClub) }
                    }
                    getMainActivity()?.selectedClubToShow?.sortBy { club -> club.areaName }
                    // "return@let" only leaves this block when no club was found or coordinates
                    // are missing; markers and the adapter below are still set up.
                    addMarkersToMap(
                        mMap = mMap,
                        zoomLevel = defaultZoomLevel,
                        lat = clubsList.firstOrNull()?.latitude?.toDouble() ?: return@let,
                        lon = clubsList.firstOrNull()?.longitude?.toDouble() ?: return@let
                    )
                    mMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                clubsList.firstOrNull()?.latitude?.toDouble() ?: return@let,
                                clubsList.firstOrNull()?.longitude?.toDouble() ?: return@let
                            ), defaultZoomLevel
                        )
                    )
                }
                // addMarkersToMap reads listOfMarkers only inside the block it hands to delay.
                // Filling the list here, after the camera step, still feeds that block provided
                // delay runs it later.
                addMarkersToList(showOnMapType, getMainActivity()?.selectedClubToShow)
                addMarkersToList(showOnMapType, getMainActivity()?.selectedClubToShow)
                getMainActivity()?.selectedClubToShow?.let { initAdapter(it) }
            }
            // The clubs are those whose areaID equals the stored id. In BASIC mode studio and RBox
            // clubs are then dropped.
            RETURN_FROM_CITY_SEARCH -> {
                var clubsList = getMainActivity()?.mainActivityViewModel?.allClubs?.value?.filter { it.areaID == clubIdFromSearchFrag }
                clubsList = if (wayType == WayType.BASIC) clubsList?.filter { it.isStudio == false && it.isRBox == false } else clubsList
                // A null all-clubs list leaves the selection, markers and adapter unchanged, and
                // the camera code below then uses whatever selection was there before.
                if (clubsList != null) {
                    getMainActivity()?.selectedClubToShow?.clear()
                    getMainActivity()?.selectedClubToShow?.addAll(clubsList)
                    addMarkersToList(showOnMapType, clubsList)
                    initAdapter(clubsList)
                }
                // The early returns below leave the camera still when the selection is empty or
                // its first club has no coordinates.
                filter_icon?.show()
                addMarkersToMap(
                    mMap = mMap,
                    zoomLevel = defaultZoomLevel,
                    lat = getMainActivity()?.selectedClubToShow?.firstOrNull()?.latitude?.toDouble() ?: return,
                    lon = getMainActivity()?.selectedClubToShow?.firstOrNull()?.longitude?.toDouble() ?: return
                )
                mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            getMainActivity()?.selectedClubToShow?.firstOrNull()?.latitude?.toDouble()
                                ?: return,
                            getMainActivity()?.selectedClubToShow?.firstOrNull()?.longitude?.toDouble() ?: return
                        ), defaultZoomLevel
                    )
                )
            }
            // Only the user pin is added and the camera moves to it. No club pins are drawn in
            // this branch.
            ON_UNFILTER_CLICK -> {
                addMyLocation(animateToMyLocation = true)
            }
        }
    }

    /**
     * Wires the toolbar and icon buttons. The filter icon handler also rebuilds the markers and
     * the list.
     */
    private fun clickListeners(view: View) {
        navigation_btn_map?.onSafeClickListener { getMainActivity()?.checkDrawer() }
        back_btn_map?.onSafeClickListener { (activity as MainActivity).onBackPressed() }
        search_button?.onSafeClickListener {
            // Search opens only when the network is available. The lambda passed in clicks the
            // search button again.
            if (app.isNetworkAvailable(activity, { search_button?.performClick() })) {
                ACTIVITY?.open(SearchFragmentNew::class.java.newInstance(), null, null)
            }
        }
        // Chooses the list screen by comparing the selection with all clubs. Equal sizes, or an
        // empty selection, open the full list. A subset, for example 3 of 40 clubs, sends the
        // recordIds of those 3 clubs, and clubs with a null recordId are left out.
        list_icon?.onSafeClickListener {
            when {
                getMainActivity()?.selectedClubToShow?.size == getMainActivity()?.mainActivityViewModel?.allClubs?.value?.size -> {
                    // When all of our clubs shown
                    ListFragment.open(getString(R.string.total_clubs_list))
                }
                getMainActivity()?.selectedClubToShow?.size != 0 -> {
                    val listToSend = ArrayList<String>()
                    getMainActivity()?.selectedClubToShow?.forEach {
                        print("Entered to clubs")
                        it.recordId?.let { clubId ->
                            print("Selected club")
                            listToSend.add(clubId)
                        }
                    }
                    ListFragment.open(getString(R.string.the_chosen_clubs), listToSend)
                }
                else -> {
                    ListFragment.open(getString(R.string.total_clubs_list))
                }
            }
        }
        // Undoes any narrowing. The list scrolls back to the top, and the mode becomes
        // ON_UNFILTER_CLICK so the camera zooms out to a fixed wide view.
        filter_icon?.onSafeClickListener {
            main {
                view.findViewById<RecyclerView>(R.id.map_recycler).apply {
                    scrollToPosition(0)
                }
            }
            showOnMapType = ON_UNFILTER_CLICK
            val allClubs = getMainActivity()?.mainActivityViewModel?.allClubs?.value
            allClubs?.let { clubs ->
                if (listOfMarkers.size < clubs.size) {
                    listOfMarkers.clear()
                    getMainActivity()?.mainActivityViewModel?.allClubs?.value?.filter {
                        (if (wayType == WayType.BASIC) {
                            it.isStudio == false && it.isRBox == false
                        } else true)
                    }?.forEach { club ->
                        listOfMarkers.add(
                            MyMarker(
                                id = club.recordId,
                                title = club.name,
                                lat = club.latitude,
                                lon = club.longitude,
                                address = club.address
                            )
                        )
                    }
                }
            }

            // Redraws the map with no marker delay. Because the mode is now ON_UNFILTER_CLICK, the
            // camera zooms out instead of moving to a club.
            setMyMarker()
            // If no adapter exists yet, neither the list nor the stored selection changes.
            mapAdapter?.apply {
                getMainActivity()?.mainActivityViewModel?.allClubs?.value?.let { clubs ->
                    setClubsList(clubs.filter {
                        (if (wayType == WayType.BASIC) {
                            it.isStudio == false && it.isRBox == false
                        } else true)
                    }.sortedBy { it.areaName })
                    // The stored selection is every shown club again, for the list icon and later
                    // refreshes.
                    getMainActivity()?.selectedClubToShow?.let { it.clear(); it.addAll(clubList) }
                }
            }
            mapAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Needs a non-null cardNumber, because the !! throws before the request is sent. The success
     * and error callbacks do nothing with the result.
     */
    private fun onVoucherCardClicked(card: Card) {
        Repository.changeClientProduct(
            checkEntryLimits = true,
            cardNumber = card.cardNumber!!,
            success = { _, _ -> },
            error = {},
        )
    }

    /**
     * Needs an attached activity, because the !! on its fragment manager throws otherwise. Closing
     * the sheet does nothing.
     */
    private fun showCardsBottomSheetDialog(list: List<Card>, onItemClicked: (Card) -> Unit) {
        CardsBottomSheetFragment(
            cardList = list,
            onCardClicked = onItemClicked,
            onDismiss = {}
        ).show(getMainActivity()?.supportFragmentManager!!, "CardsBottomSheetDialog")
    }

    /**
     * Redraws the map centred on the user's location or the custom fallback point. Its default
     * delay of 0 draws the club pins sooner than the 2000 ms default of addMarkersToMap.
     */
    private fun setMyMarker(markersDelay: Long = 0L) {
        addMarkersToMap(
            mMap = mMap,
            zoomLevel = defaultZoomLevel,
            lat = getMainActivity()?.mainActivityViewModel?.latLong?.value?.latitude ?: CUSTOM_LATITUDE,
            lon = getMainActivity()?.mainActivityViewModel?.latLong?.value?.longitude
                ?: CUSTOM_LONGITUDE,
            markersDelay = markersDelay
        )
    }

    /**
     * Adds a blue pin at the user's location, or at the custom fallback point, and stores it in
     * myMarker. The "me" tag makes the marker click listener ignore it. Older pins are not removed
     * here, so callers clear the map or remove myMarker first.
     */
    private fun addMyLocation(animateToMyLocation: Boolean = false) {
        myMarker = mMap.addMarker(
            MarkerOptions().position(
                getMainActivity()?.mainActivityViewModel?.latLong?.value ?: LatLng(CUSTOM_LATITUDE,
                CUSTOM_LONGITUDE)
            )
                .title("").icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin_blue))
        )?.apply { tag = "me" }
        if (animateToMyLocation) mMap.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                getMainActivity()?.mainActivityViewModel?.latLong?.value ?: LatLng(CUSTOM_LATITUDE,
                CUSTOM_LONGITUDE), defaultZoomLevel
            )
        )
    }

    /**
     * Redraws the map in a fixed order. It clears the map, adds the user pin, may add a pin for
     * the first listed club, moves the camera, and only after markersDelay adds the pins from
     * listOfMarkers and the click listener.
     */
    private fun addMarkersToMap(
        mMap: GoogleMap,
        zoomLevel: Float,
        lat: Double,
        lon: Double,
        markersDelay: Long = 2000L
    ) {
        // The clear, the user pin and the camera move happen only when a user location is known.
        // Without one the old pins stay and the camera does not move, but the delayed club pins
        // are still added.
        getMainActivity()?.mainActivityViewModel?.latLong?.value?.let {
            mMap.clear()
            addMyLocation(animateToMyLocation = false)
            // True whenever the adapter has any rows at all, whether or not a row was chosen.
            val isItemInListSelected = (mapAdapter?.itemCount ?: 0) != 0
            var latLng = LatLng(lat, lon)
            // In club-search and city-search modes, the pin goes at the given coordinates and is
            // tagged with the recordId of the adapter's first club.
            if (isItemInListSelected && (showOnMapType == RETURN_FROM_CITY_SEARCH || showOnMapType == RETURN_FROM_CLUB_SEARCH)) {
                mMap.addMarker(
                    MarkerOptions().position(
                        latLng
                    ).title("").icon(getLocationPin())
                )
                    ?.apply { tag = mapAdapter?.clubList?.get(0)?.recordId }
            }
            // The wide view runs after a 50 ms delay and uses fixed coordinates and zoom instead
            // of the lat and lon arguments.
            if (ON_UNFILTER_CLICK == showOnMapType) {
                delay(50L) {
                    mMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(32.0, 34.8), 6.5f
                        )
                    )
                }
            } else {
                // When the selection is a subset, the camera goes to the first selected club and
                // the lat and lon arguments are ignored. For example, 1 of 40 clubs goes to that
                // club, while 40 of 40 or an empty selection goes to lat and lon.
                if (!getMainActivity()?.selectedClubToShow.isNullOrEmpty() && !(getMainActivity()?.selectedClubToShow?.size == getMainActivity()?.mainActivityViewModel?.allClubs?.value?.size)) {
                    val firstClub = getMainActivity()?.selectedClubToShow?.get(0)
                    // Clubs without coordinates fall back to (0, 0)
                    latLng = firstClub?.latitude?.let { latitude ->
                        firstClub?.longitude?.let { longitude ->
                            LatLng(latitude.toDouble(), longitude.toDouble())
                        }
                    } ?: LatLng(0.0, 0.0)
                    mMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            latLng, zoomLevel
                        )
                    )
                } else {
                    mMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            latLng, zoomLevel
                        )
                    )
                }
            }
        }


        // Entries with no latitude, longitude or id are skipped by continue. Setting the click
        // listener here means marker taps are handled only after the delay has run.
        delay(markersDelay) {
            for (marker in listOfMarkers) {
                mMap.addMarker(
                    MarkerOptions().position(
                        LatLng(marker.lat?.toDouble() ?: continue, marker.lon?.toDouble()
                            ?: continue)
                    ).title("").icon(getLocationPin())
                ).tag = marker.id ?: continue
            }
            // The "me" pin is ignored. A zero delay hides the info window after the map's own
            // handling, and returning false keeps the map's default marker behaviour.
            mMap.setOnMarkerClickListener { marker ->
                if (marker.tag != "me") {
                    delay(0L) { marker.hideInfoWindow() }
                    onMarkerClicked(marker)
                }
                false
            }
        }
    }

    /**
     * Narrows the screen to the club whose recordId equals the tapped marker's tag. The selection
     * is cleared first, so a tag that matches no club leaves the adapter and the selection empty
     * and the map as it was.
     */
    private fun onMarkerClicked(marker: Marker) {
        getMainActivity()?.mainActivityViewModel?.allClubs?.value?.let { list ->
            mapAdapter?.setClubsList(list.filter {
                it.recordId == marker.tag
            })
        }
        getMainActivity()?.selectedClubToShow?.clear()
        // When a club matches, the selection holds just that club and the map is redrawn with the
        // user pin and one club pin at the tapped position.
        if (mapAdapter?.itemCount != 0) {
            mapAdapter?.clubList?.get(0)?.let {
                getMainActivity()?.selectedClubToShow?.add(it)
            }

            mapAdapter?.notifyDataSetChanged()
            mMap.clear()
            addMyLocation(animateToMyLocation = false)
            mMap.addMarker(
                MarkerOptions().position(
                    LatLng(
                        marker.position.latitude,
                        marker.position.longitude
                    )
                )
                    .title("").icon(getLocationPin())
            )?.tag = mapAdapter?.clubList?.get(0)?.recordId
            filter_icon?.show()
        }
    }

    /**
     * The list is cleared first, so each call fully replaces the markers. The selectedClubToShow
     * parameter is read in every mode except the main-screen and unfilter modes, and its default
     * empty list yields no pins.
     */
    private fun addMarkersToList(
        showOnMapType: Int,
        selectedClubToShow: List<Club>? = ArrayList()
    ) {
        listOfMarkers.clear()
        when (showOnMapType) {
            LOGGED_FROM_MAIN_SCREEN -> {
                // When the selection has as many clubs as the full list, every club gets a pin.
                // Otherwise only the activity's selected clubs get one.
                if (getMainActivity()?.selectedClubToShow?.size == getMainActivity()?.mainActivityViewModel?.allClubs?.value?.size) {
                    // When showing all clubs
                    if (listOfMarkers.isEmpty()) // This line wont allow adding clubs more than once
                        getMainActivity()?.mainActivityViewModel?.allClubs?.value?.forEach { club ->
                            listOfMarkers.add(
                                MyMarker(
                                    id = club.recordId,
                                    title = club.name,
                                    lat = club.latitude,
                                    lon = club.longitude,
                                    address = club.address
                                )
                            )
                        }
                } else{
                    // explicitly selected clubs
                    getMainActivity()?.selectedClubToShow?.forEach { club ->
                        listOfMarkers.add(
                            MyMarker(
                                id = club.recordId,
                                title = club.name,
                                lat = club.latitude,
                                lon = club.longitude,
                                address = club.address
                            )
                        )
                    }
                }
            }
            // Only the first club of the given list gets a pin.
            RETURN_FROM_CLUB_SEARCH -> {
                selectedClubToShow?.takeIf { it.isNotEmpty() }?.let {
                    listOfMarkers.add(
                        MyMarker(
                            it[0].recordId,
                            it[0].name,
                            it[0].latitude,
                            it[0].longitude,
                            it[0].address
                        )
                    )
                }
            }
            // Every club of the given list gets a pin.
            RETURN_FROM_CATEGORY_SEARCH -> {
                if (listOfMarkers.isEmpty()) selectedClubToShow?.forEach { club ->
                    listOfMarkers.add(
                        MyMarker(
                            id = club.recordId,
                            title = club.name,
                            lat = club.latitude,
                            lon = club.longitude,
                            address = club.address
                        )
                    )
                }
            }
            RETURN_FROM_CITY_SEARCH -> {
                if (listOfMarkers.isEmpty()) selectedClubToShow?.forEach { club ->
                    listOfMarkers.add(
                        MyMarker(
                            id = club.recordId,
                            title = club.name,
                            lat = club.latitude,
                            lon = club.longitude,
                            address = club.address
                        )
                    )
                }
            }
            // Every club gets a pin, with no BASIC filtering.
            ON_UNFILTER_CLICK -> {
                if (listOfMarkers.isEmpty())
                    getMainActivity()?.mainActivityViewModel?.allClubs?.value?.forEach { club ->
                        listOfMarkers.add(
                            MyMarker(
                                id = club.recordId,
                                title = club.name,
                                lat = club.latitude,
                                lon = club.longitude,
                                address = club.address
                            )
                        )
                    }
            }
            // Only the first club of the given list gets a pin.
            ON_ITEM_OF_ADAPTER_CLICKED -> {
                selectedClubToShow?.takeIf { it.isNotEmpty() }?.let {
                    listOfMarkers.add(
                        MyMarker(
                            it[0].recordId,
                            it[0].name,
                            it[0].latitude,
                            it[0].longitude,
                            it[0].address
                        )
                    )
                }
            }
        }
    }

    /**
     * Applies a favourite change only when the network is available and errorNumber is "0".
     */
    private fun onSendFavoriteSuccess(
        errorNumber: String?, clubId: String, addOrRemove: String, clubName: String
    ) {
        if (app.isNetworkAvailable(activity, {
                getMainActivity()?.dismissProgressBar()
            }) && errorNumber == "0") {
            // Changes the matching Club objects inside the all-clubs list, so every reader of that
            // list sees the new flag.
            getMainActivity()?.mainActivityViewModel?.allClubs?.value?.let { clubsList ->
                if (clubsList.isNotEmpty()) {
                    clubsList.forEach {
                        if (it.recordId == clubId) {
                            // "0" clears the favourite flag and "1" sets it, and each one shows
                            // its own dialog. Any other value changes no club, but favourites are
                            // still checked and the list is still refreshed.
                            if (addOrRemove == "0") {
                                it.isFavorite = false
                                OneButtonDialog(activity, OneButtonDialog.CLUB_DELETED, clubName).show()
                            } else if (addOrRemove == "1") {
                                it.isFavorite = true
                                OneButtonDialog(activity, OneButtonDialog.CLUB_ADDED, clubName).show()
                            }
                        }
                    }
                    sharedViewModel.checkFavorites()
                    mapAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onNavigateClicked(totalPrice: String, position: Int) {
    }

    /**
     * Stores the club, then picks a path. Demo users get the demo dialog, and nothing happens when
     * there is no login data. Prepaid users go to the main screen with the club.
     */
    override fun onEnteredClubClicked(club: Club) {
        clickedClub = club
        getMainActivity()?.let { mainActivity ->
            if (mainActivity.isUserDemo()) {
                mainActivity.showDemoDialog()
            } else {
                UserSingleton.userLoginData?.apply {
                    if (this.isPrepaid) {
                        MainScreenFragment.open(true, club.recordId, club.areaID)
                    } else {
                        // Looks for an order for this club whose supplyDate falls today. A date
                        // that cannot be parsed becomes time 0, which is never today.
                        val ordersList = mainActivity.mainActivityViewModel?.orders?.value
                        // For example, an order with clubId 12 supplied today matches a club with
                        // recordId "12". With type STUDIO that goes to the main screen. With a
                        // type not listed here it goes to onEnterClubClicked.
                        val order = ordersList?.find {
                            (it.clubId.toString() == club.recordId && DateUtils.isToday(
                                it.supplyDate?.toDateFromFormattedString()?.time ?: 0L
                            ))
                        }
                        when {
                            (order != null && (club.type == ClubType.STUDIO_FIZIKAL || club.type == ClubType.R_BOX)) -> {
                                getMainActivity()?.goToMainWithClub(club)
                            }
                            (club.type == ClubType.STUDIO && order != null) -> {
                                getMainActivity()?.goToMainWithClub(club)
                            }
                            else -> {
                                // The callback sets clickedClub again before running the action,
                                // so the later datesData observer opens the picker for this club.
                                mainActivity.onEnterClubClicked(club) {
                                    this@MapFragment.clickedClub = club
                                    EnteredClubClickAction(club, this@MapFragment)()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Narrows the selection and the adapter to the tapped club, and clears every club pin from the
     * map.
     */
    override fun onMapAdapterContainerClicked(club: Club) {
        getMainActivity()?.selectedClubToShow?.clear()
        getMainActivity()?.selectedClubToShow?.add(club)
        mMap.clear()
        addMyLocation(animateToMyLocation = false)
        filter_icon?.show()
        // Only a club with both coordinates gets a pin and a move to the maximum zoom of 18.
        // Without them the camera stays still, but the list is still narrowed.
        club.latitude?.let {
            club.longitude?.let { lon ->
                val latitude = it.toDouble()
                val longitude = lon.toDouble()
                addMyLocation(animateToMyLocation = false)
                mMap.addMarker(
                    MarkerOptions().position(
                        LatLng(
                            latitude,
                            longitude
                        )
                    ).title("").icon(getLocationPin())
                )
                    .apply { tag = club.recordId }

                mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            latitude,
                            longitude
                        ), maxZoomInLevel
                    )
                )


                LatLng(latitude, longitude)
            }
        }
        // A one-club list replaces the adapter's contents in place, instead of building a new
        // adapter with initAdapter.
        val clubsList = ArrayList<Club>()
        clubsList.add(club)
        mapAdapter?.setClubsList(clubsList)
        mapAdapter?.notifyDataSetChanged()
    }

    /**
     * Only a success callback is given. Exceptions thrown while sending are printed and dropped.
     */
    override fun onStarClicked(clubId: String, addOrRemove: String, clubName: String) {
        try {
            Repository.sendFavorite(clubId, addOrRemove, success = { errorNumber: String?, _ ->
                onSendFavoriteSuccess(
                    errorNumber = errorNumber,
                    clubId = clubId,
                    clubName = clubName,
                    addOrRemove = addOrRemove
                )
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onExtraInfoClicked(
        clubId: String,
        clubName: String,
        terminal: String,
        binType: String,
        areaId: String,
        isReadWriteMode: Boolean
    ) {
        // Whatever reads this bundle has to use these exact keys, including the capitalised
        // "ClubName".
        val data = bundleOf(
            "binType" to binType,
            "clubId" to clubId,
            "terminal" to terminal,
            "ClubName" to clubName,
            "areaId" to areaId,
            "isReadWriteMode" to isReadWriteMode
        )
        ACTIVITY?.open(SingleClubFragment::class.java.newInstance(), data, !isReadWriteMode)
    }


}
