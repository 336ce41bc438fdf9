/*
 * Shows one of four lists, chosen by a type string: the full club list with city, club and
 * category search fields, a set of chosen clubs, the user's favorites, or the user's messages. The
 * type comes from the arguments bundle into ListFragmentViewModel.fragmentType, and its observer
 * runs the whole setup: adapters, notification handling, touch and click listeners, toolbar,
 * visibility and text watchers. On the full list, text watchers filter the custom city, club and
 * category lists behind three dropdowns, and dropdown clicks narrow the main club list. A category
 * click asks Repository for that category's clubs and areas, and onGetClubsIdSuccess applies the
 * answer. selectedCity, selectedClub, selectedCat and selectedClubFromCategory are the shared
 * state these handlers read to combine filters, while favorite toggles, voucher changes and club
 * entry are passed on to Repository or the main activity.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

import android.animation.Animator
import android.graphics.Rect
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.SharedViewModel
import il.co.dorrivan.dorrivan.adapters.CityAdapter
import il.co.dorrivan.dorrivan.adapters.ClubsAdapter
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.CardsBottomSheetFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.CategoryAdapter
import il.co.dorrivan.dorrivan.fragments.singleClubFragment.SingleClubFragment
import il.co.dorrivan.dorrivan.models.Card
import il.co.dorrivan.dorrivan.models.CardType
import il.co.dorrivan.dorrivan.models.Category
import il.co.dorrivan.dorrivan.models.City
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.ClubByCategory
import il.co.dorrivan.dorrivan.models.ClubType
import il.co.dorrivan.dorrivan.models.CombinedCategoryAndSub
import il.co.dorrivan.dorrivan.models.Message
import il.co.dorrivan.dorrivan.models.MobileOrderData
import il.co.dorrivan.dorrivan.models.WayType
import il.co.dorrivan.dorrivan.utils.CATEGORY
import il.co.dorrivan.dorrivan.utils.CITY
import il.co.dorrivan.dorrivan.utils.CLUB
import il.co.dorrivan.dorrivan.utils.COMBINED_CATEGORY
import il.co.dorrivan.dorrivan.utils.CrashliticsAnswers
import il.co.dorrivan.dorrivan.utils.GenericTextWatcher
import il.co.dorrivan.dorrivan.utils.KeyboardEvents
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import net.cachapa.expandablelayout.ExpandableLayout
import unnamed.delay
import unnamed.disableCopyPaste
import unnamed.gone
import unnamed.hide
import unnamed.onSafeClickListener
import unnamed.show
import unnamed.splitList
import unnamed.toCostumDate
import unnamed.toDate
import unnamed.toDateAndTime
import unnamed.toDateFromFormattedString
import unnamed.toMessageDate

/**
 * Implements the click callbacks of the list, message, city, club and category adapters, so every
 * adapter built here is given this fragment as its listener.
 */
class ListFragment : BaseFragment(), ListAdapter.ClubClickListener,
    MessagesAdapter.MessageClickListener, CityAdapter.CityClickListener,
    ClubsAdapter.ClubsClickListener, CategoryAdapter.CategoryClickListener {

    /**
     * Club picked in the club dropdown, or null. It is cleared whenever the club text changes, and
     * the category field is re-enabled only when both this and selectedCity are null.
     */
    var selectedClub: Club? = null
    /**
     * City picked in the city dropdown. When set, the gym watcher limits its search to clubs whose
     * areaID equals this city's recordId.
     */
    var selectedCity: City? = null
    var selectedSub: Category.SubCategoryList? = null
    /**
     * Category picked last. onSubCategoryClicked sends its categoryId together with the
     * subcategory id.
     */
    var selectedCat: Category? = null
    var whoWasClicked = 0
    /**
     * Fragment-scoped view model created in onCreate. It holds the list type, the dates for the
     * date picker and the error messages observed in onViewCreated.
     */
    lateinit var listFragmentViewModel: ListFragmentViewModel
    /**
     * Holds one header title, set in onViewCreated before getCategories runs; its first entry is
     * the key of listOfChildren.
     */
    private var headerList: List<String> = ArrayList()
    /**
     * Maps the header title to the full category list from the last successful category load.
     */
    private val listOfChildren = HashMap<String, List<Category>?>()
    /**
     * Maps each category name to its subcategory names, keeping insertion order. A category
     * without subcategories gets no entry, because the put happens inside the subcategory loop.
     */
    private val listOfSubMenuChildren = LinkedHashMap<String, List<String>>()
    /**
     * Club whose enter button was pressed last; the datesData observer opens the date picker for
     * it.
     */
    var clickedClub: Club? = null
    /**
     * Rows of the category dropdown: one entry per category, with subcategory rows inserted after
     * a category when onCategoryClicked expands it.
     */
    var categoriesAndSubCategories: java.util.ArrayList<CombinedCategoryAndSub> = java.util.ArrayList()

    var isCityClicked: Boolean = false
    private var messagesAdapter: MessagesAdapter? = null
    /**
     * Main list adapter. City, club, category and favorite handlers replace its clubs through
     * setClubsList.
     */
    var listAdapter: ListAdapter? = null
    private var cityAdapter: CityAdapter? = null
    var clubAdapter: ClubsAdapter? = null
    var categoryAdapter: CategoryAdapter? = null

    private var categoryWatcher: GenericTextWatcher? = null
    var cityWatcher: GenericTextWatcher? = null
    var gymWatcher: GenericTextWatcher? = null

    var typeOfFragment: String? = null
    /**
     * When BASIC, RBox and studio clubs are left out of every club list, and cities left without
     * clubs are left out of the city list.
     */
    var wayType: WayType? = null

    /**
     * Club ids passed through open(). They are used only for the chosen clubs list, where each id
     * is matched against all clubs.
     */
    private var chosenIds: ArrayList<String> = ArrayList()

    /**
     * Cities holding clubs from the last category lookup. They are restored into the city list
     * when the city field is emptied while a category filter is active.
     */
    private var tempCityCategory: MutableList<City> = ArrayList()

    // Collapses the dropdowns and resets their arrows when the keyboard hides
    private val keyboardEvents = object : KeyboardEvents() {
        // Hiding the keyboard closes all three dropdowns and turns their arrows back to 0 degrees.
        // Showing it calls changeLayoutHeight, which may slide the layout up so the open dropdown
        // stays above the keyboard.
        override fun onKeyboardVisibility(isVisible: Boolean, keyboardHeight: Int) {
            if (!isVisible) {
                this@ListFragment.view?.findViewById<ExpandableLayout>(R.id.club_dropdown)?.collapse()
                this@ListFragment.view?.findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(0f)
                this@ListFragment.view?.findViewById<ExpandableLayout>(R.id.city_dropdown)?.collapse()
                this@ListFragment.view?.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(0f)
                this@ListFragment.view?.findViewById<ExpandableLayout>(R.id.category_dropdown)?.collapse()
                this@ListFragment.view?.findViewById<ImageView>(R.id.categories_arrow)?.animate()?.rotation(0f)
            }
            if (isVisible) {
                changeLayoutHeight()
            }
        }
    }

    /**
     * The companion is the factory: open puts the list type and the chosen club ids into the
     * arguments bundle that onArguments reads back.
     */
    companion object : BaseFragment.Comp(ListFragment::class.java) {
        private const val CHOSEN_FRAGMENT = "CHOSEN_FRAGMENT"
        private const val CHOSEN_CLUBS = "CHOSEN_CLUBS"

        /**
         * chosenClubs defaults to an empty list, so the bundle always holds a list under
         * CHOSEN_CLUBS, which onArguments reads with a non-null assertion.
         */
        fun open(chosenFrag: String, chosenClubs: ArrayList<String> = ArrayList()) =
            super.open(
                bundleOf(
                    CHOSEN_FRAGMENT to chosenFrag, CHOSEN_CLUBS to chosenClubs
                )
            )
    }

    /**
     * Scoped to the activity, so this SharedViewModel instance is shared with the activity's other
     * fragments. Throws when the fragment has no activity.
     */
    private fun getSharedViewModel(): SharedViewModel =
        activity?.let {
            ViewModelProvider(it).get(
                SharedViewModel::class.java
            )
        } ?: throw Exception("Invalid Activity")
    /**
     * Each read resolves the view model through ViewModelProvider again, which returns the same
     * instance while the activity lives.
     */
    private val sharedViewModel @JvmName("sharedViewModelOf") get() = getSharedViewModel()

    // MainActivity reads the list type of the fragment on top to avoid opening the same list twice
    @JvmName("typeOfFragmentOf") fun getTypeOfFragment(): String? = listFragmentViewModel.fragmentType.value

    // Cities; on the basic way only those that have at least one club
    fun getCitiesList(): List<City>? =
        getMainActivity()?.mainActivityViewModel?.allCities?.filter { city ->
            wayType != WayType.BASIC || getClubList()?.firstOrNull { it.areaID == city.recordId } != null
        }

    // Clubs without duplicates; on the basic way RBox and studio clubs are left out
    fun getClubList(): List<Club>? =
        getMainActivity()?.mainActivityViewModel?.allClubs?.value?.filter { club ->
            !(wayType == WayType.BASIC && (club.isRBox!! || club.isStudio!!))
        }?.distinctBy { it.recordId }
    /**
     * Recomputed on every read from the main activity's data and the current wayType, so filters
     * always see the latest lists.
     */
    val citiesList @JvmName("citiesListOf") get() = getCitiesList()
    /**
     * Also recomputed per read; the distinctBy in getClubList means each recordId appears at most
     * once.
     */
    val clubList @JvmName("clubListOf") get() = getClubList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ADJUST_NOTHING keeps the window from resizing for the soft keyboard. That is why
        // changeLayoutHeight moves the layout itself when the keyboard appears.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                    or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
        listFragmentViewModel = ViewModelProvider(this)[ListFragmentViewModel::class.java]
    }

    override fun onArguments(bundle: Bundle) {
        super.onArguments(bundle)
        // postValue hands the type to the main thread later; the observer in onViewCreated then
        // runs the setup with it.
        listFragmentViewModel.fragmentType.postValue(bundle.getString(CHOSEN_FRAGMENT))
        // open always puts this list, so the assertion holds for instances made through the
        // companion.
        chosenIds = bundle.getStringArrayList(CHOSEN_CLUBS)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any progress bar left from the previous screen is closed, and the WhatsApp button is
        // hidden on every list type.
        getMainActivity()?.dismissProgressBar()
        getMainActivity()?.whatsappFab?.gone()

        // The setup runs inside this observer, once per delivered type value. Order matters:
        // initAdapters fills the custom lists the watchers later filter, and initView and
        // setTextWatchersLogic branch on typeOfFragment, which is set first.
        listFragmentViewModel.fragmentType.observe(viewLifecycleOwner) {
            typeOfFragment = it
            initAdapters(view)
            initNotification()
            editTextTouchListeners(view)
            initToolbar()
            initView(view)
            clickListeners(view)
            setTextWatchersLogic()
            // Registered after the views are set up, so a later keyboard event can find the fields
            // and dropdowns.
            keyboardEvents.setKeyboardListener(view)
        }

        // Re-apply the current visibility of the enterClubDialog
        getSharedViewModel()?.isEnterClubDialogOpened?.value?.let {
            getSharedViewModel()?.setIsEnterClubDialogOpened(
                it
            )
        }

        // LiveData hands its last value to a new observer, which is why onDestroyView resets
        // datesData to null. A non-null value opens the date picker, but only if a club was
        // clicked.
        listFragmentViewModel.datesData.observe(viewLifecycleOwner) { dates ->
            dates?.let {

                getMainActivity()?.dismissProgressBar()
                clickedClub?.let { club -> getMainActivity()?.showDatePickerDialog(it, club) }
            }
        }

        listFragmentViewModel.errorMessage.observe(viewLifecycleOwner) { errorMess ->
            getMainActivity()?.showErrorDialog(errorMess)
        }
        // The header is set before getCategories runs, so listOfChildren can be keyed by it when
        // the response arrives.
        val header: String = getString(R.string.by_category)
        headerList = listOf(header)
        getCategories()


        // Add an onClick outside of the fields to remove the expandable layouts
        view.findViewById<ConstraintLayout>(R.id.listLayout)?.onSafeClickListener {
            app.hideKeyboard(activity)
            val cityLayout = view.findViewById<ExpandableLayout>(R.id.city_dropdown)
            cityLayout?.collapse()
            val clubLayout = view.findViewById<ExpandableLayout>(R.id.club_dropdown)
            clubLayout?.collapse()
            val categoryLayout = view.findViewById<ExpandableLayout>(R.id.category_dropdown)
            categoryLayout?.collapse()
        }
    }

    /**
     * Loads categories through Repository. Success goes to onGetCategoriesSuccess; failure closes
     * the progress bar and dims and disables the category field through enableView.
     */
    fun getCategories() {
        try {
            Repository.getCategories(
                onSuccess = { errorNumber, message, allCategories ->

                    onGetCategoriesSuccess(
                        errorNumber, message, allCategories
                    )
                },
                onFailure = {
                    getMainActivity()?.dismissProgressBar()
                    enableView(CATEGORY, false)
                })

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun onGetCategoriesSuccess(
        errorNumber: String?, message: String?, allCategories: ArrayList<Category>?
    ) {

        // The server reports success with errorNumber "0". Any other value with a non-empty
        // message shows an error dialog whose action calls getCategories again; an empty or null
        // message returns without feedback.
        if (errorNumber == "0") {

            // Parsing the reponse into Category list and SubCategory list
            getMainActivity()?.allCategories = allCategories.orEmpty()
            // Clearing first keeps a repeated load from adding the same subcategories and
            // categories twice.
            getMainActivity()?.allSubCategories?.clear()
            categoriesAndSubCategories.clear()
            allCategories?.forEach { category ->
                getMainActivity()?.allSubCategories?.addAll(category.subCategoryList)
                categoriesAndSubCategories.add(
                    CombinedCategoryAndSub(
                        category.categoryId,
                        category.categoryName
                    )
                )
            }
            // The category adapter is rebuilt right after categoriesAndSubCategories is refilled,
            // so the dropdown shows exactly one row per category.
            setAdapters(CATEGORY)
            val categoryNameList = mutableListOf<String>()
            if (!allCategories.isNullOrEmpty()) {
                for (category in allCategories) {
                    category.categoryName?.let {
                        categoryNameList.add(it)
                    }

                    // One list object is stored under the category name on each subcategory pass,
                    // so after the loop that entry holds every non-null subcategory name of the
                    // category.
                    val listOfSubMenuCategoryNames = mutableListOf<String>()
                    category.subCategoryList.forEach {
                        it.subCategoryName?.let { sub ->
                            listOfSubMenuCategoryNames.add(sub)
                        }
                        category.categoryName?.let { name ->
                            listOfSubMenuChildren[name] = listOfSubMenuCategoryNames
                        }
                    }
                }
            }
            if (headerList.isNotEmpty()) {
                // Stores the whole category list, which may be null, under the single header.
                listOfChildren[headerList[0]] = allCategories
            }
            getMainActivity()?.dismissProgressBar()
        } else {

            // A failure without a message leaves the progress bar as it is.
            if (message.isNullOrEmpty()) return

            getMainActivity()?.showErrorDialog(
                message
            ) {
                getCategories()
            }
        }
    }





    // type: 10 = city field, 20 = gym field, 30 = category field
    fun enableView(type: Int, enable: Boolean) {
        // Each branch dims the field container to half opacity when disabled, and toggles both the
        // container and its EditText so neither taps nor typing reach it.
        when (type) {
            CLUB -> {
                view?.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.alpha = if (enable) 1f else 0.5f
                view?.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.isEnabled = enable

                view?.findViewById<EditText>(R.id.edittext_gym_tv)?.isEnabled = enable
            }
            CITY -> {
                view?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.alpha = if (enable) 1f else 0.5f
                view?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.isEnabled = enable

                view?.findViewById<EditText>(R.id.edittext_city_tv)?.isEnabled = enable
            }
            CATEGORY -> {
                view?.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.alpha =
                    if (enable) 1f else 0.5f
                view?.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.isEnabled = enable

                view?.findViewById<EditText>(R.id.edittext_categories)?.isEnabled = enable
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onPause destroys the three watchers, so they must be set up again here for the fields to
        // keep filtering after the fragment returns.
        setTextWatchersLogic()
    }


    private fun setTextWatchersLogic() {
        // Only the full club list has search fields. A field whose text does not exactly match a
        // known city, club or category name is cleared. Example: a city field holding "Te" is
        // cleared when no city is named "Te". Club and category text is trimmed before comparing
        // and city text is not, so "Gym A " still matches a club named "Gym A".
        if (typeOfFragment == getString(R.string.total_clubs_list)) {
            onTextChanged()
            checkPerm()
            var isCityTextCompare = false;
            val cityTextFromEditText = view?.findViewById<EditText>(R.id.edittext_city_tv)?.text

            if (cityTextFromEditText.isNullOrBlank().not()) {
                this.citiesList?.forEach {
                    if (it.name == view?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString()) {
                        isCityTextCompare = true
                    }
                }
            }

            if (!isCityTextCompare) {
                clearCityText()
            }

            var isClubTextCompare = false;
            val clubTextFromEditText = view?.findViewById<EditText>(R.id.edittext_gym_tv)?.text

            if (clubTextFromEditText.isNullOrBlank().not()) {
                this.clubList?.forEach {
                    if (it.name == view?.findViewById<EditText>(R.id.edittext_gym_tv)?.text.toString().trim()) {
                        isClubTextCompare = true
                    }
                }
            }

            if (!isClubTextCompare) {
                clearClubText()
            }

            var isCategoryTestCompare = false;
            val categoryTextFromEditText = view?.findViewById<EditText>(R.id.edittext_categories)?.text

            if (categoryTextFromEditText.isNullOrBlank().not()) {
                mainActivity?.allCategories?.forEach {
                    if (it.categoryName == view?.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim()) {
                        isCategoryTestCompare = true
                    }
                }
            }

            if (!isCategoryTestCompare) {
                clearCategoriText()
            }

            // With a city typed and no club, the city dropdown is cut down to the city whose
            // lowercased name equals the trimmed field text. If none matches, customCityList ends
            // up empty.
            if (view?.findViewById<EditText>(R.id.edittext_city_tv)?.text?.trim()?.isNotEmpty() == true) {
                var isClubEmpty = false
                view?.findViewById<EditText>(R.id.edittext_gym_tv)?.text?.let {
                    if (it.trim().isEmpty()) isClubEmpty = true
                }
                if (isClubEmpty) {
                    val customCity = this.citiesList?.find {
                        it.name?.lowercase() ==
                                view?.findViewById<EditText>(R.id.edittext_city_tv)?.text?.toString()?.trim()
                    }
                    customCityList.clear()
                    if (customCity != null) {
                        customCityList.add(customCity)
                    }
                }
            }

            if (wayType != null) {
                mainActivity?.whatsappFab?.gone()
            }
        }
    }

    /**
     * The setText is bracketed by pause(true) and pause(false) on the category watcher, as in
     * every programmatic change of these fields, and the cursor moves to the end of the trimmed
     * text.
     */
    private fun setCategoryText(categoryName: String?) {
        categoryWatcher?.pause(true)
        view?.findViewById<EditText>(R.id.edittext_categories)?.setText(categoryName)
        view?.findViewById<EditText>(R.id.edittext_categories)
            ?.setSelection(view?.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim().length)
        categoryWatcher?.pause(false)
    }

    /**
     * Destroying the watchers here pairs with setTextWatchersLogic in onResume. Dropdowns are
     * collapsed and the layout slid back to 0, so the next resume starts closed and unshifted.
     */
    override fun onPause() {
        super.onPause()
        cityWatcher?.destroy()
        gymWatcher?.destroy()
        categoryWatcher?.destroy()

        view?.findViewById<ExpandableLayout>(R.id.club_dropdown)?.collapse()
        view?.findViewById<ExpandableLayout>(R.id.city_dropdown)?.collapse()
        view?.findViewById<ExpandableLayout>(R.id.category_dropdown)?.collapse()
        view?.findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(0f)
        view?.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(0f)
        view?.findViewById<ConstraintLayout>(R.id.listLayout)?.animate()?.translationY(0f)

        app.hideKeyboard(activity)
    }


    override fun onDestroyView() {
        super.onDestroyView()

        // Clearing the value stops the next view's datesData observer from reopening the date
        // picker with stale dates.
        listFragmentViewModel.datesData.value = null
        keyboardEvents.removeKeyboardListener(view)
    }

    private fun initNotification() {
        // Runs only when UserSingleton.pageType is 1. It reports the event, opens the message
        // whose id matches UserSingleton.notificationMessageId ignoring case, then resets pageType
        // to -1 and the id to "", so the message opens only once.
        if (UserSingleton.pageType == 1) {

            try {
                // A failure to report, for example when no login data exists, is logged and does
                // not stop the message lookup below.
                CrashliticsAnswers.onNotificationEnterListFragment(
                    UserSingleton.userLoginData?.recordId,
                    UserSingleton.notificationMessageId,
                    "${UserSingleton.userLoginData?.firstName}${UserSingleton.userLoginData?.lastName}"
                )
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("notification event", "no user found")
            }
            // True only if the shared message list is non-empty and holds a matching id. The call
            // to first below depends on this check, because first throws when nothing matches.
            val isNotificationMessageFound =
                sharedViewModel?.messagesList?.value.isNullOrEmpty()
                    .not() && sharedViewModel?.messagesList?.value?.firstOrNull {
                    it.messageId?.uppercase() == UserSingleton.notificationMessageId.uppercase()
                } != null
            if (isNotificationMessageFound) {
                sharedViewModel?.messagesList?.value?.first {
                    it.messageId?.uppercase() == UserSingleton.notificationMessageId.uppercase()
                }?.let { onMessageClicked(it) }
            }
            UserSingleton.pageType = -1
            UserSingleton.notificationMessageId = ""
        }
    }


    private fun clickListeners(view: View) {
        this.view!!.findViewById<ImageView>(R.id.navigation_btn)?.onSafeClickListener {
            mainActivity?.checkDrawer()
        }

        this.view!!.findViewById<ImageView>(R.id.back_btn)?.onSafeClickListener {
            mainActivity?.onBackPressed()
        }

        // After a 100 ms delay, a ClubsListClickAction built with this fragment is created and
        // invoked.
        view.findViewById<AppCompatTextView>(R.id.find_clubs_btn)?.onSafeClickListener {
            delay(100L) {
                ClubsListClickAction(this)()
            }
        }
    }



    /**
     * Switches the user's product to the chosen voucher. The progress bar is closed on every path:
     * after the product list refresh when the status is "0", at once for any other status, and in
     * the failure callback.
     */
    internal fun onVoucherCardClicked(voucherCard: Card) {
        mainActivity?.showProgressBar()
        val newProductId = voucherCard.cardNumber!!
        Repository.changeClientProduct(
            true,
            newProductId,
            { status, _ ->
                // will get status code :  0 if good
                if (status == "0") {
                    Repository.getAllProductsList(
                        clubId = null,
                        onSuccess = { _, _ -> mainActivity?.dismissProgressBar() },
                        onFailure = { mainActivity?.dismissProgressBar() })
                } else {
                    mainActivity?.dismissProgressBar()
                }
            }) {
            mainActivity?.dismissProgressBar()
        }
    }

    /**
     * Bottom sheet listing the given cards; picking one calls listener, and the third argument is
     * an empty lambda.
     */
    private fun showCardsBottomSheetDialog(
        importantCardsList: List<Card>,
        listener: (voucherCard: Card) -> Unit
    ) {
        val cardsBottomSheetDialog = CardsBottomSheetFragment(
            importantCardsList,
            listener, {}
        )
        cardsBottomSheetDialog.show(
            mainActivity!!.supportFragmentManager,
            "CardsBottomSheetDialog"
        )
    }

    /**
     * Decides what the body shows for each list type. Favorites and messages hide the search
     * fields and show the empty panel in place of the list when their data is empty; messages also
     * set their own empty text and hide the find-clubs button. The full club list shows the three
     * fields on the primary colour, and any other type hides them.
     */
    private fun initView(view: View) {
        if (typeOfFragment == getString(R.string.favorites)) {
            mainActivity?.whatsappFab?.gone()
            showEditText(false)
            if (mainActivity?.favoriteClubs?.isEmpty() == true) {
                view.findViewById<ConstraintLayout>(R.id.no_favorites_found_tv)?.show()
                view.findViewById<RecyclerView>(R.id.rec_v)?.gone()

            } else {
                view.findViewById<ConstraintLayout>(R.id.no_favorites_found_tv)?.gone()
                view.findViewById<RecyclerView>(R.id.rec_v)?.show()
            }
        } else if (typeOfFragment == getString(R.string.messages)) {
            showEditText(false)
            if (sharedViewModel?.messagesList?.value?.isEmpty() == true) {
                view.findViewById<ConstraintLayout>(R.id.no_favorites_found_tv)?.show()
                view.findViewById<RecyclerView>(R.id.rec_v)?.gone()
                view.findViewById<TextView>(R.id.no_favorites_found_text)?.text = "רשימת ההודעות שלך ריקה!"
                view.findViewById<AppCompatTextView>(R.id.find_clubs_btn)?.hide()
            } else {
                view.findViewById<ConstraintLayout>(R.id.no_favorites_found_tv)?.gone()
                view.findViewById<RecyclerView>(R.id.rec_v)?.show()
            }
        } else if (typeOfFragment == getString(R.string.total_clubs_list)) {
            view.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.run {
                setBackgroundResource(R.color.colorPrimary)
            }
            view.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.run {
                setBackgroundResource(R.color.colorPrimary)
            }
            view.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.run {
                setBackgroundResource(R.color.colorPrimary)
            }
            showEditText(true)
            checkPerm()
        } else {
            showEditText(false)
        }
    }

    /**
     * Builds and attaches the adapter behind one dropdown. Each adapter is given its field
     * container's height, so it is null when the view or container is missing, and a null adapter
     * is still set on the RecyclerView. allCities lets callers pass a filtered list such as
     * customCityList.
     */
    internal fun setAdapters(type: Int, allCities: List<City>? = citiesList) {
        when (type) {
            CITY -> {
                val container = view?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)
                cityAdapter =
                    if (allCities != null && container != null)
                        CityAdapter(
                            context,
                            allCities.toMutableList(),
                            container.height,
                            this
                        )
                    else null
                view?.findViewById<RecyclerView>(R.id.city_rv).run {
                    this?.adapter = cityAdapter
                }
            }
            CLUB -> {
                val clubList = clubList
                val container =
                    view?.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)
                clubAdapter =
                    if (clubList != null && container != null)
                        ClubsAdapter(
                            activity,
                            clubList.toMutableList().sortedBy { it.name },
                            container.height,
                            this
                        )
                    else null
                view?.findViewById<RecyclerView>(R.id.club_rv).run {
                    this?.adapter = clubAdapter
                }
            }
            CATEGORY -> {
                val container =
                    view?.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)
                // The category adapter is handed categoriesAndSubCategories itself, the list that
                // onGetCategoriesSuccess and addListToCustomList refill.
                categoryAdapter = if (container != null)
                    CategoryAdapter(
                        activity,
                        categoriesAndSubCategories,
                        container.height,
                        this
                    ) else null
                view?.findViewById<RecyclerView>(R.id.expandedList1).run {
                    this?.adapter = categoryAdapter
                }
            }
        }
    }


    /**
     * With showSoftInputOnFocus false, tapping a field does not bring up the soft keyboard. Each
     * touch listener rebuilds that field's dropdown adapter on finger up and returns false, so the
     * EditText still handles the touch as usual.
     */
    private fun editTextTouchListeners(view: View) {
        view.findViewById<EditText>(R.id.edittext_city_tv)?.showSoftInputOnFocus = false
        view.findViewById<EditText>(R.id.edittext_gym_tv)?.showSoftInputOnFocus = false
        view.findViewById<EditText>(R.id.edittext_categories)?.showSoftInputOnFocus = false
        // Touching a field fills its drop-down list
        view.findViewById<EditText>(R.id.edittext_city_tv)?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) setAdapters(CITY)
            false
        }
        view.findViewById<EditText>(R.id.edittext_gym_tv)?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) setAdapters(CLUB)
            false
        }
        view.findViewById<EditText>(R.id.edittext_categories)?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) setAdapters(CATEGORY)
            false
        }
    }

    /**
     * Like the set-text helpers, each clear helper brackets its change with pause(true) and
     * pause(false) on the watcher of the same field.
     */
    internal fun clearCategoriText() {
        categoryWatcher?.pause(true)
        view?.findViewById<EditText>(R.id.edittext_categories)?.text?.clear()
        categoryWatcher?.pause(false)
    }

    internal fun clearClubText() {
        gymWatcher?.pause(true)
        view?.findViewById<EditText>(R.id.edittext_gym_tv)?.text?.clear()
        gymWatcher?.pause(false)
    }

    internal fun clearCityText() {
        cityWatcher?.pause(true)
        view?.findViewById<EditText>(R.id.edittext_city_tv)?.text?.clear()
        cityWatcher?.pause(false)
    }













    /**
     * Makes the multi-voucher dialog appear at most once per fragment instance: the first time a
     * club search finds nothing while the user has more than one voucher.
     */
    private var vouchersAlreadyShown : Boolean = false



    // Attaches watchers to the category, city and gym inputs that filter their lists.
    // A dropdown opens for an empty field or from three characters on, and closes otherwise.
    private fun onTextChanged() {
        // Each watcher is destroyed before a new one is made, because this runs both from the type
        // observer and from onResume.
        this.categoryWatcher?.destroy()
        this.categoryWatcher = GenericTextWatcher(this.getView()?.findViewById<EditText>(R.id.edittext_categories), {
            // Empty field: the category selection is dropped. When the dropdown list holds fewer
            // entries than all categories, it is reset to all of them.
            if(this.getView()?.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim().length == 0) {
                this.selectedCat = null
                this.getView()?.findViewById<ImageView>(R.id.categories_arrow)?.animate()?.rotation(180f)
                this.clearCategoriText()
                if(this.getMainActivity()?.allCategories != null && this.customCategoriesList != null && this.customCategoriesList!!.size < this.getMainActivity()?.allCategories!!.size) {
                    this.addListToCustomList(CATEGORY)
                    this.clearCategoriText()
                }

            } else {
                // One or two characters only reset the list. From three on, categories are
                // filtered by a case-insensitive substring: "fit" keeps every category whose
                // lowercased name contains "fit".
                when (this.getView()?.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim().length) {
                    1,2  -> {
                        this.selectedCat = null
                        if(this.getMainActivity()?.allCategories != null && this.customCategoriesList != null && this.customCategoriesList!!.size < this.getMainActivity()?.allCategories!!.size) {
                            this.addListToCustomList(CATEGORY)
                            this.setAdapters(CATEGORY)
                        }
                    }
                    else -> {
                        this.categoryAdapter?.categoryList?.clear()


                        val searchSTR = this.getView()?.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim().lowercase()
                        this.customCategoriesList = this.getMainActivity()?.allCategories?.filter { it.categoryName?.lowercase()?.contains(searchSTR) == true } as MutableList<Category>

                    }
                }
            }
            // The dropdown opens only for an empty field or three or more characters, and
            // collapses for one or two. An empty filter result becomes a single "no data found"
            // row, so an open dropdown is never blank.
            if (this.getView()?.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim().length == 0 || this.getView()?.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim().length >= 3) {
                this.checkDropdownHeight(CATEGORY)
                this.categoryAdapter?.categoryList?.clear()
                if(this.customCategoriesList?.isEmpty() == true) {
                    // The placeholder row is a Category with only a name, so it carries no
                    // categoryId.
                    this.customCategoriesList?.add(Category(categoryName = getString(R.string.no_data_found)))
                    this.checkDropdownHeight(CATEGORY)
                    this.customCategoriesList?.forEach {
                        this.categoriesAndSubCategories?.add(CombinedCategoryAndSub(it.categoryId, it.categoryName))
                    }
                } else {
                    this.customCategoriesList?.forEach {
                        this.categoriesAndSubCategories?.add(CombinedCategoryAndSub(it.categoryId, it.categoryName))
                    }
                }
                this.categoriesAndSubCategories?.let { this.categoryAdapter?.categoryList = it }
                this.categoryAdapter?.notifyDataSetChanged()
                if(this.getView()?.findViewById<ExpandableLayout>(R.id.category_dropdown) != null) {
                    if (!this.getView()!!.findViewById<ExpandableLayout>(R.id.category_dropdown).isExpanded) {
                        this.getView()!!.findViewById<ExpandableLayout>(R.id.category_dropdown).expand()
                    }
                }
                if(this.getView()?.findViewById<ImageView>(R.id.categories_arrow)?.rotation != 180f) {
                    this.getView()?.findViewById<ImageView>(R.id.categories_arrow)?.animate()?.rotation(180f)
                }
            } else {
                if(this.getView()?.findViewById<ExpandableLayout>(R.id.category_dropdown) != null) {
                    if (this.getView()!!.findViewById<ExpandableLayout>(R.id.category_dropdown).isExpanded) {
                        this.getView()!!.findViewById<ExpandableLayout>(R.id.category_dropdown).collapse()
                    }
                }
                if(this.getView()?.findViewById<ImageView>(R.id.categories_arrow)?.rotation != 0f) {
                    this.getView()?.findViewById<ImageView>(R.id.categories_arrow)?.animate()?.rotation(0f)
                }
            }
        })

        if(this.getView()?.findViewById<EditText>(R.id.edittext_city_tv) != null) {
            this.cityWatcher?.destroy()
            this.cityWatcher = GenericTextWatcher(this.getView()!!.findViewById<EditText>(R.id.edittext_city_tv), {
                // Empty city field: selectedCity is cleared, and the category field is re-enabled
                // unless a club is still selected.
                if (this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().length == 0) {
                    selectedCity = null
                    if(selectedClub == null) {
                        this.enableView(CATEGORY,true)
                    }
                    this.getView()?.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(180f)
                    // While a category filter is active (selectedClubFromCategory not empty), the
                    // list goes back to that category's cities. Otherwise it resets to all cities
                    // and the club text is cleared.
                    if(this.selectedClubFromCategory?.isEmpty() != true) {



                        this.customCityList = this.tempCityCategory.toMutableList()
                        this.setAdapters(CITY,this.customCityList)
                        this.checkDropdownHeight(CITY)

                    } else {
                        if(this.getCitiesList() != null && this.customCityList != null && this.customCityList!!.size < this.getCitiesList()!!.size) {
                            this.addListToCustomList(CITY)
                            this.clearClubText()
                        }
                    }



                } else {
                    when (this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().length) {
                        1,2  -> {
                            this.selectedCity = null
                            // With no category filter, one or two characters reset the club list
                            // to all clubs; the city list is left as it is.
                            if(this.selectedClubFromCategory?.isEmpty() == true) {

                                if(this.getClubList() != null && this.customClubsList != null && this.customClubsList!!.size < this.getClubList()!!.size) {
                                    this.addListToCustomList(CLUB)
                                    this.setAdapters(CLUB)
                                }
                            }
                        }
                        else -> {
                            // From three characters, cities are filtered by substring, from all
                            // cities or from tempCityCategory when a category filter is active.
                            if(this.selectedClubFromCategory?.isEmpty() == true) {
                                if (this.getCitiesList() != null && this.getCitiesList()!!.isNotEmpty()) {

                                    val searchSTR = this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().lowercase()
                                    this.customCityList = this.getCitiesList()?.filter { it.name?.lowercase()?.contains(searchSTR) == true } as MutableList<City>

                                }
                            } else {
                                val searchSTR = this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().lowercase()
                                this.customCityList = this.tempCityCategory?.filter { it.name?.lowercase()?.contains(searchSTR) == true } as MutableList<City>

                            }
                        }
                    }
                }
                // Same rule as the category field: the dropdown opens for 0 or 3+ characters, and
                // an empty result becomes a placeholder City row.
                if (this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().length == 0 || this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().length >= 3) {
                    this.checkDropdownHeight(CITY)
                    if(this.customCityList?.isEmpty() == true) {
                        this.customCityList?.add(City(name = getString(R.string.no_data_found)))
                        this.checkDropdownHeight(CITY)
                    }
                    this.customCityList?.let { this.cityAdapter?.setList(it) }
                    this.cityAdapter?.notifyDataSetChanged()
                    if(this.getView()?.findViewById<ExpandableLayout>(R.id.city_dropdown) != null) {
                        if (!this.getView()!!.findViewById<ExpandableLayout>(R.id.city_dropdown).isExpanded) {
                            this.getView()!!.findViewById<ExpandableLayout>(R.id.city_dropdown).expand()
                        }
                    }
                    if(this.getView()?.findViewById<ImageView>(R.id.city_icon_no_perms)?.rotation != 180f) {
                        this.getView()?.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(180f)
                    }
                } else {
                    if(this.getView()?.findViewById<ExpandableLayout>(R.id.city_dropdown) != null) {
                        if (this.getView()!!.findViewById<ExpandableLayout>(R.id.city_dropdown).isExpanded) {
                            this.getView()!!.findViewById<ExpandableLayout>(R.id.city_dropdown).collapse()
                        }
                    }
                    if(this.getView()?.findViewById<ImageView>(R.id.city_icon_no_perms)?.rotation != 0f) {
                        this.getView()?.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(0f)
                    }
                }
            })
        }

        if(this.getView()?.findViewById<EditText>(R.id.edittext_gym_tv) != null) {
            this.gymWatcher?.destroy()
            this.gymWatcher = GenericTextWatcher(this.getView()!!.findViewById<EditText>(R.id.edittext_gym_tv), {
                // Empty club field: the selection is cleared, and the category field is re-enabled
                // when no city is selected.
                if (this.getView()?.findViewById<EditText>(R.id.edittext_gym_tv)?.text.toString().trim().length == 0) {
                    this.getView()?.findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(180f)
                    this.customClubsList?.clear()
                    this.selectedClub = null
                    if(selectedCity == null) {
                        this.enableView(CATEGORY,true)
                    }
                    if(this.getView()?.findViewById<EditText>(R.id.edittext_city_tv) != null) {
                        // With fewer than three characters in the city field, all clubs are
                        // offered. Otherwise clubs whose areaName contains the lowercased city
                        // text are kept; areaName itself is not lowercased, so "North" becomes
                        // "north" and matches only lowercase area names.
                        if (this.getView()!!.findViewById<EditText>(R.id.edittext_city_tv).length() < 3) {
                            if(this.getClubList() != null && this.customClubsList != null && this.customClubsList!!.size < this.getClubList()!!.size) {
                                this.addListToCustomList(CLUB)
                            }
                        } else {
                            this.customClubsList?.clear()
                            val searchSTR = this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().lowercase()
                            this.customClubsList = this.getClubList()?.filter { it.areaName?.contains(searchSTR) == true } as MutableList<Club>
                            this.checkDropdownHeight(CLUB)
                        }
                    }
                } else {
                    when (this.getView()?.findViewById<EditText>(R.id.edittext_gym_tv)?.text.toString().trim().length) {
                        1,2  -> {
                            this.selectedClub = null
                            if (this.getClubList() != null && this.customClubsList != null && this.customClubsList!!.size < this.getClubList()!!.size) {
                                this.addListToCustomList(CLUB)
                                this.setAdapters(CLUB)
                            }
                        }
                        else -> {
                            // From three characters, a selected city first narrows the list to its
                            // clubs by areaID, then the name filter applies. Without a city, all
                            // clubs are filtered by name.
                            this.selectedClub = null
                            if (this.selectedCity != null) {
                                this.customClubsList = this.getClubList()?.filter { it.areaID == selectedCity?.recordId } as MutableList<Club>
                                val searchSTR = this.getView()?.findViewById<EditText>(R.id.edittext_gym_tv)?.text.toString().trim().lowercase()
                                this.customClubsList = this.customClubsList?.filter { it.name?.lowercase()?.contains(searchSTR) == true } as MutableList<Club>
                            } else {
                                val searchSTR = this.getView()?.findViewById<EditText>(R.id.edittext_gym_tv)?.text.toString().trim().lowercase()
                                this.customClubsList = this.getClubList()?.filter { it.name?.lowercase()?.contains(searchSTR) == true } as MutableList<Club>
                            }
                        }
                    }
                }
                // Results are sorted by name. An empty result becomes one placeholder Club, and
                // that case may also show the voucher dialog once.
                if (this.getView()?.findViewById<EditText>(R.id.edittext_gym_tv)?.text.toString().trim().length == 0 || this.getView()?.findViewById<EditText>(R.id.edittext_gym_tv)?.text.toString().trim().length >= 3) {
                    this.checkDropdownHeight(CLUB)
                    if(this.customClubsList?.isEmpty() != true) {
                        this.customClubsList?.let { clubs -> this.clubAdapter?.setClubsList(clubs.sortedBy { it.name }) }
                    } else {
                        this.customClubsList?.add(Club(name = getString(R.string.no_data_found)))
                        this.checkDropdownHeight(CLUB)
                        this.customClubsList?.let { clubs -> this.clubAdapter?.setClubsList(clubs.sortedBy { it.name }) }
                        if(UserSingleton.numOfVouchers > 1 && !this.vouchersAlreadyShown) {
                            this.showMoreThenOneVoucherDialog()
                            this.vouchersAlreadyShown = true
                        }
                    }
                    this.clubAdapter?.notifyDataSetChanged()
                    if (this.getView()?.findViewById<ExpandableLayout>(R.id.club_dropdown) != null) {
                        if (!this.getView()!!.findViewById<ExpandableLayout>(R.id.club_dropdown).isExpanded) {
                            this.getView()!!.findViewById<ExpandableLayout>(R.id.club_dropdown).expand()
                        }
                    }
                    if(this.getView()?.findViewById<ImageView>(R.id.gym_icon)?.rotation != 180f) {
                        this.getView()?.findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(180f)
                    }

                } else {
                    if(this.getView()?.findViewById<ExpandableLayout>(R.id.club_dropdown) != null) {
                        if (this.getView()!!.findViewById<ExpandableLayout>(R.id.club_dropdown).isExpanded) {
                            this.getView()!!.findViewById<ExpandableLayout>(R.id.club_dropdown).collapse()
                        }
                    }

                    if(this.getView()?.findViewById<ImageView>(R.id.gym_icon)?.rotation != 0f) {
                        this.getView()?.findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(0f)
                    }
                }
            })
        }
    }






    /**
     * The dialog cannot be cancelled. Closing it builds one Card per user voucher, with a fallback
     * title when planName is null and parallelStatus == 2 as the fourth argument, then offers them
     * in a bottom sheet where picking one calls onVoucherCardClicked.
     */
    private fun showMoreThenOneVoucherDialog(){
        OneButtonDialog(activity, OneButtonDialog.CHANGE_VOUCHER).apply {
            setOnDismissListener {
                val cards = ArrayList<Card>()
                UserSingleton.userVoucherListData?.forEach {
                    cards.add(Card(
                        it.recordId,
                        it.planName ?: "שובר",
                        "בתוקף עד ${it.endDate?.toDateAndTime()?.toDate()}",
                        it.parallelStatus == 2,
                        CardType.VOUCHER, true))
                }

                showCardsBottomSheetDialog(
                    cards,
                    listener = { onVoucherCardClicked(it) }
                )
            }
            show()
            setCancelable(false)
        }
    }

    /**
     * Sets a dropdown's height in multiples of its field container's height: one row per item for
     * 1 to 5 items, otherwise five rows plus height / 1.9. Example: container 120 px, 3 cities
     * gives 360 px; 8 cities, or 0, gives 600 + 63.16, truncated to 663 px. It reads the custom
     * lists, so it must run after they change.
     */
    internal fun checkDropdownHeight(type: Int) {
        when(type){
            CITY -> view?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.let { container ->
                val height = container.height
                view?.findViewById<ExpandableLayout>(R.id.city_dropdown)?.layoutParams?.height = when(customCityList?.size){
                    1 -> height * 1
                    2 -> height * 2
                    3 -> height * 3
                    4 -> height * 4
                    5 -> height * 5
                    else -> ((height * 5) +  (height / 1.9)).toInt()
                }
            }

            CLUB -> view?.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.let { container ->
                val height = container.height
                view?.findViewById<ExpandableLayout>(R.id.club_dropdown)?.layoutParams?.height = when(customClubsList?.size){
                    1 -> height * 1
                    2 -> height * 2
                    3 -> height * 3
                    4 -> height * 4
                    5 -> height * 5
                    else -> ((height * 5) +  (height / 1.9)).toInt()
                }
            }

            CATEGORY -> view?.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.let { container ->
                val height = container.height
                view?.findViewById<ExpandableLayout>(R.id.category_dropdown)?.layoutParams?.height = when(customCategoriesList?.size){
                    1 -> height * 1
                    2 -> height * 2
                    3 -> height * 3
                    4 -> height * 4
                    5 -> height * 5
                    else -> ((height * 5) +  (height / 1.9)).toInt()
                }
            }

            // Counts categoriesAndSubCategories, so expanded subcategory rows make the dropdown
            // taller.
            COMBINED_CATEGORY -> view?.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.let { container ->
                val height = container.height
                view?.findViewById<ExpandableLayout>(R.id.category_dropdown)?.layoutParams?.height = when(categoriesAndSubCategories?.size){
                    1 -> height * 1
                    2 -> height * 2
                    3 -> height * 3
                    4 -> height * 4
                    5 -> height * 5
                    else -> ((height * 5) +  (height / 1.9)).toInt()
                }
            }
        }
    }

    /**
     * Shows or hides the spacer and all three search field containers together.
     */
    private fun showEditText(show: Boolean) {
        if (show) {
            view?.findViewById<Space?>(R.id.space)?.show()
            view?.findViewById<ConstraintLayout?>(R.id.edittext_city_tv_container)?.show()
            view?.findViewById<ConstraintLayout?>(R.id.edittext_gym_tv_container)?.show()
            view?.findViewById<ConstraintLayout?>(R.id.edittext_categories_tv_container)?.show()
        } else {
            view?.findViewById<Space?>(R.id.space)?.gone()
            view?.findViewById<ConstraintLayout?>(R.id.edittext_city_tv_container)?.gone()
            view?.findViewById<ConstraintLayout?>(R.id.edittext_gym_tv_container)?.gone()
            view?.findViewById<ConstraintLayout?>(R.id.edittext_categories_tv_container)?.gone()
        }
    }

    /**
     * With location available, city_icon replaces city_icon_no_perms. The check is skipped when
     * the fragment has no context.
     */
    private fun checkPerm(){
        if (context != null) {
            if (getMainActivity()?.getIsLocationAvailable() == true) {
                view?.findViewById<ImageView?>(R.id.city_icon_no_perms)?.hide()
                view?.findViewById<ImageView?>(R.id.city_icon)?.show()
            } else {
                view?.findViewById<ImageView?>(R.id.city_icon_no_perms)?.show()
                view?.findViewById<ImageView?>(R.id.city_icon)?.hide()
            }
        }
    }

    /**
     * Shows the back and menu buttons, sets the toolbar title to the list type, and registers a
     * fixed name for that type with the main activity. Other types leave the title and the
     * activity's list as they are.
     */
    private fun initToolbar() {
        requireView().findViewById<ImageView?>(R.id.back_btn)?.show()
        requireView().findViewById<ImageView?>(R.id.navigation_btn)?.show()

        when (typeOfFragment) {
            getString(R.string.total_clubs_list) -> {
                getMainActivity()?.addFragmentToList("total clubs list")
                requireView().findViewById<TextView?>(R.id.toolbar_tv)?.text =
                    getString(R.string.total_clubs_list)
            }
            getString(R.string.the_chosen_clubs) -> {
                getMainActivity()?.addFragmentToList("selected clubs")
                requireView().findViewById<TextView?>(R.id.toolbar_tv)?.text =
                    getString(R.string.the_chosen_clubs)
            }
            getString(R.string.favorites) -> {
                getMainActivity()?.addFragmentToList("favorites")
                requireView().findViewById<TextView?>(R.id.toolbar_tv)?.text =
                    getString(R.string.favorites)
            }
            getString(R.string.messages) -> {
                getMainActivity()?.addFragmentToList("messages")
                requireView().findViewById<TextView?>(R.id.toolbar_tv)?.text =
                    getString(R.string.messages)
            }
        }
    }

    // Orders of the lists initAdapters builds
    private fun allClubsOrder() = ClubDistanceComparator()
    private fun chosenClubsProviderOrder() = NonNullClubDistanceComparator()
    private fun chosenClubsNoProviderOrder() = NonNullClubDistanceComparator()
    private fun favoriteClubsProviderOrder() = NonNullClubDistanceComparator()
    private fun favoriteClubsNoProviderOrder() = NonNullClubDistanceComparator()

    private fun initAdapters(view: View) {
        getMainActivity()
        view.apply {
            if (typeOfFragment == getString(R.string.total_clubs_list)) {

                // The full list starts with every city and club in the custom lists, and the main
                // list shows all clubs in allClubsOrder.
                addListToCustomList(CITY)
                addListToCustomList(CLUB)

                // Copy and paste are turned off on all three search fields.
                findViewById<EditText?>(R.id.edittext_gym_tv)?.disableCopyPaste()
                findViewById<EditText?>(R.id.edittext_city_tv)?.disableCopyPaste()
                findViewById<EditText?>(R.id.edittext_categories)?.disableCopyPaste()

                val list = ArrayList<Club>()
                customClubsList?.let { list.addAll(it) }

                listAdapter = ListAdapter(activity, list.sortedWith(allClubsOrder()),this@ListFragment)
                findViewById<RecyclerView?>(R.id.rec_v)?.adapter = listAdapter

            } else {
                when (typeOfFragment) {
                    getString(R.string.the_chosen_clubs) -> {
                        val list = ArrayList<Club>()
                        // Clubs are gathered in the order of chosenIds, from all clubs without the
                        // wayType filter, and then sorted by the chosen comparator.
                        for (clubId in chosenIds) {
                            getMainActivity()?.mainActivityViewModel?.allClubs?.value?.let {
                                list.addAll(it.filter { club -> club.recordId == clubId })
                            }
                        }
                        if (getMainActivity()?.isProviderEnabled() == true) {
                            listAdapter =
                                ListAdapter(activity, list.sortedWith(chosenClubsProviderOrder()), this@ListFragment)
                        } else {
                            listAdapter =
                                ListAdapter(activity, list.sortedWith(chosenClubsNoProviderOrder()), this@ListFragment)
                        }
                        findViewById<RecyclerView?>(R.id.rec_v)?.adapter = listAdapter
                    }

                    getString(R.string.favorites) -> {
                        // getFavorites must run first, because it rebuilds favoriteClubs in place
                        // from UserSingleton.clubsData.
                        getFavorites()

                        if (getMainActivity()?.isProviderEnabled() == true){
                            getMainActivity()?.favoriteClubs?.let {
                                listAdapter =
                                    ListAdapter(activity, it.sortedWith(
                                        favoriteClubsProviderOrder()), this@ListFragment
                                    )
                            }
                        } else{
                            getMainActivity()?.favoriteClubs?.let {
                                listAdapter =
                                    ListAdapter(activity, it.sortedWith(
                                        favoriteClubsNoProviderOrder()), this@ListFragment
                                    )
                            }
                        }
                        findViewById<RecyclerView?>(R.id.rec_v)?.adapter = listAdapter
                    }

                    getString(R.string.messages) -> {
                        var isNotEmpty = false
                        sharedViewModel?.messagesList?.value?.let {
                            isNotEmpty = it.isNotEmpty()
                        }
                        // With no messages no adapter is attached, and initView shows the empty
                        // panel instead.
                        if (isNotEmpty) {
                            initMessageAdapter()
                        }
                    }
                }
            }
        }
    }





    /**
     * Rebuilds the activity's favoriteClubs in place from the clubs flagged isFavorite in
     * UserSingleton.clubsData. Nothing happens when favoriteClubs is null, and the list is left
     * empty when clubsData or its club list is null.
     */
    private fun getFavorites() {
        mainActivity?.let {activity ->
            activity.favoriteClubs?.let { clubsList ->
                clubsList.clear()

                UserSingleton.clubsData?.let { clubsData ->
                    clubsData.clubList?.let { listOfClubs ->
                        listOfClubs.forEach { club ->
                            if (club.isFavorite == true) {
                                clubsList.add(club)
                            }
                        }
                    }
                }

            }
        }

    }

     /**
      * Resets a custom list to its full source and resizes the dropdown. CITY and CLUB refill the
      * list, then replace the field with a copy; CLUB keeps the old list when there are no clubs.
      * CATEGORY copies all categories and rebuilds categoriesAndSubCategories with one row per
      * category, dropping any expanded subcategory rows.
      */
     fun addListToCustomList(type: Int) {
        when (type) {
            CITY -> customCityList?.let { customCityList ->
                customCityList.clear()
                getCitiesList()?.let { cityList ->
                    if (cityList.isNotEmpty()) {
                        getCitiesList()?.forEach {
                            customCityList.add(it)
                        }
                        this.customCityList = customCityList.toMutableList()

                        checkDropdownHeight(CITY)
                    }
                }
            }
            CLUB -> getClubList()?.let { clubList ->
                if (clubList.isNotEmpty()) {
                    customClubsList?.let { customClubsList ->
                        customClubsList.clear()
                        getClubList()?.forEach { customClubsList.add(it) }
                        this.customClubsList = customClubsList.toMutableList()

                        checkDropdownHeight(CLUB)
                    }
                }
            }
            CATEGORY -> {
                mainActivity?.allCategories?.let { categoriesList ->
                    if (mainActivity == null || categoriesList.isEmpty()) {
                    } else {
                        if (customCategoriesList == null) {
                            return
                        } else {
                            mainActivity?.let {
                                customCategoriesList = it.allCategories.toMutableList()
                            }

                            categoriesAndSubCategories.clear()

                            mainActivity?.let{
                                it.allCategories?.let {allCats ->
                                    for (category in allCats) {
                                        val combinedCategoryAndSub = CombinedCategoryAndSub(category.categoryId, category.categoryName)
                                        categoriesAndSubCategories.add(combinedCategoryAndSub)
                                    }
                                }
                            }


                            checkDropdownHeight(CATEGORY)
                        }
                    }
                }
            }
        }
    }



    /**
     * Messages are shown newest first; nothing is attached when the shared list holds no value.
     */
    private fun initMessageAdapter() {
        getSharedViewModel()?.let {viewModel ->
            viewModel.messagesList?.let { liveData ->
                liveData.value?.let { list ->
                    messagesAdapter = MessagesAdapter(activity, list.sortedWith(MessageNewestFirstComparator()), this)
                    view?.findViewById<RecyclerView>(R.id.rec_v).let { view ->
                        view?.adapter = messagesAdapter
                    }
                }
            }
        }
    }



    /**
     * Sets the club text with the gym watcher paused and the cursor at the end of the trimmed
     * name; setCityText below does the same for the city field.
     */
    private fun setClubText(clubName: String?) {
        gymWatcher?.pause(true)

        view?.findViewById<EditText>(R.id.edittext_gym_tv)?.setText(clubName)
        view?.findViewById<EditText>(R.id.edittext_gym_tv)?.setSelection(view?.findViewById<EditText>(R.id.edittext_gym_tv)?.text?.trim().toString().length)

        gymWatcher?.pause(false)
    }

    private fun setCityText(cityName: String?) {
        cityWatcher?.pause(true)

        view?.findViewById<EditText>(R.id.edittext_city_tv)?.setText(cityName)
        view?.findViewById<EditText>(R.id.edittext_city_tv)?.setSelection(view?.findViewById<EditText>(R.id.edittext_city_tv)?.text?.trim().toString().length)

        cityWatcher?.pause(false)
    }

    /**
     * Ids of clubs that matched the last category lookup, filled by onGetClubsIdSuccess. A
     * non-empty list means a category filter is active, which changes how the city watcher and
     * onCityClicked build their lists.
     */
    val selectedClubFromCategory : MutableList<String> = ArrayList()
    /**
     * Picking a city closes its dropdown, writes its name and clears the club text, all before
     * selectedCity is set.
     */
    override fun onCityClicked(city: City) {
        app.hideKeyboard(activity)
        isCityClicked = true
        view?.findViewById<ExpandableLayout>(R.id.city_dropdown)?.collapse()
        setCityText(city.name)
        clearClubText()
        selectedCity = city

        // no clubs preselected by category: show only the clicked city and all of its clubs
        if (selectedClubFromCategory.isEmpty()) {
            // No category filter: the city dropdown is cut to the clicked city, the main list to
            // that city's clubs sorted by distance, and the club dropdown gets a new adapter over
            // the same clubs.
            selectedClub = null
            selectedSub = null
            customCityList?.clear()
            customCityList?.add(city)
            if (mainActivity != null && mainActivity!!.isProviderEnabled() == true) {
                customCityList?.let {
                    cityAdapter?.setList(it.sortedBy { city -> city.distance })
                }
            } else {
                customCityList?.let {
                    cityAdapter?.setList(it)
                }
            }
            selectedCity = city
            customCityList?.let {
                cityAdapter?.setList(it)
            }
            checkDropdownHeight(CITY)
            cityAdapter?.notifyDataSetChanged()

            customClubsList?.clear()
            customClubsList = getClubList()?.filter { city.recordId == it.areaID } as MutableList<Club>
            customClubsList?.let {
                listAdapter?.setClubsList(it.sortedBy { club -> club.distance })
            }
            listAdapter?.notifyDataSetChanged()

            checkDropdownHeight(CLUB)

            clubAdapter = null
            // ClubsAdapter needs the field height, so the adapter stays null when the container is
            // missing.
            clubAdapter = view?.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.height?.let { height ->
                customClubsList?.let {
                    ClubsAdapter(activity, it.toMutableList(), height, this)
                }
            }
            view?.findViewById<RecyclerView>(R.id.club_rv)?.adapter = clubAdapter

        } else {
            // take all the gyms (clubs) for the city selected
            val tempCustomClubList: MutableList<String> = ArrayList()
            // With a category filter, the city's clubs are crossed with selectedClubFromCategory,
            // and on the basic way RBox and studio clubs are skipped. Example: the city has c1 and
            // c4 and the category gave c1 and c2, so the result is [c1].
            getClubList()?.filter { it.areaID == selectedCity?.recordId }?.let { clubList->
                clubList.forEach { club ->
                    when (wayType) {
                        WayType.BASIC -> {
                            if (club.isRBox == false && club.isStudio == false) {
                                selectedClubFromCategory.forEach {
                                    if (club.recordId == it) {
                                        tempCustomClubList.add(it)
                                    }
                                }
                            }
                        }
                        else -> {
                            selectedClubFromCategory.forEach {
                                if (club.recordId == it) {
                                    tempCustomClubList.add(it)
                                }
                            }
                        }
                    }
                }
            }

            // make sure that the list after the filter isn't empty
            if (tempCustomClubList.isNotEmpty()) {
                // The list's string form, such as "[c1]", is stored on the activity and read back
                // through splitList. An empty crossing falls back to every club of the category.
                mainActivity?.clubIdOrCategoryId = tempCustomClubList.toString()
            } else {
                mainActivity?.clubIdOrCategoryId = selectedClubFromCategory.toString()
            }
            val categorySearchedSplitList =
                mainActivity?.clubIdOrCategoryId?.splitList
            customClubsList?.clear()

            // insert the club by club id searched for the custom adapter
            categorySearchedSplitList?.forEach {
                // Each id is looked up in all clubs, not only in getClubList; ids with no match
                // are skipped.
                val club =
                    mainActivity?.mainActivityViewModel?.allClubs?.value?.find { c: Club -> c.recordId == it }
                if (club != null) {
                    customClubsList?.add(club)
                }
            }
            customClubsList?.let {
                listAdapter?.setClubsList(it.sortedBy { club -> club.distance })
            }
            listAdapter?.notifyDataSetChanged()
        }
    }


    /**
     * Picking a club writes its city into the city field, disables category search and cuts the
     * main list to that club. The city is looked up in getCitiesList, so the field is emptied when
     * the club's area is not among those cities.
     */
    override fun onClubClicked(club: Club) {
        app.hideKeyboard(activity)

        selectedClub = club
        selectedSub = null
        view?.findViewById<ExpandableLayout>(R.id.club_dropdown)?.collapse()
        enableView(CATEGORY, false)

        val city = getCitiesList()?.find { it.recordId == club.areaID }

        cityWatcher?.pause(true)
        view?.findViewById<EditText>(R.id.edittext_city_tv)?.setText(city?.name)
        cityWatcher?.pause(false)

        setClubText(club.name)
        customClubsList?.clear()
        customClubsList?.add(club)
        customClubsList?.let {
            listAdapter?.setClubsList(it.sortedBy { club -> club.distance })
        }
        listAdapter?.notifyDataSetChanged()
    }





    /**
     * Selecting a category writes its name, disables the city and club fields, and asks the server
     * for the category's clubs with subcategory "0".
     */
    override fun onCategoryClicked(category: Category?, position: Int) {
        try {
            selectedCat = category

            // Subcategory rows carry only the subcategory id and name; their category fields are
            // null.
            val list: MutableList<CombinedCategoryAndSub> = mutableListOf()
            category?.subCategoryList?.forEach {

                list.add(
                    CombinedCategoryAndSub(
                        null,
                        null,
                        it.subCategoryId,
                        it.subCategoryName,
                    )
                )
            }

            //change the text in EditTv

            setCategoryText(category?.categoryName)

            enableView(CITY, false)
            enableView(CLUB, false)

            // Clicked the last row: append the subcategories; otherwise expand or collapse them below the row
            val sameSize = categoryAdapter?.categoryList?.size == position + 1
            // A click on the last row appends the subcategories. Otherwise they are inserted after
            // the row only when the next row's subCategoryName is non-null and empty; a null or
            // non-empty name takes the removal branch, which removes entries equal to the rows
            // just built. Example: with 3 rows, a click on position 2 gives size 3 = 2 + 1, so the
            // rows are appended.
            if (sameSize) {
                categoryAdapter?.categoryList?.addAll(list)
            } else {
                if (categoryAdapter?.categoryList?.get(position + 1) != null) {
                    if (categoryAdapter?.categoryList?.get(position + 1)
                            ?.subCategoryName?.lowercase()?.isEmpty() == true
                    ) {
                        categoryAdapter?.categoryList?.addAll(
                            position + 1,
                            list
                        )
                    } else {
                        categoryAdapter?.categoryList?.removeAll(list)
                        app.hideKeyboard(activity)
                    }
                }
            }
            categoryAdapter?.notifyDataSetChanged()

            checkDropdownHeight(COMBINED_CATEGORY)

            // An exception here, such as from this cast, is caught below and printed, which also
            // skips the club lookup.
            val expandableLayoutManager = requireView().findViewById<RecyclerView>(
                R.id.expandedList1
            )?.layoutManager as LinearLayoutManager

            // Scrolls the clicked row to the top of the dropdown.
            expandableLayoutManager.scrollToPositionWithOffset(position, 0)

            // A category with a null id sends no request.
            selectedCat?.categoryId?.let {
                il.co.dorrivan.dorrivan.utils.Repository.getMobileClubsIdsByCategory(
                    it,
                    "0",
                    { errorNumber, _, clubsId -> onGetClubsIdSuccess(errorNumber, clubsId) },
                    {}
                )
            }

        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the subcategory name, disables the city and club fields, clears the club selection and
     * asks for clubs of selectedCat's id together with this subcategory's id. Nothing is sent
     * unless both ids are non-null.
     */
    override fun onSubCategoryClicked(subCategory: Category.SubCategoryList?) {
        try {

            selectedSub = subCategory

            //category selected
            categoryWatcher?.pause(true)
            view?.findViewById<EditText>(R.id.edittext_categories)?.setText(selectedSub?.subCategoryName)
            categoryWatcher?.pause(false)

            enableView(CITY, false)
            enableView(CLUB, false)
            app.hideKeyboard(activity)


            selectedClub = null
            selectedSub?.subCategoryId?.let { subCategoryId ->
                selectedCat?.categoryId?.let { categoryId ->
                    il.co.dorrivan.dorrivan.utils.Repository.getMobileClubsIdsByCategory(
                        categoryId,
                        subCategoryId,
                        { errorNumber, _, clubsId -> onGetClubsIdSuccess(errorNumber, clubsId) },
                        {}
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only a success callback is given. Its result goes to onSendFavoriteSuccess together with the
     * club id and the action.
     */
    override fun onFavoriteClicked(clubId: String, addOrRemove: String) {
        try {
            il.co.dorrivan.dorrivan.utils.Repository.sendFavorite(
                clubId,
                addOrRemove,
                { errorNumber, _ -> onSendFavoriteSuccess(errorNumber, clubId, addOrRemove) }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onSendFavoriteSuccess(
        errorNumber: String?,
        clubId: String?,
        addOrRemove: String?,
    ) {

        // Returns early when app.isNetworkAvailable reports false; the lambda passed to it closes
        // the progress bar.
        if (!app.isNetworkAvailable(activity) {
                getMainActivity()?.dismissProgressBar()
            })
           return


        // addOrRemove "0" clears isFavorite and "1" sets it, both on the matching club in allClubs
        // and in selectedClubToShow. A dialog naming the club follows, and the shared view model
        // re-checks favorites.
        if (errorNumber == "0") {
           getMainActivity()?.dismissProgressBar()
           getMainActivity()?.mainActivityViewModel?.allClubs?.value?.let { allClubs ->
                allClubs.forEach { club ->
                    if (club.recordId == clubId) {
                        if (addOrRemove == "0") {
                            club.isFavorite = false
                            getMainActivity()?.selectedClubToShow?.forEach { clubToShow ->
                                if (clubToShow.recordId == club.recordId)
                                    clubToShow.isFavorite = false
                            }
                            OneButtonDialog(
                                activity,
                                OneButtonDialog.CLUB_DELETED,
                                club.name
                            ).show()
                        } else if (addOrRemove == "1") {
                            club.isFavorite = true
                            getMainActivity()?.selectedClubToShow?.forEach { clubToShow ->
                                if (clubToShow.recordId == club.recordId)
                                    clubToShow.isFavorite = true
                            }

                            OneButtonDialog(
                                activity,
                                OneButtonDialog.CLUB_ADDED,
                                club.name
                            ).show()
                        }
                        sharedViewModel?.checkFavorites()
                    }
                }
            }
            // Each list type refreshes its own view after the change.
            when (typeOfFragment) {
                getString(R.string.messages) -> initMessageAdapter()
                getString(R.string.total_clubs_list) -> {
                    view?.findViewById<RecyclerView>(R.id.rec_v)?.adapter?.notifyDataSetChanged()
                }

                getString(R.string.favorites) -> {
                    //get favorite list from MainActivity
                    val favoritesList =
                        getMainActivity()?.favoriteClubs?.filter { it.recordId != clubId }
                    favoritesList?.sortedByDescending { it.name }


                    // On the favorites screen the club is dropped whatever addOrRemove was. If
                    // nothing remains, the list hides at once and the empty panel appears after
                    // 1000 ms; otherwise the activity's favoriteClubs is replaced and the adapter
                    // gets the rest sorted by name.
                    if (favoritesList != null) {
                        if (favoritesList.isEmpty()) {
                            delay(1000) {
                                view?.findViewById<ConstraintLayout>(R.id.no_favorites_found_tv)
                                    ?.show()
                            }
                            view?.findViewById<RecyclerView>(R.id.rec_v)?.hide()
                        } else {
                            //hide no favorite text
                            view?.findViewById<RecyclerView>(R.id.rec_v)?.show()
                            view?.findViewById<ConstraintLayout>(R.id.no_favorites_found_tv)
                                ?.gone()
                            //set favorite list to MainActivity
                            getMainActivity()?.favoriteClubs = favoritesList.toMutableList()

                            listAdapter?.setClubsList(favoritesList.sortedBy { it.name })
                            view?.findViewById<RecyclerView>(R.id.rec_v)?.adapter?.notifyDataSetChanged()
                        }
                    }


                }
            }

        }
    }

    /**
     * Opens the single club screen, passing the club's details in a bundle under fixed keys.
     */
    override fun onExtraInfoClicked(
        clubId: String,
        clubName: String,
        terminal: String,
        binType: String,
        areaId: String
    ) {
        val bundle = bundleOf(
            "binType" to binType,
            "clubId" to clubId,
            "terminal" to terminal,
            "ClubName" to clubName,
            "areaId" to areaId
        )
        ACTIVITY?.open(SingleClubFragment::class.java.newInstance(), bundle, null)
    }

    override fun onEnterClubClicked(club: Club) {
        // The club is remembered first so the datesData observer can open the date picker for it;
        // demo users only get the demo dialog.
        clickedClub = club

        val mainActivity = getMainActivity() ?: return

        if (mainActivity.isUserDemo()) mainActivity.showDemoDialog()
        else {
            val orders: List<MobileOrderData>? =
                mainActivity.mainActivityViewModel?.orders?.value
            var orderToDelete : MobileOrderData? = null

            // Look for an order of this club supplied today
            orders?.let {
                // The first order for this club whose supply date is today is taken. A date that
                // yields null becomes 0L, which is never today.
                for(order in it) {
                    if (order.clubId.toString() == club.recordId &&
                        DateUtils.isToday(order.supplyDate?.toDateFromFormattedString()?.time ?: 0L)
                    ) {
                        orderToDelete = order
                        break
                    }
                }
            }
            // Studio, RBox and studio fizikal clubs with an order today go straight to
            // goToMainWithClub. Every other case goes through the activity's onEnterClubClicked,
            // which gets goToMainWithClub as its callback.
            if ((club.type == ClubType.STUDIO_FIZIKAL || club.type == ClubType.R_BOX) && orderToDelete != null) {
                getMainActivity()?.goToMainWithClub(club)

            } else if (club.type == ClubType.STUDIO && orderToDelete != null) {
                getMainActivity()?.goToMainWithClub(club)
            }
            else mainActivity.onEnterClubClicked(club) { getMainActivity()?.goToMainWithClub(club) }
        }
    }



    /**
     * Filtered lists behind the city and club dropdowns and the main list; checkDropdownHeight and
     * height size views from their current sizes.
     */
    internal var customCityList: MutableList<City> = ArrayList()
    internal var customClubsList: MutableList<Club> = ArrayList()
    /**
     * Filtered categories. Comparing its size with allCategories tells the watcher whether a reset
     * is needed.
     */
    private var customCategoriesList: MutableList<Category> = ArrayList()

    override fun onMessageClicked(message: Message) {
        // The message dialog opens only when the date converts and the content is non-null;
        // marking the message read happens either way.
        message.createdDateStr?.toMessageDate()?.toCostumDate()?.let { dateStr ->
            message.smsContent?.let { msgContent ->
                OneButtonDialog(activity = activity,
                        type = OneButtonDialog.MESSAGE_VIEW,
                        messageTitle = dateStr,
                        message = msgContent).apply { show() }.setOnDismissListener {
                    messagesAdapter?.notifyDataSetChanged()
                }
            }
        }
        // An unread message is marked read in the shared list and in the passed object, and its id
        // is added to the "read_message" string set in preferences. A new HashSet is built because
        // the set returned by getStringSet must not be changed in place. The activity's message
        // count is then refreshed.
        if (!message.read) {
            sharedViewModel?.messagesList?.value?.forEach {
                if (it.id == message.id) it.read = true
            }
            message.read = true
            val readMessages = HashSet(app.prefs.getStringSet("read_message", HashSet<String>()))
            message.id?.let { readMessages.add(it) }
            app.prefs.edit()?.putStringSet("read_message", readMessages)?.apply()
            mainActivity?.setMessageCount()
        }
    }

    // Space left between the view and the bottom of the visible window, minus room for the dropdown rows
    private fun height(view: View, type: Int): Int? {
        // The visible display frame leaves out the area under the soft keyboard, so r.bottom is
        // the keyboard's top while it shows. The result is r.bottom minus the container's top and
        // height, minus (rows + 1) container heights, up to 6. Example: r.bottom 700, y 400,
        // height 100 and 3 cities give 700 − 400 − 100 − 400 = −200. view is the container itself,
        // so tvHeight equals view.height.
        val r = Rect()
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(r)
        return when (type) {
            CITY -> {
                view.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.height?.let { tvHeight ->
                    if (customCityList.size == 0) 0
                    else if (customCityList.size == 1) (r.bottom - view.y - view.height - (2 * tvHeight)).toInt()
                    else if (customCityList.size == 2) (r.bottom - view.y - view.height - (3 * tvHeight)).toInt()
                    else if (customCityList.size == 3) (r.bottom - view.y - view.height - (4 * tvHeight)).toInt()
                    else if (customCityList.size == 4) (r.bottom - view.y - view.height - (5 * tvHeight)).toInt()
                    else (r.bottom - view.y - view.height - (6 * tvHeight)).toInt()
                }
            }
            // Unlike cities, an empty club list falls into the last case and reserves six
            // container heights.
            CLUB -> {
                view.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.height?.let { tvHeight ->
                    if (customClubsList.size == 1) (r.bottom - view.y - view.height - (2 * tvHeight)).toInt()
                    else if (customClubsList.size == 2) (r.bottom - view.y - view.height - (3 * tvHeight)).toInt()
                    else if (customClubsList.size == 3) (r.bottom - view.y - view.height - (4 * tvHeight)).toInt()
                    else if (customClubsList.size == 4) (r.bottom - view.y - view.height - (5 * tvHeight)).toInt()
                    else (r.bottom - view.y - view.height - (6 * tvHeight)).toInt()
                }
            }
            CATEGORY -> {
                if (customCategoriesList.isNullOrEmpty()) 0
                else view.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.height?.let { tvHeight ->
                    if (customCategoriesList.size == 1) (r.bottom - view.y - view.height - (2 * tvHeight)).toInt()
                    else if (customCategoriesList.size == 2) (r.bottom - view.y - view.height - (3 * tvHeight)).toInt()
                    else if (customCategoriesList.size == 3) (r.bottom - view.y - view.height - (4 * tvHeight)).toInt()
                    else if (customCategoriesList.size == 4) (r.bottom - view.y - view.height - (5 * tvHeight)).toInt()
                    else (r.bottom - view.y - view.height - (6 * tvHeight)).toInt()
                }
            }
            COMBINED_CATEGORY -> {
                if (customCategoriesList.isNullOrEmpty()) 0
                else view.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.height?.let { tvHeight ->
                    if (customCategoriesList.size == 1) (r.bottom - view.y - view.height - (2 * tvHeight)).toInt()
                    else if (customCategoriesList.size == 2) (r.bottom - view.y - view.height - (3 * tvHeight)).toInt()
                    else if (customCategoriesList.size == 3) (r.bottom - view.y - view.height - (4 * tvHeight)).toInt()
                    else if (customCategoriesList.size == 4) (r.bottom - view.y - view.height - (5 * tvHeight)).toInt()
                    else (r.bottom - view.y - view.height - (6 * tvHeight)).toInt()
                }
            }
            else -> 0
        }
    }

    /**
     * Slides listLayout so the open dropdown fits above the keyboard. transY starts at 200, which
     * is not negative, so when no field has focus the layout goes back to 0. A click measures the
     * city field; otherwise the focused city or gym field is measured and its arrow turned to 180
     * degrees. Only a negative result moves the layout up, by that amount over 200 ms.
     */
    internal fun changeLayoutHeight(click: Boolean = false) {
        var transY = 200f
        if (view != null && view?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container) != null) {
            if (click) {
                view?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.let {
                    height(it, CITY)?.let { h -> transY = h.toFloat() }
                }
            } else {
                val isCityTvHasFocus = view?.findViewById<EditText>(R.id.edittext_city_tv)?.hasFocus()
                        ?: false
                if (isCityTvHasFocus) {
                    view?.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(180f)
                    view?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.let {
                        height(it, CITY)?.let { h -> transY = h.toFloat() }
                    }
                } else {
                    val isGymTvHasFocus = view?.findViewById<EditText>(R.id.edittext_gym_tv)?.hasFocus()
                            ?: false
                    if (isGymTvHasFocus) {
                        view?.findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(180f)
                        view?.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.let {
                            height(it, CLUB)?.let { h -> transY = h.toFloat() }
                        }
                    }
                }
            }
            if (transY < 0) animateAutoCompleteView(transY) else view?.findViewById<ConstraintLayout>(R.id.listLayout)?.animate()?.translationY(0f)?.setDuration(200)
        }
    }

    /**
     * Moves listLayout by transitionY over 200 ms; the listener does nothing.
     */
    private fun animateAutoCompleteView(transitionY: Float) {
        view?.findViewById<ConstraintLayout>(R.id.listLayout)?.animate()?.translationY(transitionY)?.setDuration(200)?.setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {}

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
    }


    // Rebuilds the selected clubs and the matching cities from the clubs of the chosen categories
    private fun onGetClubsIdSuccess(errorNumber: String?, clubsId: ClubByCategory?) {
        // Applies the category lookup only when errorNumber is "0"; other results change nothing.
        if (errorNumber == "0") {
            // The previous category selection is replaced, not merged.
            selectedClubFromCategory.clear()
            var studioRBoxList: List<String> = clubsId?.clubsList?.toList() ?: emptyList()
            // With the basic way only clubs that are neither box nor studio can be chosen
            if (wayType == WayType.BASIC) {
                // On the basic way, only ids of clubs in getClubList that are neither RBox nor
                // studio are kept.
                studioRBoxList = getClubList()?.filter {
                    clubsId?.clubsList?.any { e -> e == it.recordId } == true && it.isRBox == false && it.isStudio == false
                }?.mapNotNull { it.recordId } ?: emptyList()
            }
            // No areas and no clubs: a toast shows, the category text is cleared and the club
            // field re-enabled; selectedClubFromCategory stays empty.
            if (clubsId?.areasList?.isEmpty() == true && studioRBoxList.isEmpty()) {
                popToast()
                clearCategoriText()
                enableView(CLUB, true)
            } else {
                // Only ids present in getClubList are added, so unknown ids never reach the
                // selection.
                studioRBoxList.forEach {
                    val clubId =
                            getClubList()?.firstOrNull {
                                e -> e.recordId == it
                            }?.recordId
                    clubId?.let { id ->
                        selectedClubFromCategory.add(id)
                    }
                }
            }
            // tempCityCategory is cleared with the city list and keeps this lookup's cities.
            customCityList?.clear()
            // Both city lists are rebuilt from the cities whose recordId appears in areasList,
            // each city added once.
            tempCityCategory.clear()
            getCitiesList()?.forEach { city ->
                clubsId?.areasList?.forEach {
                    if (it == city.recordId) {
                        if (customCityList?.contains(city) == false) {
                            customCityList?.add(city)
                            tempCityCategory?.add(city)
                        }
                    }
                }
            }

            // A typed city that is not among the category's cities is cleared with a toast, and
            // the main list is not updated on that path. Otherwise the list shows the city's clubs
            // returned by the category. Example: the category gave c1, c2, c3 in area a1, and the
            // selected city a1 holds c1 and c4, so the list shows c1.
            if (view?.findViewById<EditText>(R.id.edittext_city_tv)?.text?.toString()?.isNotEmpty() == true) {
                if (customCityList?.any { it.recordId == selectedCity?.recordId } != true
                ) {
                    clearCityText()
                    popToast()
                } else {
                    val selectedClubs = mutableListOf<String>()

                    selectedCity?.let {
                        getClubList()?.filter { e ->
                            e.areaID == selectedCity?.recordId
                        }?.forEach { club ->
                            if (wayType == WayType.BASIC) {
                                if (club.isRBox == false && club.isStudio == false) {
                                    selectedClubFromCategory.forEach { e ->
                                        if (club.recordId == e) {
                                            selectedClubs.add(e)
                                        }
                                    }
                                }
                            } else {
                                selectedClubFromCategory.forEach { e ->
                                    if (club.recordId == e) {
                                        selectedClubs.add(e)
                                    }
                                }
                            }
                        }
                    }
                    // When no city is selected or the city has none of the category's clubs, all
                    // of the category's clubs are shown.
                    if (selectedCity != null && selectedClubs.isNotEmpty()) {
                        mainActivity?.clubIdOrCategoryId = selectedClubs.toString()
                    } else {
                        mainActivity?.clubIdOrCategoryId = selectedClubFromCategory.toString()
                    }
                    val splitList: List<String>? = mainActivity?.clubIdOrCategoryId?.splitList
                    customClubsList?.clear()
                    customClubsList?.let { clubList ->
                        splitList?.forEach { e ->
                            mainActivity?.mainActivityViewModel?.allClubs?.value?.find { it.recordId == e }?.let {
                                clubList.add(it)
                            }
                        }
                    }
                    customClubsList?.let {
                        listAdapter?.setClubsList(clubs = it.sortedBy { it.distance })
                    }
                    listAdapter?.notifyDataSetChanged()
                }
            } else {
                // Empty city field: the same computation runs, and with selectedCity null every
                // club of the category is shown.
                val selectedClubs = mutableListOf<String>()

                selectedCity?.let {
                    getClubList()?.filter { e ->
                        e.areaID == selectedCity?.recordId
                    }?.forEach { club ->
                        if (wayType == WayType.BASIC) {
                            if (club.isRBox == false && club.isStudio == false) {
                                selectedClubFromCategory.forEach { e ->
                                    if (club.recordId == e) {
                                        selectedClubs.add(e)
                                    }
                                }
                            }
                        } else {
                            selectedClubFromCategory.forEach { e ->
                                if (club.recordId == e) {
                                    selectedClubs.add(e)
                                }
                            }
                        }
                    }
                }
                if (selectedCity != null && selectedClubs.isNotEmpty()) {
                    mainActivity?.clubIdOrCategoryId = selectedClubs.toString()
                } else {
                    mainActivity?.clubIdOrCategoryId = selectedClubFromCategory.toString()
                }
                val splitList: List<String>? = mainActivity?.clubIdOrCategoryId?.splitList
                customClubsList?.clear()
                customClubsList?.let { clubList ->
                    splitList?.forEach { e ->
                        mainActivity?.mainActivityViewModel?.allClubs?.value?.find { it.recordId == e }?.let {
                            clubList.add(
                                    it
                            )
                        }
                    }
                }
                customClubsList?.let {
                    listAdapter?.setClubsList(clubs = it.sortedBy { it.distance })
                }
                listAdapter?.notifyDataSetChanged()
            }
            // Whichever branch ran, the city field is re-enabled and its dropdown rebuilt from the
            // category's cities.
            enableView(CITY, true)
            checkDropdownHeight(CITY)
            setAdapters(CITY, customCityList)
        }
    }

    /**
     * Shows toast_message with the text, then hides it after 3000 ms.
     */
    private fun popToast(message: String = getString(R.string.no_searches_found)) {
        view?.findViewById<TextView>(R.id.toast_message)?.show()
        view?.findViewById<TextView>(R.id.toast_message)?.text = message
        delay(3000L) {
            view?.findViewById<TextView>(R.id.toast_message)?.gone()
        }
    }

    /**
     * The layout inflated for every list type; each branch above only shows or hides parts of it.
     */
    override fun getLayout(): Int = R.layout.fragment_list

}
