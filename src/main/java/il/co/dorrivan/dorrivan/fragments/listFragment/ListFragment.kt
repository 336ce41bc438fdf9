package il.co.dorrivan.dorrivan.fragments.listFragment

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.SharedViewModel
import il.co.dorrivan.dorrivan.adapters.CityAdapter
import il.co.dorrivan.dorrivan.adapters.ClubsAdapter
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.CategoryAdapter
import il.co.dorrivan.dorrivan.models.Category
import il.co.dorrivan.dorrivan.models.City
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.CombinedCategoryAndSub
import il.co.dorrivan.dorrivan.models.WayType
import il.co.dorrivan.dorrivan.utils.GenericTextWatcher
import il.co.dorrivan.dorrivan.utils.KeyboardEvents
import il.co.dorrivan.dorrivan.utils.Repository
import net.cachapa.expandablelayout.ExpandableLayout
import unnamed.gone
import unnamed.onSafeClickListener

class ListFragment : BaseFragment(), ListAdapter.ClubClickListener,
    MessagesAdapter.MessageClickListener, CityAdapter.CityClickListener,
    ClubsAdapter.ClubsClickListener, CategoryAdapter.CategoryClickListener {

    var selectedClub: Club? = null
    var selectedCity: City? = null
    var selectedSub: Category.SubCategoryList? = null
    var selectedCat: Category? = null
    var whoWasClicked = 0
    lateinit var listFragmentViewModel: ListFragmentViewModel
    private var headerList: List<String> = ArrayList()
    private val listOfChildren = HashMap<String, List<Category>?>()
    private val listOfSubMenuChildren = LinkedHashMap<String, List<String>>()
    var clickedClub: Club? = null
    var customCityList: List<City> = ArrayList()
    var customClubsList: List<Club> = ArrayList()
    private var customCategoriesList: List<Category> = ArrayList()
    var categoriesAndSubCategories: java.util.ArrayList<CombinedCategoryAndSub> = java.util.ArrayList()

    var isCityClicked: Boolean = false
    private var vouchersAlreadyShown: Boolean = false
    private var messagesAdapter: MessagesAdapter? = null
    var listAdapter: ListAdapter? = null
    private var cityAdapter: CityAdapter? = null
    var clubAdapter: ClubsAdapter? = null
    var categoryAdapter: CategoryAdapter? = null

    private var categoryWatcher: GenericTextWatcher? = null
    var cityWatcher: GenericTextWatcher? = null
    var gymWatcher: GenericTextWatcher? = null

    var typeOfFragment: String? = null
    var wayType: WayType? = null

    private var chosenIds: ArrayList<String> = ArrayList()

    private var tempCityCategory: List<City> = ArrayList()

    // Collapses the dropdowns and resets their arrows when the keyboard hides
    private val keyboardEvents = object : KeyboardEvents() {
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

    companion object : BaseFragment.Comp<ListFragment>(ListFragment::class.java) {
        private const val CHOSEN_FRAGMENT = "CHOSEN_FRAGMENT"
        private const val CHOSEN_CLUBS = "CHOSEN_CLUBS"

        /**
         * The default empty list keeps CHOSEN_CLUBS present in the bundle.
         */
        fun open(chosenFrag: String, chosenClubs: ArrayList<String> = ArrayList()) =
            super.open(
                bundleOf(
                    CHOSEN_FRAGMENT to chosenFrag, CHOSEN_CLUBS to chosenClubs
                )
            )
    }

    private fun getSharedViewModel(): SharedViewModel =
        activity?.let {
            ViewModelProvider(it).get(
                SharedViewModel::class.java
            )
        } ?: throw Exception("Invalid Activity")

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

    val selectedClubFromCategory: List<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With ADJUST_NOTHING the window is not resized for the keyboard, so changeLayoutHeight
        // adjusts the layout by hand when the keyboard appears.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                    or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
        // onArguments reads this lateinit property, so it must be assigned before onArguments
        // runs.
        listFragmentViewModel = ViewModelProvider(this)[ListFragmentViewModel::class.java]
    }

    override fun onArguments(bundle: Bundle) {
        super.onArguments(bundle)
        // postValue delivers later on the main thread, so typeOfFragment is still null straight
        // after this call.
        listFragmentViewModel.fragmentType.postValue(bundle.getString(CHOSEN_FRAGMENT))
        // open() always stores CHOSEN_CLUBS, empty by default, so this only throws when the
        // fragment was given arguments built some other way.
        chosenIds = bundle.getStringArrayList(CHOSEN_CLUBS)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getMainActivity()?.dismissProgressBar()
        getMainActivity()?.whatsappFab?.gone()

        // All view setup runs inside this observer, so nothing is initialised until fragmentType
        // has a value. A recreated view gets the last value again and rebuilds everything for the
        // new view.
        listFragmentViewModel.fragmentType.observe(viewLifecycleOwner) {
            typeOfFragment = it
            initAdapters(view)
            initNotification()
            editTextTouchListeners(view)
            initToolbar()
            initView(view)
            clickListeners(view)
            setTextWatchersLogic()
            keyboardEvents.setKeyboardListener(view)
        }

        // Re-apply the current visibility of the enterClubDialog
        getSharedViewModel()?.isEnterClubDialogOpened()?.value?.let {
            getSharedViewModel()?.setIsEnterClubDialogOpened(
                it
            )
        }

        listFragmentViewModel.datesData.observe(viewLifecycleOwner) { dates ->
            dates?.let {

                getMainActivity()?.dismissProgressBar()
                // The date picker needs both the dates and a clicked club. When no club was
                // clicked, only the progress bar is dismissed.
                clickedClub?.let { it1 -> getMainActivity()?.showDatePickerDialog(it, it1) }
            }
        }

        listFragmentViewModel.errorMessage.observe(viewLifecycleOwner) { errorMess ->
            getMainActivity()?.showErrorDialog(errorMess)
        }
        val header: String = getString(R.string.by_category)
        headerList = listOf(header)
        getCategories()


        // Add an onClick outside of the fields to remove the expandable layouts
        view.findViewById<ConstraintLayout>(R.id.listLayout)?.onSafeClickListener {
            // Hiding the keyboard also collapses the dropdowns through keyboardEvents. They are
            // collapsed here as well in case the keyboard was already hidden.
            getApp().hideKeyboard(activity)
            val cityLayout = view.findViewById<ExpandableLayout>(R.id.city_dropdown)
            cityLayout?.collapse()
            val clubLayout = view.findViewById<ExpandableLayout>(R.id.club_dropdown)
            clubLayout?.collapse()
            val categoryLayout = view.findViewById<ExpandableLayout>(R.id.category_dropdown)
            categoryLayout?.collapse()
        }
    }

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
                    enableView(30, false)
                })

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun onGetCategoriesSuccess(
        errorNumber: String?, message: String?, allCategories: ArrayList<Category>?
    ) {

        // The string "0" marks a successful response. Any other code goes to the error branch.
        if (errorNumber == "0") {

            // Parsing the reponse into Category list and SubCategory list
            getMainActivity()?.allCategories = allCategories
            // Clearing first keeps a repeated load from adding the same subcategories twice.
            getMainActivity()?.allSubCategories?.clear()
            allCategories?.forEach { category ->
                getMainActivity()?.allSubCategories?.addAll(category.subCategoryList)
                categoriesAndSubCategories.add(
                    CombinedCategoryAndSub(
                        category.categoryId,
                        category.categoryName
                    )
                )
            }
            setAdapters(30)
            val categoryNameList = mutableListOf<String>()
            if (!allCategories.isNullOrEmpty()) {
                for (category in allCategories) {
                    category.categoryName?.let {
                        categoryNameList.add(it)
                    }

                    // Each category gets a new list. Its map entry is written inside the
                    // subcategory loop, so a category with no subcategories gets no entry.
                    // Categories with the same name overwrite each other.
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
            // onViewCreated sets headerList to a single header before calling getCategories, so
            // index 0 exists.
            if (headerList.isNotEmpty()) {
                listOfChildren[headerList[0]] = allCategories
            }
            getMainActivity()?.dismissProgressBar()
        } else {

            // With no message the error is silent. No dialog or retry is shown, and the progress
            // bar is left as it is.
            if (message.isNullOrEmpty()) return

            getMainActivity()?.showErrorDialog(
                message
            ) {
                // Retrying runs the whole request again, and its result goes back through this
                // method.
                getCategories()
            }
        }
    }

}
