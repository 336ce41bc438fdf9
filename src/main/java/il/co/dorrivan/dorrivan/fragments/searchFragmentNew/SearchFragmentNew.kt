/*
 * Drives a search screen built from three linked drop-down fields (city, club and category), each
 * an EditText whose text watcher filters a list by trimmed length (empty, one or two characters,
 * three or more) and pushes the result into an adapter. Cities and clubs come from the main
 * activity's view model and categories come from Repository. A wayType of BASIC removes RBox and
 * studio clubs, and also removes cities left with no clubs. Taps in the adapters set selectedCity,
 * selectedClub, selectedCat or selectedSub, and a category tap fetches club IDs into
 * selectedClubFromCategory. The search button reads these selections to set showMapType and
 * clubIdOrCategoryId before opening MapFragment, while drop-down heights follow list sizes and the
 * search view slides up when a list would run below the visible window area.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import android.Manifest
import android.animation.Animator
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.adapters.CityAdapter
import il.co.dorrivan.dorrivan.adapters.ClubsAdapter
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.CardsBottomSheetFragment
import il.co.dorrivan.dorrivan.fragments.mapFragment.MapFragment
import il.co.dorrivan.dorrivan.models.Card
import il.co.dorrivan.dorrivan.models.CardType
import il.co.dorrivan.dorrivan.models.Category
import il.co.dorrivan.dorrivan.models.City
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.ClubByCategory
import il.co.dorrivan.dorrivan.models.CombinedCategoryAndSub
import il.co.dorrivan.dorrivan.models.WayType
import il.co.dorrivan.dorrivan.utils.CATEGORY
import il.co.dorrivan.dorrivan.utils.CITY
import il.co.dorrivan.dorrivan.utils.CLUB
import il.co.dorrivan.dorrivan.utils.COMBINED_CATEGORY
import il.co.dorrivan.dorrivan.utils.GenericTextWatcher
import il.co.dorrivan.dorrivan.utils.KeyboardEvents
import il.co.dorrivan.dorrivan.utils.PermissionActivity
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton

import kotlinx.android.synthetic.main.fragment_search.*
import kotlinx.android.synthetic.main.fragment_search.view.*

import unnamed.delay
import unnamed.disableCopyPaste
import unnamed.gone
import unnamed.hide
import unnamed.onSafeClickListener
import unnamed.show
import unnamed.toDate
import unnamed.toDateAndTime

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * The three adapters call back into this fragment through onCityClicked, onClubClicked,
 * onCategoryClicked and onSubCategoryClicked, so every selection is handled here and not in the
 * adapters.
 */
class SearchFragmentNew : BaseFragment(),
        CityAdapter.CityClickListener,
        ClubsAdapter.ClubsClickListener,
        CategoryAdapter.CategoryClickListener {

    /**
     * Read from the "WAY_TYPE" argument in onArguments. BASIC narrows getClubList and
     * getCitiesList. A non-null value also makes the search button show a toast when nothing is
     * selected, and it is passed on to MapFragment.
     */
    var wayType: WayType? = null
    /**
     * Replaced in onViewCreated by a one-item list. onGetCategoriesSuccess uses its first entry as
     * the key under which the whole category list is stored in listOfChildren.
     */
    private var headerList: List<String> = ArrayList()
    /**
     * Filled in onGetCategoriesSuccess with the full category list under the single header key.
     */
    private val listOfChildren = HashMap<String, List<Category>?>()
    /**
     * Maps a category name to the names of its subcategories; LinkedHashMap keeps the order in
     * which the categories arrived.
     */
    private val listOfSubMenuChildren = LinkedHashMap<String, List<String>>()

    /* set when a city is selected from the drop-down */
    var selectedCity: City? = null
    /**
     * City rows currently offered by the drop-down. It is often reassigned to a new list instead
     * of being edited in place, so code that changes it must hand it to cityAdapter again (setList
     * or setAdapters) for the list on screen to follow.
     */
    var customCityList: MutableList<City>? = ArrayList()
    /**
     * Cities that held clubs in the last category lookup. While a category result is active, the
     * city watcher filters this list instead of getCitiesList, and restores it when the city field
     * is emptied.
     */
    private var tempCityCategory: MutableList<City>? = ArrayList()
    private var cityAdapter: CityAdapter? = null

    /**
     * Recreated on every onResume by onTextChanged and destroyed in onPause, so text filtering is
     * only set up while the fragment is resumed.
     */
    var cityWatcher: GenericTextWatcher? = null
    var gymWatcher: GenericTextWatcher? = null
    private var categoryWatcher: GenericTextWatcher? = null

    /* set when a club is selected from the drop-down */
    var selectedClub: Club? = null
    /**
     * Club rows currently offered. Its size sets the club drop-down height through
     * checkDropdownHeight(CLUB) and the slide distance through height().
     */
    var customClubsList: MutableList<Club>? = ArrayList()
    var clubAdapter: ClubsAdapter? = null
    /**
     * Categories currently matching the typed text. Only its size is read for the category
     * drop-down height; the rows themselves live in categoriesAndSubCategories.
     */
    private var customCategoriesList: MutableList<Category>? = ArrayList()
    private var categoryAdapter: CategoryAdapter? = null
    /**
     * Rows of the category drop-down: one per category, plus subcategory rows that
     * onCategoryClicked inserts after an expanded category. Its size drives
     * checkDropdownHeight(COMBINED_CATEGORY).
     */
    private var categoriesAndSubCategories: ArrayList<CombinedCategoryAndSub>? = ArrayList()

    /* used only when clubs are retrieved by category */
    val selectedClubFromCategory: MutableList<String> = ArrayList()

    var isCityClicked = false

    /* set when a category is selected from the drop-down */
    var selectedCat: Category? = null
    var selectedSub: Category.SubCategoryList? = null

    /* last touched dropdown field (10 city, 20 club, 30 category), used by changeLayoutHeight */
    var whoWasClicked = 0
    /**
     * Evaluated on each read, so the touch listeners see the current layout direction. It is false
     * when no view exists.
     */
    private val isRtl get() = view?.layoutDirection == View.LAYOUT_DIRECTION_RTL
    /**
     * Limits the voucher dialog opened from the club watcher to one showing per fragment instance.
     */
    private var vouchersAlreadyShown = false

    /**
     * Returns null when the activity or its view model is missing. Outside BASIC every city is
     * kept. In BASIC a city stays only if some club from getClubList has an areaID equal to its
     * recordId, so a city whose only clubs are studios is dropped. getClubList is run again for
     * every city checked.
     */
    fun getCitiesList(): List<City>? =
            mainActivity?.mainActivityViewModel?.allCities?.filter {
                wayType != WayType.BASIC || getClubList()?.
                find { club -> club.areaID == it.recordId } != null
            }

    /**
     * In BASIC mode a club is kept only when both isRBox and isStudio are false; because of the
     * !!, a null flag on any club throws in that mode. distinctBy keeps the first club for each
     * recordId, so duplicate records appear once.
     */
    fun getClubList(): List<Club>? =
            mainActivity?.mainActivityViewModel?.allClubs?.value?.filter {
                (wayType != WayType.BASIC || (wayType == WayType.BASIC && !it.isRBox!! && !it.isStudio!!))
            }?.distinctBy { it.recordId }

    /**
     * Arguments without a WayType leave wayType unchanged. If wayType is still null, the toolbar
     * and club list are not touched.
     */
    override fun onArguments(bundle: Bundle) {
        super.onArguments(bundle)
        (bundle["WAY_TYPE"] as? WayType)?.let {
            wayType = it
        }

        if (wayType == null)
            return

        // The view!! requires the view to exist by the time arguments are delivered.
        setToolbar(true, true, view!!.include2)

        // Refreshes the club drop-down with the list filtered for the newly set wayType, sorted by
        // name.
        getClubList()?.let { clubList ->
            clubAdapter?.setClubsList(clubList.sortedBy { it.name })
        }
    }

    /**
     * Order matters here. The city and club lists are filled before initViews builds their
     * adapters, and the progress bar shown below is dismissed only by the callbacks of
     * getCategories.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mainActivity?.addFragmentToList("search")

        setSearchButtonVisibility(false)
        addListToCustomList(CITY)
        addListToCustomList(CLUB)
        // The icon state is set now and set again from both location callbacks. Those callbacks
        // are registered only when fine-location permission is already granted.
        checkPerm()
        view.context?.let {
            if (PermissionActivity.hasPermission(it, listOf(Manifest.permission.ACCESS_FINE_LOCATION))) {
                mainActivity?.locationListener({
                    checkPerm()
                }, {
                    checkPerm()
                })
            }
        }

        mainActivity?.showProgressBar()

        // Must be set before the categories arrive, because onGetCategoriesSuccess reads its first
        // entry.
        headerList = listOf(getString(R.string.by_category))

        getCategories()
        focusListener(view)
        clickListeners(view)
        initViews(view)
        // Paired with removeKeyboardListener in onDestroyView.
        keyboardEvents.setKeyboardListener(view)

        // Tapping the background hides the keyboard and collapses all three drop-downs.
        view.search_view?.onSafeClickListener {
            app.hideKeyboard(activity)

            view.city_dropdown?.collapse()
            view.club_dropdown?.collapse()
            view.category_dropdown?.collapse()
        }
    }

    /**
     * Success goes to onGetCategoriesSuccess. On failure the progress bar is dismissed and the
     * category field is disabled, so an empty category list cannot be opened. Exceptions thrown by
     * the call itself are only printed.
     */
    fun getCategories() {
        try {
            Repository.getCategories({ errorNumber, message, allCategories ->
                onGetCategoriesSuccess(errorNumber, message, allCategories)
            }, {
                mainActivity?.dismissProgressBar()
                enableView(CATEGORY, false)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The watchers are rebuilt first, then each field's text is checked against the current lists.
     * Text that is not exactly the name of a listed city, club or category is cleared through the
     * clear*Text helpers. City text is compared untrimmed, while club and category text is
     * trimmed, so "Gym A " still matches a club named "Gym A".
     */
    override fun onResume() {
        super.onResume()

        onTextChanged()

        // check if selected text still in the autocomplete list
        val isCitySelect =
                if (view?.edittext_city_tv?.text != null && !view?.edittext_city_tv?.text!!.isBlank()) {
                    getCitiesList()
                } else null
        var isCityInList = false
        isCitySelect?.let {
            for (city in it) {
                if (city.name == view?.edittext_city_tv?.text.toString())
                    isCityInList = true
            }
        }
        // This also runs when the field is empty, since isCityInList stays false; clearing empty
        // text changes nothing.
        if (!isCityInList) clearCityText()

        val isGymSelect =
                if (view?.edittext_gym_tv?.text != null && !view?.edittext_gym_tv?.text!!.isBlank())
                    getClubList() else null
        var isClubInList = false
        isGymSelect?.let {
            for (club in it) {
                if (club.name == view?.edittext_gym_tv?.text.toString().trim())
                    isClubInList = true
            }
        }
        if (!isClubInList) clearClubText()

        val isCategoriSelect =
                if (view?.edittext_categories?.text != null && !view?.edittext_categories?.text!!.isBlank())
                    mainActivity?.allCategories else null
        var isCatInList = false
        isCategoriSelect?.let {
            for (cat in it) {
                if (cat.categoryName == view?.edittext_categories?.text.toString().trim())
                    isCatInList = true
            }
        }
        if (!isCatInList) clearCategoriText()

        // check if only city selected
        val isOnlyCitySelected =
                (view?.edittext_city_tv?.text != null && view?.edittext_city_tv?.text!!.trim().isNotEmpty()) &&
                        (view?.edittext_gym_tv?.text != null && view?.edittext_gym_tv?.text!!.trim().isEmpty())
        // When a city is named and the club text is empty, the city drop-down is reduced to the
        // city whose lowercased name equals the trimmed text. If none matches, the list is left
        // empty.
        if (isOnlyCitySelected) {
            val onlySelectedCity: City? =
                    getCitiesList()?.find {
                        it.name?.lowercase() == view?.edittext_city_tv?.text?.toString()?.trim()
                    }
            customCityList?.clear()
            onlySelectedCity?.let { city ->
                customCityList?.add(city)
            }
        }

        // Any non-null wayType hides the WhatsApp button.
        wayType?.let {
            mainActivity?.whatsappFab?.gone()
        }
    }

    /**
     * The watchers are destroyed before the drop-downs collapse; onResume creates new ones.
     */
    override fun onPause() {
        super.onPause()

        cityWatcher?.destroy()
        gymWatcher?.destroy()
        categoryWatcher?.destroy()

        view?.city_dropdown?.collapse()
        view?.club_dropdown?.collapse()
        view?.category_dropdown?.collapse()
    }

    override fun getLayout() = R.layout.fragment_search

    override fun onDestroyView() {
        super.onDestroyView()
        keyboardEvents.removeKeyboardListener(view)
    }

    /**
     * Shown once a club search finds nothing and the user holds more than one voucher. When the
     * dialog closes, each voucher becomes a Card. Its title falls back to a fixed label when
     * planName is null, its second text carries the formatted end date, and its flag is true when
     * parallelStatus is 2. Tapping a card calls onVoucherCardClicked. The dialog is made
     * non-cancelable after it is shown.
     */
    private fun showMoreThenOneVoucherDialog() {
        val vouchersDialog = OneButtonDialog(activity, OneButtonDialog.CHANGE_VOUCHER)
        vouchersDialog.setOnDismissListener {
            val list: MutableList<Card> = ArrayList()

            UserSingleton.userVoucherListData?.forEach {
                list.add(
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

            showCardsBottomSheetDialog(list) { card -> onVoucherCardClicked(card) }
        }
        vouchersDialog.show()
        vouchersDialog.setCancelable(false)
    }

    /**
     * Only changes isEnabled of the search button; the button stays visible when passed false.
     */
    fun setSearchButtonVisibility(visible: Boolean) {
        view?.choose_category_button?.isEnabled = visible
    }

    /**
     * Rebuilds the full, unfiltered list for one field and resizes its drop-down. An empty source
     * clears the city list but leaves the club list as it was. The category branch needs
     * customCategoriesList to be non-null, and it resets the rows to top-level categories, which
     * drops expanded subcategory rows.
     */
    fun addListToCustomList(type: Int) {
        when (type) {
            // city
            CITY -> {
                customCityList?.let {
                    it.clear()

                    val isListNotEmpty = getCitiesList()?.isNotEmpty() ?: false
                    if (isListNotEmpty) {
                        getCitiesList()?.forEach { city ->
                            it.add(city)
                        }

                        // The field then points to a fresh copy, so the list filled above and the
                        // one stored here are separate instances.
                        customCityList = it.toMutableList()

                        checkDropdownHeight(CITY)
                    }
                }
            }

            // club
            CLUB -> {
                val clubList = getClubList()
                if (clubList != null && clubList.isNotEmpty()) {
                    customClubsList?.let {
                        it.clear()
                        getClubList()?.forEach { club ->
                            it.add(club)
                        }

                        customClubsList = it.toMutableList()

                        checkDropdownHeight(CLUB)
                    }
                }
            }

            // category
            CATEGORY -> {
                // Does nothing until categories have been loaded into mainActivity.allCategories.
                val allCategoriesList = mainActivity?.allCategories
                if (!(allCategoriesList == null || allCategoriesList.isEmpty())) {
                    if (customCategoriesList != null) {
                        mainActivity?.let { customCategoriesList = it.allCategories.toMutableList() }

                        categoriesAndSubCategories?.clear()
                        mainActivity?.allCategories?.forEach { category ->
                            val combinedCategoryAndSub =
                                    CombinedCategoryAndSub(
                                            category.categoryId,
                                            category.categoryName
                                    )
                            categoriesAndSubCategories?.add(combinedCategoryAndSub)
                        }

                        checkDropdownHeight(CATEGORY)
                    }
                }
            }
        }
    }

    /**
     * Focusing a field records it in whoWasClicked before changeLayoutHeight runs, since that
     * method picks which container to measure from this value.
     */
    private fun focusListener(view: View) {
        view.edittext_gym_tv?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                whoWasClicked = CLUB

                changeLayoutHeight()
            }
        }

        view.edittext_city_tv?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                whoWasClicked = CITY

                changeLayoutHeight()
            }
        }

        view.edittext_categories?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                whoWasClicked = CATEGORY

                changeLayoutHeight()
            }
        }
    }

    private fun clickListeners(view: View) {
        view.navigation_btn?.onSafeClickListener {
            mainActivity?.checkDrawer()
        }
        view.back_btn?.onSafeClickListener {
            mainActivity?.onBackPressed()
        }

        // Branches are checked in order: category clubs (showMapType 2), a city alone (3), a club
        // (1), nothing chosen with a wayType (toast, map not opened), and nothing chosen without
        // one (map opened as is). For example, a city plus a category goes to the first branch,
        // not the city branch.
        view.choose_category_button?.onSafeClickListener {
            // clear the selected area to show in the map
            mainActivity?.selectedClubToShow?.clear()

            if (wayType == null) {
                // Without a wayType, the button's selected state is reset 200 ms after the tap.
                delay(200) { view.choose_category_button?.isSelected = false }
            }

            if (selectedClubFromCategory.isNotEmpty()) {
                mainActivity?.showMapType = 2
                if (selectedCity != null) {
                    // Keeps the category's clubs that also lie in the selected city, still
                    // excluding RBox and studio clubs in BASIC. If none remain, all category clubs
                    // are sent. clubIdOrCategoryId receives the list's toString, for example "[12,
                    // 40]".
                    val clubsToShowOnMap: MutableList<String> = ArrayList()
                    getClubList()?.filter { selectedCity?.recordId == it.areaID
                        }?.forEach {
                            if (wayType == WayType.BASIC) {
                                if (it.isRBox == false && it.isStudio == false) {
                                    selectedClubFromCategory.forEach { selectedClub ->
                                        if (it.recordId == selectedClub) {
                                            clubsToShowOnMap.add(selectedClub)
                                        }
                                    }
                                }
                            } else {
                                selectedClubFromCategory.forEach { selectedClub ->
                                    if (it.recordId == selectedClub) {
                                        clubsToShowOnMap.add(selectedClub)
                                    }
                                }
                            }
                        }

                    if (clubsToShowOnMap.isNotEmpty()) {
                        mainActivity?.clubIdOrCategoryId = clubsToShowOnMap.toString()
                    } else {
                        mainActivity?.clubIdOrCategoryId = selectedClubFromCategory.toString()
                    }

                } else {
                    mainActivity?.clubIdOrCategoryId = selectedClubFromCategory.toString()
                }

                // The third argument is true only when a wayType is set.
                ACTIVITY?.open(MapFragment(), bundleOf("WAY_TYPE" to wayType), wayType != null)
            } else if (selectedCity != null && selectedClub == null) {
                mainActivity?.showMapType = 3
                selectedCity?.recordId?.let { cityId -> mainActivity?.clubIdOrCategoryId = cityId }
                ACTIVITY?.open(MapFragment(), bundleOf("WAY_TYPE" to wayType), wayType != null)
            } else if (selectedClub != null) {
                mainActivity?.showMapType = 1
                selectedClub?.recordId?.let { mainActivity?.clubIdOrCategoryId = it }
                ACTIVITY?.open(MapFragment(), bundleOf("WAY_TYPE" to wayType), wayType != null)
            } else if (wayType != null) {
                val toast = Toast.makeText(
                        requireActivity(),
                        "אין תוצאות חיפוש",
                        Toast.LENGTH_SHORT
                )
                toast.show()
            } else {
                ACTIVITY?.open(MapFragment(), bundleOf("WAY_TYPE" to wayType), wayType != null)
            }
        }

        // The fields take focus without opening the soft keyboard on their own.
        view.edittext_city_tv?.setShowSoftInputOnFocus(false)
        view.edittext_gym_tv?.setShowSoftInputOnFocus(false)
        view.edittext_categories?.setShowSoftInputOnFocus(false)

        // A release counts as a tap on the clear icon when rawX is within the right compound
        // drawable's width of the field's right edge (index 2 of compoundDrawables is the right
        // drawable). In left-to-right layout, a release within the left drawable's width of the
        // left edge also counts. Returning false lets the field handle the touch as usual.
        view.edittext_city_tv?.setOnTouchListener { _, event ->
            val DRAWABLE_RIGHT = 2
            val CLOSE_ICON_ON_RIGHT = !isRtl
            if (event.action == MotionEvent.ACTION_UP) {
                if (event.rawX >= (edittext_city_tv.right - edittext_city_tv.compoundDrawables[DRAWABLE_RIGHT].bounds.width()) ||
                        (event.rawX <= (edittext_city_tv.left + edittext_city_tv.compoundDrawables[0].bounds.width()) && CLOSE_ICON_ON_RIGHT)) {
                    // The text is cleared directly and not through clearCityText, so the city
                    // watcher is not paused for this edit. clearAllSelected also drops the club,
                    // category and subcategory picks, not only the city.
                    view.edittext_city_tv.text.clear()
                    clearAllSelected()
                    view.city_dropdown?.collapse()
                    setSearchButtonVisibility(false)
                }
            }
            false
        }

        // Uses the same clear-icon test as the city field, applied to the club field.
        view.edittext_gym_tv?.setOnTouchListener { _, event ->
            val DRAWABLE_RIGHT = 2
            val CLOSE_ICON_ON_RIGHT = !isRtl
            if (event.action == MotionEvent.ACTION_UP) {
                if (event.rawX >= (edittext_gym_tv.right - edittext_gym_tv.compoundDrawables[DRAWABLE_RIGHT].bounds.width()) ||
                        (event.rawX <= (edittext_gym_tv.left + edittext_gym_tv.compoundDrawables[0].bounds.width()) && CLOSE_ICON_ON_RIGHT)) {
                    view.edittext_gym_tv.text.clear()
                    clearAllSelected()
                    view.club_dropdown?.collapse()
                    setSearchButtonVisibility(false)
                }
            }
            false
        }

        // Any release on the category field starts the category choice over. Selections and
        // category club IDs are dropped, the city and club fields are re-enabled, the rows are
        // rebuilt as top-level categories, and the drop-down toggles. If it ends up expanded,
        // focus is requested 200 ms later; if it ends up collapsed, the keyboard is hidden.
        view.edittext_categories?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                expandedList1?.scrollToPosition(0)
                selectedClub = null
                selectedCat = null
                selectedSub = null
                selectedClubFromCategory.clear()
                view.edittext_categories?.setSelection(
                        view.edittext_categories?.text.toString().trim().length)
                setSearchButtonVisibility(false)
                enableView(CITY, true)
                enableView(CLUB, true)
                addListToCustomList(CATEGORY)
                categoryAdapter?.categoryList?.clear()
                // collapse subCategories list
                mainActivity?.allCategories?.forEach { category ->
                    val combinedCategoryAndSub =
                            CombinedCategoryAndSub(
                                    category.categoryId,
                                    category.categoryName
                            )
                    categoriesAndSubCategories?.add(combinedCategoryAndSub)
                }
                categoryAdapter?.notifyDataSetChanged()
                // collapse categories list
                view.category_dropdown?.toggle()
                // Cleared through clearCategoriText, which pauses the category watcher around the
                // edit.
                clearCategoriText()
                if (view.category_dropdown?.isExpanded == false) {
                    app.hideKeyboard(activity)
                } else {
                    delay(200) { view.edittext_categories?.requestFocus() }
                }
                whoWasClicked = CATEGORY
                changeLayoutHeight()
            }
            false
        }
    }

    /**
     * The cardNumber!! requires the card to carry a number. Result code "0" triggers a reload of
     * the product list. Every path, success or failure, ends by dismissing the progress bar shown
     * here.
     */
    fun onVoucherCardClicked(card: Card) {
        mainActivity?.showProgressBar()
        val cardNumber = card.cardNumber
        Repository.changeClientProduct(true, cardNumber!!, { errorNumber, message ->
            if (errorNumber == "0") {
                Repository.getAllProductsList(
                        onSuccess = { _, _ -> mainActivity?.dismissProgressBar() },
                        onFailure = { mainActivity?.dismissProgressBar() }
                )
            } else {
                mainActivity?.dismissProgressBar()
            }
        }, {
            mainActivity?.dismissProgressBar()
        })
    }

    /**
     * mainActivity must be present, since its fragment manager is passed with !!. The third
     * callback given to the sheet does nothing.
     */
    private fun showCardsBottomSheetDialog(list: List<Card>, onItemClicked: (Card) -> Unit) {
        val dialogFragment =
                CardsBottomSheetFragment(list, onItemClicked, {})

        val supportFragmentManager = mainActivity?.supportFragmentManager

        dialogFragment.show(supportFragmentManager!!, "CardsBottomSheetDialog")
    }

    /**
     * Each clear*Text helper pauses the matching watcher around the edit, so clearing a field from
     * code is kept apart from the filtering done for typed text.
     */
    fun clearCityText() {
        cityWatcher?.pause(true)
        view?.edittext_city_tv?.text?.clear()
        cityWatcher?.pause(false)
    }

    fun clearClubText() {
        gymWatcher?.pause(true)
        view?.edittext_gym_tv?.text?.clear()
        gymWatcher?.pause(false)
    }

    fun clearCategoriText() {
        categoryWatcher?.pause(true)
        view?.edittext_categories?.text?.clear()
        categoryWatcher?.pause(false)
    }

    /**
     * selectedClubFromCategory is not cleared here, so a category result survives this call.
     */
    private fun clearAllSelected() {
        selectedClub = null
        selectedCity = null
        selectedCat = null
        selectedSub = null
    }

    /**
     * disable views by adapter type
     *
     * @param type can ve one of:
     * 10 (city),
     * 20 (club)
     * or
     * 30 (category)
     * @param enable enable of disable view
     */
    fun enableView(type: Int, enable: Boolean) {
        // A disabled field is also dimmed to half alpha; enabling it restores full alpha.
        val alphaSetting = if (enable) 1f else 0.5f
        when (type) {
            CITY -> {
                view?.edittext_city_tv_container?.alpha = alphaSetting
                view?.edittext_city_tv_container?.isEnabled = enable
                view?.edittext_city_tv?.isEnabled = enable
            }

            CLUB -> {
                view?.edittext_gym_tv_container?.alpha = alphaSetting
                view?.edittext_gym_tv_container?.isEnabled = enable
                view?.edittext_gym_tv?.isEnabled = enable
            }

            CATEGORY -> {
                view?.edittext_categories_tv_container?.alpha = alphaSetting
                view?.edittext_categories_tv_container?.isEnabled = enable
                view?.edittext_categories?.isEnabled = enable
            }
        }
    }

    /**
     * The caret goes to the trimmed length. For "Gym A " (6 characters) it lands at 5, before the
     * trailing space. setCityText below uses the untrimmed length instead.
     */
    private fun setClubText(name: String?) {
        gymWatcher?.pause(true)
        view?.edittext_gym_tv?.setText(name)
        view?.edittext_gym_tv?.setSelection(view?.edittext_gym_tv?.text.toString().trim().length)
        gymWatcher?.pause(false)
    }

    private fun setCityText(name: String?) {
        cityWatcher?.pause(true)
        view?.edittext_city_tv?.setText(name)
        view?.edittext_city_tv?.setSelection(view?.edittext_city_tv?.text.toString().length)
        cityWatcher?.pause(false)
    }

    private fun setCategoryText(categoryName: String?) {
        categoryWatcher?.pause(true)
        view?.edittext_categories?.setText(categoryName)
        view?.edittext_categories?.setSelection(view?.edittext_categories?.text.toString().trim().length)
        categoryWatcher?.pause(false)
    }

    /**
     * Creates the three text watchers, replacing any earlier ones. Each callback makes two passes
     * over the trimmed text. The first pass rebuilds the field's custom list: empty text restores
     * the full list, one or two characters undo an earlier filter, and three or more filter by
     * case-insensitive substring. The second pass collapses the drop-down for one or two
     * characters and otherwise resizes, fills and expands it, turning the field's arrow to match.
     */
    private fun onTextChanged() {
        val editTextCategories: EditText? = view?.edittext_categories
        categoryWatcher?.destroy()
        categoryWatcher = GenericTextWatcher(editTextCategories) {
            // empty
            if (view?.edittext_categories?.text.toString().trim().isEmpty()) {
                selectedCat = null
                view?.categories_arrow?.animate()?.rotation(180f)
                clearCategoriText()

                // Restores the full category list only if a shorter, filtered list is showing.
                val allCategoryList = mainActivity?.allCategories
                allCategoryList?.let {
                    val customList = customCategoriesList
                    if (customList != null && customList.size < allCategoryList.size) {
                        addListToCustomList(CATEGORY)
                        clearCategoriText()
                    }
                }

                // 1 - 2 chars
            } else if (view?.edittext_categories?.text.toString().trim().length == 1 ||
                    view?.edittext_categories?.text.toString().trim().length == 2) {
                // One or two characters drop any category pick. If a filter had narrowed the list,
                // the list is restored and the adapter rebuilt from the rows.
                selectedCat = null
                val allCategoryList = mainActivity?.allCategories
                allCategoryList?.let {
                    val customList = customCategoriesList
                    if (customList != null && customList.size < allCategoryList.size) {
                        addListToCustomList(CATEGORY)
                        setAdapters(CATEGORY)
                    }
                }

                // 3 chars and more
            } else {
                // clear existing data show in list
                categoryAdapter?.categoryList?.clear()

                // Uses a case-insensitive substring match, so typing "yog" keeps a category named
                // "Yoga". Categories with a null name never match.
                customCategoriesList =
                        mainActivity?.allCategories?.filter {
                            it.categoryName?.lowercase()?.contains(
                                    view?.edittext_categories?.text.toString().trim().lowercase()
                            ) ?: false
                        } as MutableList<Category>
            }

            // 1 - 2 chars: hide the list
            if (view?.edittext_categories?.text.toString().trim().isNotEmpty() &&
                    view?.edittext_categories?.text.toString().trim().length < 3) {
                // For one or two characters the list is hidden and the arrow turned back to 0
                // degrees.
                if (view?.category_dropdown?.isExpanded == true) {
                    view?.category_dropdown?.collapse()
                }

                if (view?.categories_arrow?.rotation != 0f)
                    view?.categories_arrow?.animate()?.rotation(0f)
            } else { // empty or 3 chars and more
                // The height is set from the filtered count before the placeholder row may be
                // added below, then set again for that single row.
                checkDropdownHeight(CATEGORY)
                categoryAdapter?.categoryList?.clear()

                if (customCategoriesList?.size != 0) {
                    customCategoriesList?.forEach { category ->
                        val combinedCategoryAndSub =
                                CombinedCategoryAndSub(
                                        category.categoryId,
                                        category.categoryName
                                )
                        categoriesAndSubCategories?.add(combinedCategoryAndSub)
                    }
                } else { // for empty custom list
                    // With no matches, a single category named no_data_found is added, so the
                    // drop-down shows one message row and does not stay empty.
                    customCategoriesList?.add(
                            Category(categoryName = getString(R.string.no_data_found))
                    )

                    checkDropdownHeight(CATEGORY)

                    customCategoriesList?.forEach { category ->
                        val combinedCategoryAndSub =
                                CombinedCategoryAndSub(
                                        category.categoryId,
                                        category.categoryName)
                        categoriesAndSubCategories?.add(combinedCategoryAndSub)
                    }
                }

                // The adapter is pointed at the rebuilt rows before notifyDataSetChanged redraws
                // it.
                categoriesAndSubCategories?.let {
                    categoryAdapter?.categoryList = it
                }

                categoryAdapter?.notifyDataSetChanged()

                // show category list
                if (view?.category_dropdown?.isExpanded == false) {
                    view?.category_dropdown?.expand()
                }

                if (view?.categories_arrow?.rotation != 180f) {
                    view?.categories_arrow?.animate()?.rotation(180f)
                }
            }
        }

        // The city watcher is only set up when the city field exists.
        view?.edittext_city_tv?.let {
            val editTextCity: EditText? = view?.edittext_city_tv
            cityWatcher?.destroy()
            cityWatcher = GenericTextWatcher(editTextCity) {
                // empty
                if (view?.edittext_city_tv?.text.toString().trim().isEmpty()) {
                    // Clearing the city drops the city pick. The category field is re-enabled only
                    // when no club is picked either.
                    selectedCity = null

                    if (selectedClub == null)
                        enableView(CATEGORY, true)

                    view?.city_icon_no_perms?.animate()?.rotation(180f)

                    // if selected any category
                    if (selectedClubFromCategory.isNotEmpty()) {
                        // While a category result is active, the emptied field shows the cities of
                        // that result again instead of all cities.
                        customCityList = tempCityCategory?.toMutableList()
                        setAdapters(CITY, customCityList)
                        checkDropdownHeight(CITY)
                    } else {
                        val cityList = getCitiesList()
                        cityList?.let { list ->
                            val customList = customCityList
                            if (customList != null && customList.size < list.size) {
                                // Restores all cities when a filtered list is showing, and clears
                                // the club text as well.
                                addListToCustomList(CITY)
                                clearClubText()
                            }
                        }
                    }

                    // 1 - 2 chars
                } else if (view?.edittext_city_tv?.text.toString().trim().length == 1 ||
                        view?.edittext_city_tv?.text.toString().trim().length == 2) {
                    // One or two city characters drop the city pick. Without a category result,
                    // they also put back the full club list if it was narrowed.
                    selectedCity = null
                    // without any category
                    if (selectedClubFromCategory.isEmpty()) {
                        val clubList = getClubList()
                        clubList?.let { list ->
                            val customList = customClubsList
                            if (customList != null && customList.size < list.size) {
                                addListToCustomList(CLUB)
                                setAdapters(CLUB)
                            }
                        }
                    }

                    // 3 chars and more
                } else {
                    // Three or more characters filter all cities, or only the category's cities
                    // when a category result is active; for example, "hai" keeps "Haifa". When no
                    // cities are loaded at all, the list is left as it was.
                    if (selectedClubFromCategory.isEmpty()) {
                        // without category
                        val cityList = getCitiesList()

                        // don't change anything if there is no full list
                        if (cityList != null && cityList.isNotEmpty()) {
                            customCityList =
                                    getCitiesList()
                                            ?.filter {
                                                it.name?.lowercase()?.contains(
                                                        view?.edittext_city_tv?.text.toString().trim().lowercase()
                                                ) ?: false
                                            } as MutableList<City>
                        }
                    } else {
                        // with category
                        customCityList =
                                tempCityCategory?.filter {
                                    it.name?.lowercase()?.contains(
                                            view?.edittext_city_tv?.text.toString().trim().lowercase()
                                    ) ?: false
                                } as MutableList<City>
                    }
                }

                // 1 - 2 chars: hide the list
                if (view?.edittext_city_tv?.text.toString().trim().isNotEmpty() &&
                        view?.edittext_city_tv?.text.toString().trim().length < 3) {
                    if (view?.city_dropdown?.isExpanded == true) {
                        view?.city_dropdown?.collapse()
                    }

                    if (view?.city_icon_no_perms?.rotation != 0f)
                        view?.city_icon_no_perms?.animate()?.rotation(0f)
                } else { // empty or 3 chars and more
                    checkDropdownHeight(CITY)

                    // An empty match list gets a single City named no_data_found, so one message
                    // row is shown and the height is set for it.
                    if (customCityList?.size != 0) {
                        customCityList?.let {
                            cityAdapter?.setList(it)
                        }
                    } else {
                        customCityList?.add(City(name = getString(R.string.no_data_found)))
                        checkDropdownHeight(CITY)

                        customCityList?.let {
                            cityAdapter?.setList(it)
                        }
                    }

                    cityAdapter?.notifyDataSetChanged()

                    // show city list
                    if (view?.city_dropdown?.isExpanded == false) {
                        view?.city_dropdown?.expand()
                    }

                    if (view?.city_icon_no_perms?.rotation != 180f) {
                        view?.city_icon_no_perms?.animate()?.rotation(180f)
                    }
                }
            }
        }

        // The club watcher makes the same two passes, but its empty branch rebuilds the club list
        // from the city field. Fewer than three city characters restore all clubs; otherwise it
        // keeps clubs whose areaName contains the lowercased city text.
        view?.edittext_gym_tv?.let {
            val editTextClub: EditText? = view?.edittext_gym_tv
            gymWatcher?.destroy()
            gymWatcher = GenericTextWatcher(editTextClub) {
                // empty
                if (view?.edittext_gym_tv?.text.toString().trim().isEmpty()) {
                    // rotate arrow
                    view?.gym_icon?.animate()?.rotation(180f)
                    // clean from prev list
                    customClubsList?.clear()
                    // clean value of club from previous selection
                    selectedClub = null
                    // enable category
                    if (selectedCity == null)
                        // The category field is re-enabled only when no city is picked either.
                        enableView(CATEGORY, true)
                    // new list with data filter by city
                    view?.edittext_city_tv?.let { editTextCityName ->
                        if (editTextCityName.length() < 3) {
                            val clubList = getClubList()
                            clubList?.let { list ->
                                customClubsList?.let { customList ->
                                    if (customList.size < list.size)
                                        addListToCustomList(CLUB)
                                }
                            }
                            // filter by area name
                        } else {
                            customClubsList?.clear()
                            customClubsList =
                                    getClubList()
                                            ?.filter {
                                                it.areaName?.contains(
                                                        view?.edittext_city_tv?.text.toString().trim().lowercase()
                                                ) ?: false
                                            } as MutableList<Club>
                            checkDropdownHeight(CLUB)
                        }
                    }

                    // city text of 1 - 2 chars
                } else if (view?.edittext_gym_tv?.text.toString().trim().length == 1 ||
                        view?.edittext_gym_tv?.text.toString().trim().length == 2) {
                    // One or two club characters drop the club pick and restore the full club list
                    // if it was narrowed.
                    selectedClub = null
                    val clubList = getClubList()
                    clubList?.let { list ->
                        customClubsList?.let { customList ->
                            if (customList.size < list.size) {
                                addListToCustomList(CLUB)
                                setAdapters(CLUB)
                            }
                        }
                    }

                } else {
                    // Three or more characters drop the club pick and disable search until a club
                    // is chosen again. With a city picked, clubs are first limited to that city
                    // and then matched by name. For example, a picked city plus "fit" keeps only
                    // that city's clubs whose name contains "fit".
                    selectedClub = null
                    setSearchButtonVisibility(false)
                    // clear existing data show and show new list

                    // with selected city
                    if (selectedCity != null) {
                        customClubsList =
                                getClubList()?.filter {
                                    it.areaID == selectedCity?.recordId
                                } as? MutableList<Club>
                        customClubsList =
                                customClubsList?.filter { club ->
                                    club.name?.lowercase()?.contains(
                                            view?.edittext_gym_tv?.text.toString().trim().lowercase()
                                    ) ?: false
                                } as MutableList<Club>
                    } else { // without city
                        customClubsList =
                                getClubList()?.filter {
                                    it.name?.lowercase()?.contains(
                                            view?.edittext_gym_tv?.text.toString().trim().lowercase()
                                    ) ?: false
                                } as MutableList<Club>
                    }
                }

                // 1 - 2 chars: hide the list
                if (view?.edittext_gym_tv?.text.toString().trim().isNotEmpty() &&
                        view?.edittext_gym_tv?.text.toString().trim().length < 3) {
                    if (view?.club_dropdown?.isExpanded == true) {
                        view?.club_dropdown?.collapse()
                    }

                    if (view?.gym_icon?.rotation != 0f)
                        view?.gym_icon?.animate()?.rotation(0f)
                } else { // empty or 3 chars and more
                    checkDropdownHeight(CLUB)

                    // Clubs are always handed to the adapter sorted by name.
                    if (customClubsList?.size != 0) {
                        customClubsList?.let {
                            clubAdapter?.setClubsList(it.sortedBy { club -> club.name })
                        }
                    } else {
                        // An empty result gets one club named no_data_found as a message row.
                        customClubsList?.add(Club(name = getString(R.string.no_data_found)))
                        checkDropdownHeight(CLUB)
                        customClubsList?.let {
                            clubAdapter?.setClubsList(it.sortedBy { club -> club.name })
                        }
                        // no clubs found: let a user with several vouchers pick one
                        if (UserSingleton.numOfVouchers > 1 &&
                                !vouchersAlreadyShown) {
                            showMoreThenOneVoucherDialog()
                            vouchersAlreadyShown = true
                        }
                    }

                    clubAdapter?.notifyDataSetChanged()

                    // show club list
                    if (view?.club_dropdown?.isExpanded == false) {
                        view?.club_dropdown?.expand()
                    }

                    if (view?.gym_icon?.rotation != 180f)
                        view?.gym_icon?.animate()?.rotation(180f)
                }
            }
        }
    }

    /**
     * Sets each drop-down's layout height from its row count, taking the height of the field's
     * container as one row. COMBINED_CATEGORY counts the rows in categoriesAndSubCategories, so
     * expanded subcategories make the category list taller.
     */
    fun checkDropdownHeight(type: Int) {
        when (type) {
            CITY -> {
                // set height by no. of elements in city list
                view?.edittext_city_tv_container?.let { constraintLayout ->
                    val cityTvContainerHeight = constraintLayout.height
                    val lp = view?.city_dropdown?.layoutParams
                    lp?.height = heightFor(customCityList?.size, cityTvContainerHeight)
                }
            }

            CLUB -> {
                // set height by no. of elements in club list
                view?.edittext_gym_tv_container?.let { constraintLayout ->
                    val clubTvContainerHeight = constraintLayout.height
                    val lp = view?.club_dropdown?.layoutParams
                    lp?.height = heightFor(customClubsList?.size, clubTvContainerHeight)
                }
            }

            CATEGORY -> {
                view?.edittext_categories_tv_container?.let { constraintLayout ->
                    val categoryTvContainerHeight = constraintLayout.height
                    val lp = view?.category_dropdown?.layoutParams
                    lp?.height = heightFor(customCategoriesList?.size, categoryTvContainerHeight)
                }
            }

            // after a category item is clicked
            COMBINED_CATEGORY -> {
                view?.edittext_categories_tv_container?.let { constraintLayout ->
                    val categoryTvContainerHeight = constraintLayout.height
                    val lp = view?.category_dropdown?.layoutParams
                    lp?.height = heightFor(categoriesAndSubCategories?.size, categoryTvContainerHeight)
                }
            }
        }
    }

    /**
     * One to five rows give that many container heights. Zero, null or more than five give five
     * heights plus containerHeight / 1.9 truncated; for example, a 100 px container with 8 rows
     * gives 500 + 52 = 552 px.
     */
    private fun heightFor(count: Int?, containerHeight: Int): Int {
        return when (count) {
            1 -> containerHeight * 1
            2 -> containerHeight * 2
            3 -> containerHeight * 3
            4 -> containerHeight * 4
            5 -> containerHeight * 5
            else -> {
                containerHeight * 5 + (containerHeight / 1.9).toInt()
            }
        }
    }

    /**
     * Does nothing when the fragment has no context. Otherwise it shows exactly one of the two
     * city icons, depending on whether the activity reports location as available.
     */
    private fun checkPerm() {
        if (context == null) return
        val isPermGranted = mainActivity?.getIsLocationAvailable() == true
        if (isPermGranted) {
            view?.city_icon_no_perms?.hide()
            view?.city_icon?.show()
        } else {
            view?.city_icon_no_perms?.show()
            view?.city_icon?.hide()
        }
    }

    // =============================
    // ===== Init views
    // =============================

    private fun initViews(view: View) {
        view.back_btn.show()
        view.navigation_btn.show()
        view.toolbar_tv?.text = getString(R.string.search_club)

        // disable paste from clipboard
        view.edittext_gym_tv?.disableCopyPaste()
        view.edittext_city_tv?.disableCopyPaste()
        view.edittext_categories?.disableCopyPaste()

        setAdapters(CITY)
        setAdapters(CLUB)
    }

    /**
     * The default argument is evaluated on each call, so callers without a list get the current
     * getCitiesList. The club branch ignores that argument and always uses getClubList sorted by
     * name. When the list is null or the field's container is missing, the adapter becomes null
     * and is set as null on the RecyclerView. Each adapter receives the container height.
     */
    fun setAdapters(type: Int, allCities: List<City>? = getCitiesList()) {
        when (type) {
            CITY -> {
                cityAdapter =
                    allCities
                        ?.toMutableList()
                        ?.let { list ->
                            view?.edittext_city_tv_container?.let {
                                CityAdapter(context,
                                        list,
                                        it.height,
                                        this@SearchFragmentNew)
                            }
                        }
                view?.city_rv?.adapter = cityAdapter
            }
            CLUB -> {
                clubAdapter =
                        getClubList()
                                ?.let { clubList ->
                                    view?.edittext_gym_tv_container?.let {
                                        ClubsAdapter(activity,
                                                clubList
                                                        .toMutableList()
                                                        .sortedBy { club -> club.name },
                                                it.height,
                                                this@SearchFragmentNew)
                                    }
                                }
                view?.club_rv?.adapter = clubAdapter
            }
            CATEGORY -> {
                    categoryAdapter =
                        view?.edittext_categories_tv_container?.let { layout ->
                            categoriesAndSubCategories?.let {
                                CategoryAdapter(
                                        activity,
                                        it,
                                        layout.height,
                                        this)
                            }
                        }
                    view?.expandedList1?.adapter = categoryAdapter
            }
        }
    }

    /**
     * errorNumber "0" means success. The categories are stored on the activity, all their
     * subcategories are collected into allSubCategories, and one top-level row per category is
     * appended to categoriesAndSubCategories before the category adapter is built. The progress
     * bar is dismissed on every path.
     */
    private fun onGetCategoriesSuccess(errorNumber: String?,
                                       message: String?,
                                       allCategories: ArrayList<Category>?) {
        val success = errorNumber == "0"
        if (success) {
            mainActivity?.allCategories = allCategories ?: ArrayList()
            mainActivity?.allSubCategories?.clear()
            allCategories?.forEach { category ->
                mainActivity?.allSubCategories?.addAll(category.subCategoryList)

                val combinedCategoryAndSub =
                        CombinedCategoryAndSub(
                                category.categoryId,
                                category.categoryName)
                categoriesAndSubCategories?.add(combinedCategoryAndSub)
            }

            // Built only now, because the rows added above must exist first.
            setAdapters(CATEGORY)

            // create a header list for categories
            val headerList: MutableList<String> = ArrayList()

            // Only categories with at least one subcategory receive an entry in
            // listOfSubMenuChildren, since the put happens inside the subcategory loop.
            if (allCategories != null) {
                if (allCategories.isNotEmpty()) {
                    for (category in allCategories) {
                        val categoryName = category.categoryName

                        if (categoryName != null) {
                            headerList.add(categoryName)
                        }

                        val subMenuList: MutableList<String> = ArrayList()
                        for (subCategory in category.subCategoryList) {
                            val subCategoryName = subCategory.subCategoryName
                            if (subCategoryName != null) {
                                subMenuList.add(subCategoryName)
                            }
                            categoryName?.let { listOfSubMenuChildren.put(it, subMenuList) }
                        }
                    }
                }
            }

            // this.headerList is the field set in onViewCreated, not the local list filled above,
            // so listOfChildren ends up with one key holding all categories.
            if (this.headerList.isNotEmpty()) {
                listOfChildren[this.headerList[0]] = allCategories
            }

            mainActivity?.dismissProgressBar()
        } else {
            // error
            // An error with an empty message shows nothing and only dismisses the progress bar.
            if (message.isNullOrEmpty()) {
                mainActivity?.dismissProgressBar()
                return
            }
            // The error dialog's callback dismisses the progress bar.
            mainActivity?.showErrorDialog(message) {
                mainActivity?.dismissProgressBar()
            }
        }
    }

    // fills selectedClubFromCategory and the city list from the clubs of the selected category
    private fun onGetClubsIdSuccess(errorNumber: String?, clubsId: ClubByCategory?) {
        // Results other than "0" are ignored, which leaves earlier selections in place.
        if (errorNumber == "0") {
            selectedClubFromCategory.clear()
            val clubsIdArray = clubsId?.clubsList?.toList() ?: listOf()

            // In BASIC mode, only IDs of known clubs that are neither RBox nor studio are kept;
            // otherwise every ID from the response is used as given.
            val clubsList =
                    if (wayType == WayType.BASIC)
                        getClubList()?.filter {
                            clubsId?.clubsList?.contains(it.recordId) == true &&
                                    it.isRBox == false && it.isStudio == false
                        }?.mapNotNull { it.recordId } ?: listOf()
                    else clubsIdArray

            clubsId?.let {
                // Empty areas and clubs mean the category has no results. A toast is shown, the
                // category text is cleared, the club field is re-enabled and search is disabled.
                if (it.areasList.isEmpty() && clubsList.isEmpty()) {
                    popToast()
                    clearCategoriText()
                    enableView(CLUB, true)
                    setSearchButtonVisibility(false)
                } else {
                    // IDs with no matching club in getClubList are dropped, so
                    // selectedClubFromCategory holds only known clubs.
                    clubsList.forEach { id ->
                        val club = getClubList()?.find {
                            it.recordId == id
                        }
                        club?.recordId?.let {
                            selectedClubFromCategory.add(it)
                        }
                    }
                }
            }

            // Both city lists are emptied before being rebuilt from areasList, so cities from an
            // earlier category do not linger.
            customCityList?.clear()
            tempCityCategory?.clear()

            // The city list becomes the cities named in areasList, each added once, and
            // tempCityCategory keeps them. The city watcher restores them when the city field is
            // emptied.
            getCitiesList()?.forEach { city ->
                clubsId?.areasList?.forEach { id ->
                    if (id == city.recordId) {
                        // The contains check keeps each city once, even if areasList repeats its
                        // ID.
                        if (customCityList?.contains(city) == false) {
                            customCityList?.add(city)
                            tempCityCategory?.add(city)
                        }
                    }
                }
            }

            // clear from city if not in list
            val selectedCityExist = view?.edittext_city_tv?.text.isNullOrEmpty()
            // If the field has text but selectedCity is not among the new cities, or no city was
            // picked, the text is cleared and the no-results toast is shown.
            if (!selectedCityExist) {
                var cityExistInList = false
                customCityList?.forEach {
                    if (it.recordId == selectedCity?.recordId)
                        cityExistInList = true
                }
                if (!cityExistInList) {
                    clearCityText()
                    popToast()
                }
            }

            // The city field is re-enabled and its adapter rebuilt on the category's cities.
            enableView(CITY, true)
            checkDropdownHeight(CITY)
            setAdapters(CITY, customCityList)
        }
    }

    /**
     * Shows the message in the layout's toast view and hides it again after 3000 ms.
     */
    private fun popToast(customMessage: String = getString(R.string.no_searches_found)) {
        view?.toast_message?.show()
        view?.toast_message?.text = customMessage
        delay(3000) {
            view?.toast_message?.gone()
        }
    }

    // get height of start list
    private fun height(view: View, type: Int): Int? {
        // Returns how far the given field's drop-down would reach past the visible window frame:
        // frame bottom minus the container's y and height, minus offsetFor. For example, bottom
        // 1000, y 600, height 100 and three rows of 100 px give 1000 - 600 - 100 - 400 = -100, an
        // overflow of 100 px. An empty city or category list gives 0; the club branch has no such
        // check.
        val rect = Rect()
        this@SearchFragmentNew.activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)

        return when (type) {
            CITY -> {
                view.edittext_city_tv_container?.let { layout ->
                    if (customCityList?.size == 0) {
                        0
                    } else {
                        (rect.bottom - view.y -
                                view.height - offsetFor(customCityList?.size, layout.height)).toInt()
                    }
                }
            }

            CLUB -> {
                view.edittext_gym_tv_container?.let { layout ->
                    (rect.bottom - view.y -
                            view.height - offsetFor(customClubsList?.size, layout.height)).toInt()
                }
            }

            CATEGORY -> {
                if (customCategoriesList != null && customCategoriesList!!.isNotEmpty()) {
                    view.edittext_categories_tv_container?.let { layout ->
                        (rect.bottom - view.y -
                                view.height - offsetFor(customCategoriesList?.size, layout.height)).toInt()
                    }
                } else {
                    0
                }
            }

            COMBINED_CATEGORY -> {
                if (customCategoriesList != null && customCategoriesList!!.isNotEmpty()) {
                    view.edittext_categories_tv_container?.let { layout ->
                        (rect.bottom - view.y -
                                view.height - offsetFor(customCategoriesList?.size, layout.height)).toInt()
                    }
                } else {
                    0
                }
            }

            else -> 0
        }
    }

    /**
     * One to four items give count + 1 row heights; zero, null, or five and more give six.
     */
    private fun offsetFor(count: Int?, height: Int): Float {
        return when (count) {
            1 -> { height * 2f }
            2 -> { height * 3f }
            3 -> { height * 4f }
            4 -> { height * 5f }
            else -> { height * 6f }
        }
    }

    /**
     * Slides the search view by the given amount over 200 ms. The end callback sets the final
     * translation directly, so the view stays at that offset.
     */
    private fun animateAutoCompleteView(transitionY: Float) {
        view?.search_view?.animate()?.translationY(transitionY)?.setDuration(200L)
                ?.setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                        view?.search_view?.translationY = transitionY
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                })
    }

    /**
     * Only a negative result from height() moves the search view, upward by the overflow; any
     * other value animates it back to 0. A whoWasClicked outside CITY, CLUB and CATEGORY gives 0.
     */
    fun changeLayoutHeight() {
        // get height of auto complete view
        val transitionY = when (whoWasClicked) {
            CITY -> {
                view?.edittext_city_tv_container?.let { height(it, CITY)?.toFloat() } ?: 0f
            }
            CLUB -> {
                view?.edittext_gym_tv_container?.let { height(it, CLUB)?.toFloat() } ?: 0f
            }
            CATEGORY -> {
                view?.edittext_categories_tv_container?.let { height(it, CATEGORY)?.toFloat() } ?: 0f
            }
            else -> 0f
        }

        // if we get negative number, animate the view
        if (transitionY < 0f) {
            animateAutoCompleteView(transitionY)
        } else {
            // Non-negative values return the view to its rest position.
            view?.search_view?.animate()?.translationY(0f)?.duration = 200L
        }
    }

    // keyboard listener
    private val keyboardEvents = object : KeyboardEvents() {
        // When the keyboard hides, all drop-downs collapse, the arrows reset and the search view
        // returns to its place. When the keyboard shows, the offset is recalculated for the last
        // focused field.
        override fun onKeyboardVisibility(isVisible: Boolean, keyboardHeight: Int) {
            // keyboard hidden: collapse the lists and reset the arrows
            if (!isVisible) {
                view?.club_dropdown?.collapse()
                view?.gym_icon?.animate()?.rotation(0f)
                view?.city_dropdown?.collapse()
                view?.city_icon_no_perms?.animate()?.rotation(0f)
                view?.category_dropdown?.collapse()
                view?.categories_arrow?.animate()?.rotation(0f)
                view?.search_view?.animate()?.translationY(0f)
            }

            // keyboard showed up
            if (isVisible) {
                changeLayoutHeight()
            }
        }
    }

    // click listener from adapters
    override fun onCategoryClicked(category: Category?, position: Int) {
        // Picks the category, puts its name in the field, disables the club field and enables
        // search, then expands or collapses its subcategory rows. If the clicked row is last, the
        // subcategory rows are appended. Otherwise the next row decides: when its subCategoryName
        // is empty, the rows are inserted right after the clicked row; if not, rows equal to them
        // are removed and the keyboard is hidden. The list is then redrawn, resized with
        // COMBINED_CATEGORY and scrolled so the clicked row is on top.
        try {
            selectedCat = category

            // show SubCategory list
            val subCategoryList =
                    category?.subCategoryList?.map {
                        CombinedCategoryAndSub(
                                subCategoryId = it.subCategoryId,
                                subCategoryName = it.subCategoryName
                        )
                    }

            setCategoryText(category?.categoryName)
            enableView(CLUB, false)
            setSearchButtonVisibility(true)

            val isLastCategoryAndSubClicked =
                categoryAdapter?.categoryList?.size == (position + 1)

            // clicked last category (without sub category under him)
            if (isLastCategoryAndSubClicked) {
                categoryAdapter?.categoryList?.addAll(subCategoryList ?: ArrayList())
            } else if (categoryAdapter?.categoryList?.get(position + 1) != null) {
                // clicked on next element after existing subCategoryList (can be sub or category)
                val isNextElementSub =
                        categoryAdapter?.categoryList?.get(position + 1)
                                ?.subCategoryName?.lowercase()?.isEmpty() == true

                if (isNextElementSub) {
                   categoryAdapter?.categoryList?.addAll(
                           position + 1,
                           subCategoryList ?: ArrayList()
                   )
                } else {
                    categoryAdapter?.categoryList?.let { subCategoryList?.let { list -> it.removeAll(list) } }

                    // close keyboard
                    app.hideKeyboard(activity)
                }
            }

            categoryAdapter?.notifyDataSetChanged()
            checkDropdownHeight(COMBINED_CATEGORY)
            // scroll to main category
            val mLayoutManager: LinearLayoutManager =
                    view?.expandedList1?.layoutManager as LinearLayoutManager
            // The layout manager must be a LinearLayoutManager; offset 0 puts the clicked row at
            // the top of the list.
            mLayoutManager.scrollToPositionWithOffset(position, 0)

            // load clubs IDs by category
            selectedCat?.categoryId?.let {
                // Passing "0" as the subcategory ID requests clubs for the whole category. The
                // failure callback is empty, so a failed request changes nothing.
                Repository.getMobileClubsIdsByCategory(
                        it, "0", { errorNumber, _, clubsId ->
                    onGetClubsIdSuccess(errorNumber, clubsId)
                }, {}
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSubCategoryClicked(subCategory: Category.SubCategoryList?) {
        // Runs the same club lookup as a category click, but for one subcategory. Its name goes
        // into the field while the watcher is paused, and both IDs are sent. No request is made
        // unless a category was picked first.
        try {
            selectedSub = subCategory
            categoryWatcher?.pause(true)
            view?.edittext_categories?.setText(selectedSub?.subCategoryName)
            categoryWatcher?.pause(false)
            setSearchButtonVisibility(true)
            enableView(CLUB, false)
            selectedClub = null

            // load clubs list for by category selected
            selectedSub?.subCategoryId?.let {
                selectedCat?.categoryId?.let { cid ->
                    Repository.getMobileClubsIdsByCategory(
                            cid, it, { errorNumber, _, clubsId ->
                        onGetClubsIdSuccess(errorNumber, clubsId)
                    }, {})
                }
            }

            app.hideKeyboard(activity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every tap fills the city field, clears the club text and picks the city. Only when no
     * category result is active is the city list cut down to this city and the club drop-down
     * rebuilt with that city's clubs, sorted by name; with a category result, only the text and
     * the pick change.
     */
    override fun onCityClicked(city: City) {
        // hide keyboard
        app.hideKeyboard(activity)
        // city selected
        isCityClicked = true

        // visibility of city
        view?.city_dropdown?.collapse()
        // set name of the city to edit text
        setCityText(city.name)

        clearClubText()

        // remember the selected city
        selectedCity = city

        // without category
        if (selectedClubFromCategory.isEmpty()) {
            // Without a category result, the city pick also drops any club and subcategory pick.
            selectedClub = null
            selectedSub = null
            // clear prev list
            customCityList?.clear()
            // add only this city
            customCityList?.add(city)
            // set list again to adapter
            selectedCity = city

            customCityList?.let {
                cityAdapter?.setList(it)
            }
            // update dropdown
            checkDropdownHeight(CITY)

            cityAdapter?.notifyDataSetChanged()
            // set club list only by that city
            // clear clubs fill by autocomplete
            customClubsList?.clear()
            customClubsList =
                    getClubList()
                            ?.filter { city.recordId == it.areaID } as MutableList<Club>

            // update adapter for club with new list of club for that city
            checkDropdownHeight(CLUB)
            // A new adapter replaces the old one, so the club drop-down shows only clubs whose
            // areaID matches the city.
            clubAdapter = null
            clubAdapter =
                view?.edittext_gym_tv_container?.let { layout ->
                    customClubsList
                            ?.toMutableList()
                            ?.let {
                                ClubsAdapter(
                                        activity,
                                        it
                                                .sortedBy { club -> club.name },
                                        layout.height,
                                        this@SearchFragmentNew)
                            }
                }
            view?.club_rv?.adapter = clubAdapter
            setSearchButtonVisibility(true)
        }
    }

    /**
     * Picking a club disables the category field and fills the city field with the club's city
     * while the city watcher is paused. If getCitiesList has no city with that recordId, the field
     * gets null text. customClubsList is emptied afterwards and is rebuilt by the club watcher
     * when the field changes.
     */
    override fun onClubClicked(club: Club) {
        // hide keyboard
        app.hideKeyboard(activity)
        // club selected
        selectedClub = club
        // category null
        selectedSub = null
        // visibility of club
        view?.club_dropdown?.collapse()
        // disable gategory
        enableView(CATEGORY, false)
        // Search is enabled as soon as a club is picked.
        setSearchButtonVisibility(true)
        // city of the selected club
        val city =
            getCitiesList()?.find {
                it.recordId == club.areaID
            }
        // set text for city tv
        cityWatcher?.pause(true)
        view?.edittext_city_tv?.setText(city?.name)
        cityWatcher?.pause(false)
        // set text club name
        setClubText(club.name)
        customClubsList?.clear()
    }
}
