/*
 * Runs the home screen. On creation it wires list managers and listeners, observes its view model,
 * then loads clubs, categories, news and messages; onResume reloads products for the voucher cards
 * and refreshes orders and the prepaid balance. The city and club fields share state: selectedCity
 * narrows the club lists, customCityList and customClubsList hold what each dropdown shows and
 * also size it through checkDropdownHeight, and chosenClub, chosenClubEntry and thePrice hold the
 * pending entry. Choosing a club, from its dropdown or from arguments, goes through
 * updateClubSelection, and clearing the club field drops the choice.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateUtils
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.SharedViewModel
import il.co.dorrivan.dorrivan.adapters.CardAdapter
import il.co.dorrivan.dorrivan.adapters.CityAdapter
import il.co.dorrivan.dorrivan.adapters.ClubsAdapter
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.listFragment.ListFragment
import il.co.dorrivan.dorrivan.fragments.mapFragment.MapFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.CategoryAdapter
import il.co.dorrivan.dorrivan.models.Card
import il.co.dorrivan.dorrivan.models.CardType
import il.co.dorrivan.dorrivan.models.Category
import il.co.dorrivan.dorrivan.models.City
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.CombinedCategoryAndSub
import il.co.dorrivan.dorrivan.models.News
import il.co.dorrivan.dorrivan.utils.CATEGORY
import il.co.dorrivan.dorrivan.utils.CITY
import il.co.dorrivan.dorrivan.utils.CLUB
import il.co.dorrivan.dorrivan.utils.GenericTextWatcher
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import il.co.dorrivan.dorrivan.utils.main
import net.cachapa.expandablelayout.ExpandableLayout
import unnamed.gone
import unnamed.onSafeClickListener
import unnamed.show
import unnamed.toDate
import unnamed.toDateAndTime
import unnamed.toDateFromFormattedString

const val WITH_BACK = "WITH_BACK"

/**
 * The home screen MainActivity opens first: the member's greeting and prepaid balance, city, club
 * and category autocompletes (3 characters filter), the number of entries (FeeAdapter) and the
 * enter button, the voucher cards, what's new, and the confirm-order and unused-order prompts. The
 * helper classes in this package are its listeners and callbacks.
 */
class MainScreenFragment : BaseFragment(), CityAdapter.CityClickListener, ClubsAdapter.ClubsClickListener,
    CategoryAdapter.CategoryClickListener, FeeAdapter.PriceClickListener, WhatsNewAdapter.WhatsNewClickListener {

    companion object : BaseFragment.Comp(MainScreenFragment::class.java) {
        /**
         * Argument keys written by open and read back in onArguments; KEY_CLUB_ID is looked up in
         * UserSingleton.clubsData by record id.
         */
        const val KEY_CLICKED_ENTER_CLUB = "KEY_CLICKED_ENTER_CLUB"
        const val KEY_CLUB_ID = "KEY_CLUB_ID"
        const val KEY_CITY_ID = "KEY_CITY_ID"

        /**
         * Opens the home screen with this club (and its city) chosen.
         */
        fun open(clickedEnterClub: Boolean, clubId: String?, cityId: String?) = super.open(
            bundleOf(KEY_CLICKED_ENTER_CLUB to clickedEnterClub, KEY_CLUB_ID to clubId, KEY_CITY_ID to cityId)
        )
    }

    /**
     * Created in onViewCreated before observeViewModel reads it; any earlier access throws because
     * it is lateinit.
     */
    lateinit var mainScreenViewModel: MainScreenViewModel
    /**
     * Each read asks ViewModelProvider for the activity-scoped instance, so every fragment of the
     * activity sees one object; reading it while detached throws from requireActivity.
     */
    val sharedViewModel: SharedViewModel
        get() = ViewModelProvider(requireActivity())[SharedViewModel::class.java]

    /**
     * Same as view: null before the view exists and after it is destroyed, so the helper classes
     * reach the layout through it with safe calls.
     */
    val rootView: View?
        get() = view

    // The club the enter button acts on, the number of entries ("1".."5") and their total price.
    var chosenClub: Club? = null
    /**
     * Set by onPriceClicked to the one-based position and copied into sharedViewModel;
     * onEnterClubSuccess puts it back to "1".
     */
    var chosenClubEntry: String? = "1"
    var thePrice: String? = null

    /**
     * Null means no city chosen, and the club touch and text filters then keep clubs of every
     * area.
     */
    var selectedCity: City? = null
    // Clubs of a chosen category; the home screen chooses none, so it stays empty.
    var selectedClubFromCategory: MutableList<String>? = ArrayList()
    /**
     * Rows the city dropdown shows; its size also sets the dropdown height in checkDropdownHeight
     * and the room computed by View.height.
     */
    var customCityList: MutableList<City>? = ArrayList()
    var tempCityCategory: MutableList<City>? = ArrayList()
    /**
     * Rows the club dropdown shows, refilled by each city or club action; its size drives the club
     * dropdown height.
     */
    var customClubsList: MutableList<Club>? = ArrayList()
    var cityAdapter: CityAdapter? = null
    var clubAdapter: ClubsAdapter? = null
    private var categoriesAndSubCategories: MutableList<CombinedCategoryAndSub> = ArrayList()

    private var cityWatcher: GenericTextWatcher? = null
    private var gymWatcher: GenericTextWatcher? = null

    /**
     * Read through on every access; onGetClubsDataSuccess stores it sorted by distance.
     */
    val citiesList: List<City>?
        get() = mainActivity?.mainActivityViewModel?.allCities

    /**
     * Rebuilt on every read: distinctBy keeps the first club of each recordId, so clubs with ids
     * 7, 7 and 9 give two clubs. Null while the clubs LiveData holds no value.
     */
    val clubList: List<Club>?
        get() = mainActivity?.mainActivityViewModel?.allClubs?.value?.distinctBy { it.recordId }

    override fun getLayout(): Int = R.layout.fragment_main_screen

    /**
     * Null when the fragment has no view, so every UI step built on it does nothing then.
     */
    private fun <T : View> find(id: Int): T? = view?.findViewById(id)

    /**
     * The view model must be set before observeViewModel runs, since the property is lateinit.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.addFragmentToList("main")
        mainScreenViewModel = ViewModelProvider(this)[MainScreenViewModel::class.java]

        UserSingleton.userLoginData?.let {
            find<TextView>(R.id.main_hello_tv)?.text =
                getString(R.string.hello, mainActivity?.getGreetingMessage(), it.firstName)
        }

        // Each list gets its own LinearLayoutManager, because one layout manager cannot be
        // attached to two RecyclerViews.
        listOf(R.id.city_rv, R.id.club_rv, R.id.category_rv, R.id.entries_rv, R.id.voucher_cards_rv, R.id.whats_new_rv)
            .forEach { find<RecyclerView>(it)?.layoutManager = LinearLayoutManager(context) }

        initListeners()
        observeViewModel()

        // Full clubs data is asked again only after the member's ReqValidateTimer has passed.
        if (sharedViewModel.shouldCallGetFullData()) {
            mainActivity?.showProgressBar()
            Repository.getFullClubData(true, ClubsLoadedHandler(this), ClubsFailedHandler(this))
        } else {
            // Code "0" runs the success path on the clubs data already held, so distances, sorted
            // lists and adapters are rebuilt without a request.
            onGetClubsDataSuccess("0")
        }
        // Categories, news and messages load on every view creation, whichever branch ran above.
        getCategories()
        mainScreenViewModel.getNews()
        mainActivity?.mainActivityViewModel?.getMessages(MessagesLoadedHandler(this))
        // Both outcomes of the location request call userAcceptedPermissions, so the lists are
        // re-sorted by distance either way.
        mainActivity?.locationListener({ userAcceptedPermissions() }, { userAcceptedPermissions() })

        // The prompt needs the flag to be true and lastOrderNotUsed to be non-null; a null flag
        // counts as false.
        UserSingleton.userLoginData?.takeIf { it.isLastOrderNotUsed == true }?.lastOrderNotUsed?.let {
            // Asked once: the flag is cleared as the prompt shows.
            UserSingleton.userLoginData?.isLastOrderNotUsed = false
            // Both buttons get handlers built with this fragment and the unused order.
            TwoButtonDialog(requireActivity(), TwoButtonDialog.TwoButtonDialogType.DID_ENJOY_CLUB_LESSON, it.clubName,
                OrderNotUsedDialogFirst(this, it), OrderNotUsedDialogSecond(this, it)).show()
        }
    }

    /**
     * Runs on every return to the screen: voucher cards are rebuilt only after the products list
     * loads, while orders and the prepaid balance refresh at once without waiting for it.
     */
    override fun onResume() {
        super.onResume()
        Repository.getAllProductsList(onSuccess = { errorNumber, message ->
            ResumeProductsLogger(errorNumber, message)
            setVoucherCards()
        }, onFailure = ResumeNoOp)
        RefreshOrdersAndPrepaidAmount(this).invoke()
    }

    override fun onPause() {
        super.onPause()
        // Open dropdowns are closed so none is left expanded when the screen comes back.
        collapseDropdowns()
    }

    /**
     * KEY_CLICKED_ENTER_CLUB comes with a club chosen elsewhere (map, list, club page, my orders):
     * it is chosen here too. A studio order of today for it offers the confirm-arrival button;
     * a member who is not prepaid goes on with the enter flow at once, a prepaid one picks the
     * number of entries first.
     */
    override fun onArguments(bundle: Bundle) {
        super.onArguments(bundle)
        // The products list is requested for any arguments, even those that choose no club.
        Repository.getAllProductsList(onSuccess = ArgumentsProductsLogger, onFailure = ArgumentsNoOp)
        if (!bundle.getBoolean(KEY_CLICKED_ENTER_CLUB)) return
        // An unknown id, or no clubs data yet, ends here with nothing chosen.
        val club = bundle.getString(KEY_CLUB_ID)?.let { UserSingleton.clubsData?.getClubByRecordId(it) } ?: return
        // The caller's city id is passed even when null, which replaces the club's areaID default;
        // the city field then changes only if some city has that exact recordId.
        updateClubSelection(club, bundle.getString(KEY_CITY_ID))
        // First order of this club whose supply date falls today; a missing or unparsable date
        // becomes 0L, the epoch, which is never today.
        val todayOrder = mainActivity?.mainActivityViewModel?.orders?.value?.find {
            it.clubId.toString() == club.recordId &&
                    DateUtils.isToday(it.supplyDate?.toDateFromFormattedString()?.time ?: 0L)
        }
        when {
            // Branches are tried in order: an order today wins even for a member who is not
            // prepaid, and a prepaid member with no such order keeps the selection to pick
            // entries.
            todayOrder?.id != null -> find<View>(R.id.confirm_club_order_btn)?.apply {
                show()
                onSafeClickListener {
                    // The confirmation is sent only when the club is within distance; otherwise
                    // the tap does nothing.
                    if (mainActivity?.isClubInDistance(club) == true) {
                        mainActivity?.showProgressBar()
                        // The branch condition already checked id for null; EnterClubAfterDismiss
                        // handles the response code.
                        Repository.performOrderConfirmationRequest(todayOrder.id!!, EnterClubAfterDismiss(this@MainScreenFragment, club))
                    }
                }
            }
            // isPrepaid null or false both count as not prepaid.
            UserSingleton.userLoginData?.isPrepaid != true -> EnterClickedClubAction(club, this).invoke()
        }
    }

    private fun observeViewModel() {
        // Each dates result clears the progress bar; the date picker opens only while a club is
        // chosen.
        mainScreenViewModel.datesData.observe(viewLifecycleOwner) { data ->
            mainActivity?.dismissProgressBar()
            chosenClub?.let { mainActivity?.showDatePickerDialog(data, it) }
        }
        mainScreenViewModel.errorMessage.observe(viewLifecycleOwner) { mainActivity?.showErrorDialog(it) }
        // Every news update replaces the adapter, with the items sorted by
        // NewsDateDescendingComparator.
        mainScreenViewModel.newsData.observe(viewLifecycleOwner) { news ->
            find<RecyclerView>(R.id.whats_new_rv)?.adapter =
                WhatsNewAdapter(context, news.sortedWith(NewsDateDescendingComparator<News>()), this)
        }
    }

    private fun initListeners() {
        // If either field is missing the method returns before any listener, including the button
        // listeners below, is set.
        val cityEditText = find<EditText>(R.id.edittext_city_tv) ?: return
        val gymEditText = find<EditText>(R.id.edittext_gym_tv) ?: return
        // One handler object serves every city text change.
        val cityTextChanged = CityTextChangedHandler(cityEditText, this)
        cityWatcher = GenericTextWatcher(cityEditText) { cityTextChanged(cityEditText) }
        gymWatcher = GenericTextWatcher(gymEditText) { onClubTextChanged() }

        listOf(cityEditText, gymEditText, find<EditText>(R.id.edittext_categories)).forEach {
            // Focusing any of the three fields calls applyLayoutHeight(false).
            it?.onFocusChangeListener = ViewFocusChangeListener { _, hasFocus -> if (hasFocus) applyLayoutHeight(false) }
        }
        // Touch handlers return false, so the EditText still gets the touch itself.
        cityEditText.setOnTouchListener(OnTouchListenerAdapter { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Touching the city field starts a new choice: every city and club again, nearest first.
                selectedCity = null
                clearCityText()
                clearClubText()
                main(HideConfirmOrderButton(this))
                addListToCustomList(CITY)
                // Clubs go back to every club in CityOnTouchActionsComparator order, dropping the
                // earlier city filter.
                customClubsList = clubList?.sortedWith(CityOnTouchActionsComparator())?.toMutableList()
                // A new city adapter is built from the distance-sorted full city list.
                setEditTextAdapters(CITY, customCityList)
                checkDropdownHeight(CITY)
                find<ExpandableLayout>(R.id.club_dropdown)?.collapse()
                find<ExpandableLayout>(R.id.city_dropdown)?.expand()
                applyLayoutHeight(true)
            }
            false
        })
        gymEditText.setOnTouchListener(OnTouchListenerAdapter { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Clubs of the selected city, or all clubs when none is selected; toggle means a
                // second tap closes the list.
                customClubsList = (clubList?.filter { selectedCity == null || it.areaID == selectedCity?.recordId })
                    ?.sortedWith(ClubOnTouchActionsComparator())?.toMutableList()
                customClubsList?.let { clubAdapter?.setClubsList(it) }
                checkDropdownHeight(CLUB)
                find<ExpandableLayout>(R.id.city_dropdown)?.collapse()
                find<ExpandableLayout>(R.id.club_dropdown)?.toggle()
            }
            false
        })
        find<EditText>(R.id.edittext_categories)?.setOnTouchListener(OnTouchListenerAdapter { _, event ->
            if (event.action == MotionEvent.ACTION_UP) find<ExpandableLayout>(R.id.category_dropdown)?.toggle()
            false
        })
        find<View>(R.id.entries_container)?.onSafeClickListener {
            // The entries list opens only once a club is chosen, since its adapter is set in
            // updateClubSelection.
            if (chosenClub != null) find<ExpandableLayout>(R.id.entries_dropdown)?.toggle()
        }
        find<View>(R.id.enter_club_btn)?.onSafeClickListener {
            // With no chosen club the tap is ignored; demo users get the demo dialog instead of
            // the enter flow.
            val club = chosenClub ?: return@onSafeClickListener
            app.hideKeyboard(activity)
            if (mainActivity?.isUserDemo() == true) mainActivity?.showDemoDialog()
            else mainActivity?.onEnterClubClicked(club, ChosenClubBtnAction(club, this))
        }
        mainActivity?.whatsappFab?.onSafeClickListener(onSafeClick = WhatsappClickListener)
        // Without arguments the map starts as opened from here (LOGGED_FROM_MAIN_SCREEN): every club, read-write.
        find<View>(R.id.map_btn)?.onSafeClickListener { ACTIVITY?.open(MapFragment()) }
        find<View>(R.id.favorites_btn)?.onSafeClickListener { ListFragment.open(getString(R.string.favorites)) }
    }

    /**
     * The club field filters like the city field: empty shows the clubs of the chosen city (or
     * all), 1-2 characters close the list, 3 or more match names containing the text.
     */
    private fun onClubTextChanged() {
        // Clubs are narrowed to the selected city before the text filter, so typing never shows
        // clubs of another city.
        val text = find<EditText>(R.id.edittext_gym_tv)?.text.toString().trim()
        val clubs = clubList?.filter { selectedCity == null || it.areaID == selectedCity?.recordId }
        // For example "ab" collapses the list and leaves customClubsList as it was.
        if (text.isNotEmpty() && text.length < 3) {
            find<ExpandableLayout>(R.id.club_dropdown)?.collapse()
            return
        }
        // Matching ignores case, so "GYM" matches a club named "City Gym"; empty text keeps every
        // club of the city.
        customClubsList = clubs?.filter { text.isEmpty() || it.name?.lowercase()?.contains(text.lowercase()) == true }?.toMutableList()
        // An empty result becomes one club holding only the no-data name, so the list still shows
        // a row.
        if (customClubsList?.isEmpty() == true) customClubsList?.add(Club(name = getString(R.string.no_data_found)))
        customClubsList?.let { clubAdapter?.setClubsList(it) }
        checkDropdownHeight(CLUB)
        find<ExpandableLayout>(R.id.club_dropdown)?.expand()
    }

    fun onGetClubsDataSuccess(errorCode: String) {
        // Any code other than "0" leaves lists and adapters untouched.
        if (errorCode != "0") return
        mainActivity?.mainActivityViewModel?.apply {
            // The distance calls run before any list below is sorted.
            addDistanceToClubData()
            addDistanceToCityData()
            allCities = UserSingleton.clubsData?.cityList?.sortedWith(CityDistanceComparator<City>())
        }
        addListToCustomList(CITY)
        addListToCustomList(CLUB)
        // The city adapter gets citiesList by default, not customCityList; the club adapter reads
        // customClubsList.
        setEditTextAdapters(CITY)
        setEditTextAdapters(CLUB)
        mainActivity?.onMainScreenFragmentLoaded()
    }

    fun onGetClubsDataFail() {
        // All failure handling is in UpdateCompanyClientFailedAction.
        UpdateCompanyClientFailedAction(this).invoke()
    }

    fun getCategories() {
        Repository.getCategories({ errorNumber, message, categories ->
            if (errorNumber == "0") {
                mainActivity?.allCategories = categories ?: ArrayList()
                // Subcategories of every category are flattened into one list; null categories
                // give empty lists.
                mainActivity?.allSubCategories = categories?.flatMap { it.subCategoryList }?.toMutableList() ?: ArrayList()
                // The category dropdown lists top-level categories only, as id and name pairs.
                categoriesAndSubCategories = categories?.map { CombinedCategoryAndSub(it.categoryId, it.categoryName) }
                    ?.toMutableList() ?: ArrayList()
                find<RecyclerView>(R.id.category_rv)?.adapter =
                    CategoryAdapter(activity, categoriesAndSubCategories, rowHeight(CATEGORY), this)
            } else {
                // Other codes show the server message, with CategoriesSuccessAction passed to the
                // error dialog.
                mainActivity?.showErrorDialog(message, CategoriesSuccessAction(message, this))
            }
        }, {})
    }

    /**
     * CITY refills the city list, CLUB the club list, from the full lists, nearest first.
     */
    fun addListToCustomList(type: Int) {
        // Any other type changes no list but still resizes the category dropdown through
        // checkDropdownHeight.
        when (type) {
            CITY -> customCityList = citiesList?.sortedWith(CityDistanceComparator<City>())?.toMutableList()
            CLUB -> customClubsList = clubList?.sortedWith(ClubDistanceComparator<Club>())?.toMutableList()
        }
        checkDropdownHeight(type)
    }

    /**
     * Each call replaces the adapter. CITY copies the given list, which defaults to citiesList;
     * CLUB ignores list and shows customClubsList sorted by name, so that list starts alphabetical
     * rather than by distance.
     */
    fun setEditTextAdapters(type: Int, list: List<City>? = citiesList) {
        when (type) {
            CITY -> {
                cityAdapter = CityAdapter(context, list?.toMutableList(), rowHeight(CITY), this)
                find<RecyclerView>(R.id.city_rv)?.adapter = cityAdapter
            }
            CLUB -> {
                clubAdapter = ClubsAdapter(activity, customClubsList?.sortedBy { it.name }, rowHeight(CLUB), this)
                find<RecyclerView>(R.id.club_rv)?.adapter = clubAdapter
            }
        }
    }

    /**
     * Row height is the height of the matching field container; it is 0 before layout, and any
     * type but CITY or CLUB uses the category container.
     */
    private fun rowHeight(type: Int): Int = find<View>(
        when (type) {
            CITY -> R.id.edittext_city_tv_container
            CLUB -> R.id.edittext_gym_tv_container
            else -> R.id.edittext_categories_tv_container
        }
    )?.height ?: 0

    /**
     * A dropdown is as high as its rows, up to five and a half rows.
     */
    fun checkDropdownHeight(type: Int) {
        val count = when (type) {
            CITY -> customCityList?.size
            CLUB -> customClubsList?.size
            else -> categoriesAndSubCategories.size
        }
        val dropdown = find<View>(
            when (type) {
                CITY -> R.id.city_dropdown
                CLUB -> R.id.club_dropdown
                else -> R.id.category_dropdown
            }
        ) ?: return
        val row = rowHeight(type)
        // Before layout the row is 0, so the height is left as it is.
        if (row == 0) return
        dropdown.layoutParams = dropdown.layoutParams.apply {
            // With a row of 100: 3 rows give 300, while 0, null or more than 5 give 500 + 52 =
            // 552, since 100 / 1.9 = 52.6 is truncated.
            height = if (count != null && count in 1..5) row * count else row * 5 + (row / 1.9).toInt()
        }
    }

    /**
     * Room left under this field once its list is open (negative: the list would leave the
     * screen by that much).
     */
    fun View.height(type: Int): Int? {
        // Inside this extension y and height belong to the receiver view, not to the fragment.
        val rect = Rect()
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
        val count = when (type) {
            CITY -> customCityList?.size
            CLUB -> customClubsList?.size
            else -> categoriesAndSubCategories.size
        }
        // Example: visible bottom 2000, y 600, height 100 and three rows give 2000 - 600 - 100 -
        // 100 * 4 = 900. A null count counts as 5 rows and 0 counts as 1.
        return (rect.bottom - y - height - height * ((count ?: 5).coerceIn(1, 5) + 1)).toInt()
    }

    fun animateAutoCompleteView(transitionY: Float) {
        // Slides the whole main layout by transitionY over 200 ms; AutoCompleteAnimatorListener
        // receives the same target.
        find<ConstraintLayout>(R.id.mainLayout)?.animate()?.translationY(transitionY)?.setDuration(200L)
            ?.setListener(AutoCompleteAnimatorListener(transitionY, this))
    }

    /**
     * Besides the text, this drops chosenClub and hides the info link, so the enter button does
     * nothing until a club is chosen again.
     */
    fun clearClubText() {
        // The watcher is paused around the clear and resumed right after; every programmatic text
        // change in this class does the same.
        gymWatcher?.pause(true)
        find<EditText>(R.id.edittext_gym_tv)?.text?.clear()
        gymWatcher?.pause(false)
        chosenClub = null
        find<View>(R.id.club_info_btn)?.gone()
    }

    private fun clearCityText() {
        cityWatcher?.pause(true)
        find<EditText>(R.id.edittext_city_tv)?.text?.clear()
        cityWatcher?.pause(false)
    }

    private fun collapseDropdowns() {
        listOf(R.id.city_dropdown, R.id.club_dropdown, R.id.category_dropdown, R.id.entries_dropdown)
            .forEach { find<ExpandableLayout>(it)?.collapse() }
    }

    /**
     * clearClubText drops the old club before selectedCity changes, and the club adapter then gets
     * only clubs of this city, nearest first.
     */
    override fun onCityClicked(city: City) {
        app.hideKeyboard(activity)
        find<ExpandableLayout>(R.id.city_dropdown)?.collapse()
        cityWatcher?.pause(true)
        find<EditText>(R.id.edittext_city_tv)?.setText(city.name)
        cityWatcher?.pause(false)
        clearClubText()
        selectedCity = city
        customClubsList = clubList?.filter { it.areaID == city.recordId }?.sortedWith(ClubDistanceComparator<Club>())?.toMutableList()
        customClubsList?.let { clubAdapter?.setClubsList(it) }
        checkDropdownHeight(CLUB)
        main(HideConfirmOrderButton(this))
    }

    override fun onClubClicked(club: Club) {
        app.hideKeyboard(activity)
        find<ExpandableLayout>(R.id.club_dropdown)?.collapse()
        // The club's own areaID serves as the city, so choosing a club can also change the city
        // field.
        updateClubSelection(club)
        main(HideConfirmOrderButton(this))
    }

    /**
     * Makes the club the chosen one: its name and city in the fields, one entry at its price, and
     * the entries list and the extra-info link for it.
     */
    private fun updateClubSelection(club: Club, cityId: String? = club.areaID) {
        // If no city matches cityId, selectedCity and the city field keep their earlier values.
        chosenClub = club
        citiesList?.find { it.recordId == cityId }?.let { city ->
            selectedCity = city
            cityWatcher?.pause(true)
            find<EditText>(R.id.edittext_city_tv)?.setText(city.name)
            cityWatcher?.pause(false)
            customClubsList = clubList?.filter { it.areaID == city.recordId }?.sortedWith(UpdateClubSelectionComparator())?.toMutableList()
        }
        gymWatcher?.pause(true)
        find<EditText>(R.id.edittext_gym_tv)?.setText(club.name)
        gymWatcher?.pause(false)
        find<RecyclerView>(R.id.entries_rv)?.adapter = FeeAdapter(context, club, rowHeight(CLUB), this)
        // Resets to one entry at the club's price in whole units: "120.5" becomes 120.5, then 120,
        // then "120".
        onPriceClicked(club.price?.toDouble()?.toInt().toString(), 0)
        find<View>(R.id.club_info_btn)?.apply {
            show()
            // Each selection sets a new click listener bound to this club.
            onSafeClickListener { EnterClubExtraInfoClick(this@MainScreenFragment, club).invoke() }
        }
    }

    override fun onPriceClicked(totalPrice: String, position: Int) {
        // position is zero-based from FeeAdapter: position 2 with "360" stores entry "3" and price
        // "360", and shows 3, the entries text, 360 and the shekel symbol.
        thePrice = totalPrice
        chosenClubEntry = (position + 1).toString()
        sharedViewModel.chosenClubEntry = chosenClubEntry
        find<TextView>(R.id.entries_tv)?.text =
            (if (position == 0) getString(R.string.one_entry) else "${position + 1} ${getString(R.string.entries)}") +
                    " $totalPrice ${getString(R.string.shekel_symbol)}"
        find<ExpandableLayout>(R.id.entries_dropdown)?.collapse()
    }

    /**
     * Category and subcategory taps on the home screen are answered by no-op objects.
     */
    override fun onCategoryClicked(category: Category?, position: Int) = CategoryClickedNoOp()

    override fun onSubCategoryClicked(subCategory: Category.SubCategoryList?) = SubCategoryClickedNoOp()

    override fun onWhatsNewItemClicked(news: News) {
        // The read flag is set on the news object, and every row is redrawn because the item's
        // position is not passed in.
        news.read = true
        find<RecyclerView>(R.id.whats_new_rv)?.adapter?.notifyDataSetChanged()
        OneButtonDialog(activity, OneButtonDialog.NEWS_VIEW, messageTitle = news.title, image = news.imagePath,
            message = news.newsContent ?: "", url = news.url).show()
    }

    /**
     * Once location is allowed the lists are ordered nearest first.
     */
    fun userAcceptedPermissions() {
        customCityList = citiesList?.sortedWith(UserAcceptedPermissionsCityComparator())?.toMutableList()
        customClubsList = clubList?.sortedWith(UserAcceptedPermissionsClubComparator())?.toMutableList()
        // Only the city adapter is given the new order; customClubsList changes without the club
        // adapter being updated here.
        customCityList?.let { cityAdapter?.setList(it) }
    }

    /**
     * Shows the member's vouchers as cards when there is more than one to choose between.
     */
    private fun setVoucherCards() {
        val recycler = find<RecyclerView>(R.id.voucher_cards_rv) ?: return
        // With zero or one voucher the card list is hidden.
        if (UserSingleton.numOfVouchers <= 1) {
            recycler.gone()
            return
        }
        // A null planName falls back to a fixed label; the fourth argument is true only when
        // parallelStatus parses to 2.
        val cards = UserSingleton.userVoucherListData?.map {
            Card(it.recordId, it.planName ?: "שובר", "בתוקף עד ${it.endDate?.toDateAndTime()?.toDate()}",
                it.parallelStatus?.toInt() == 2, CardType.VOUCHER, true)
        } ?: listOf()
        recycler.adapter = CardAdapter(cards, VoucherCardClickListener(this))
        recycler.show()
    }

    /**
     * The voucher becomes the product entries are charged to, and the clubs are reloaded for it.
     */
    fun onVoucherCardClicked(card: Card) {
        // A card with no number is ignored; otherwise the progress bar shows before the product
        // change request.
        val cardNumber = card.cardNumber ?: return
        mainActivity?.showProgressBar()
        Repository.changeClientProduct(true, cardNumber, VoucherCardCodeHandler(this), VoucherCardDismissCallback(this))
    }

    fun updateUserPrePaidAmount() {
        val data = UserSingleton.userLoginData
        find<TextView>(R.id.prepaid_amount_tv)?.apply {
            if (data?.isPrepaid == true) {
                // %.0f rounds half up, so 99.6 shows as 100 and a null amount shows as 0.
                text = "${getString(R.string.prepaidCard)}: ${getString(R.string.shekel_symbol)}" +
                        String.format("%.0f", data.prePaidAmount?.toDouble() ?: 0.0)
                show()
            } else gone()
        }
    }

    /**
     * After an entry the choice starts over; the balance was refreshed by the caller.
     */
    fun onEnterClubSuccess(error: String, message: String) {
        // Both fields clear with their watchers paused, and the entries label goes back to one
        // entry.
        clearClubText()
        clearCityText()
        selectedCity = null
        find<TextView>(R.id.entries_tv)?.setText(R.string.one_entry)
        chosenClubEntry = "1"
        main(HideConfirmOrderButton(this))
    }

    fun onDrawerStateChanged() {
        // Any drawer movement closes the lists, drops focus and hides the keyboard.
        collapseDropdowns()
        view?.clearFocus()
        app.hideKeyboard(activity)
    }

    /**
     * Answering the unused-order prompt confirms the order, which needs the location service on.
     */
    fun checkLocationNetworkProvider(orderId: String) {
        // Without location the dialog offers the system location settings, and no request is sent.
        if (mainActivity?.getIsLocationAvailable() != true) {
            TwoButtonDialog(requireActivity(), TwoButtonDialog.TwoButtonDialogType.NEED_LOCATION_PERMISSION, null,
                LocationProviderDialogHandler, { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }).show()
            return
        }
        val last = UserSingleton.userLoginData?.lastOrderNotUsed
        // If the club is not in clubsData, a Club holding only the order's club id and name is
        // built.
        val club = last?.clubId?.let { UserSingleton.clubsData?.getClubByRecordId(it) }
            ?: Club(recordId = last?.clubId, name = last?.clubName)
        mainActivity?.showProgressBar()
        // orderId must be a decimal integer; otherwise toInt throws NumberFormatException.
        Repository.performOrderConfirmationRequest(orderId.toInt(), EnterClubAfterDismiss(this, club))
    }
}
