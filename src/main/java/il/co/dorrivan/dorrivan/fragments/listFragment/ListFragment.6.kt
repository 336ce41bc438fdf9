package il.co.dorrivan.dorrivan.fragments.listFragment

import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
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
import il.co.dorrivan.dorrivan.utils.UserSingleton
import net.cachapa.expandablelayout.ExpandableLayout
import unnamed.ExtensionsUtils

class ListFragment : BaseFragment(), ListAdapter.ClubClickListener,
    MessagesAdapter.MessageClickListener, CityAdapter.CityClickListener, ClubsAdapter.ClubsClickListener,
    CategoryAdapter.CategoryClickListener {
    internal var listAdapter: ListAdapter? = null
    var clubAdapter: ClubsAdapter? = null
    private var cityAdapter: CityAdapter? = null
    private var messagesAdapter: MessagesAdapter? = null
    var cityWatcher: GenericTextWatcher? = null
    var gymWatcher: GenericTextWatcher? = null


    var selectedCity: City? = null
    var selectedClub: Club? = null
    var selectedSub: Category.SubCategoryList? = null
    private var wayType: WayType? = null
    internal var customCityList: MutableList<City>? = ArrayList()
    var customClubsList: MutableList<Club>? = ArrayList()
    private var customCategoriesList: List<Category>? = ArrayList()
    var categoriesAndSubCategories = ArrayList<CombinedCategoryAndSub>()
    var isCityClicked = false


    /**
     * Rebuilds the activity's favorites list in place, so holders of that list see the update. If
     * clubsData or its club list is null, the list is left empty.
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
      * The type code picks the source: 10 loads cities, 20 loads clubs and 30 loads categories. An
      * empty or missing source leaves the current list untouched, except cities, whose list is
      * cleared first.
      */
     fun addListToCustomList(type: Int) {
        when (type) {
            10 -> customCityList?.let { customCityList ->
                customCityList.clear()
                getCitiesList()?.let { cityList ->
                    if (cityList.isNotEmpty()) {
                        getCitiesList()?.forEach {
                            customCityList.add(it)
                        }
                        // Replaces the field with a new copy, so an adapter still holding the old
                        // instance no longer sees later changes made through this field.
                        this.customCityList = customCityList.toMutableList()

                        checkDropdownHeight(20)
                    }
                }
            }
            20 -> getClubList()?.let { clubList ->
                if (clubList.isNotEmpty()) {
                    customClubsList?.let { customClubsList ->
                        customClubsList.clear()
                        getClubList()?.forEach { customClubsList.add(it) }
                        this.customClubsList = customClubsList.toMutableList()

                        checkDropdownHeight(20)
                    }
                }
            }
            30 -> {
                mainActivity?.allCategories?.let { categoriesList ->
                    if (mainActivity == null || categoriesList.isEmpty()) {
                    } else {
                        if (customCategoriesList == null) {
                            return
                        } else {
                            mainActivity?.let {
                                customCategoriesList = it.allCategories
                            }

                            categoriesAndSubCategories.clear()

                            mainActivity?.let{
                                it.allCategories?.let {allCats ->
                                    for (category in allCats) {
                                        // Each entry carries only the category id and name.
                                        // Subcategories are not added here.
                                        val combinedCategoryAndSub = CombinedCategoryAndSub(category.categoryId, category.categoryName)
                                        categoriesAndSubCategories.add(combinedCategoryAndSub)
                                    }
                                }
                            }


                            checkDropdownHeight(30)
                        }
                    }
                }
            }
        }
    }



    private fun initMessageAdapter() {
        getSharedViewModel()?.let {viewModel ->
            viewModel.messagesList?.let { liveData ->
                liveData.value?.let { list ->
                    messagesAdapter = MessagesAdapter(activity, list.sortedByDescending { it.date }, this)
                    view?.findViewById<RecyclerView>(R.id.rec_v).let { view ->
                        view?.adapter = messagesAdapter
                    }
                }
            }
        }
    }



    private fun setClubText(clubName: String?) {
        // Pausing the watcher keeps the programmatic setText from being handled as user typing.
        gymWatcher?.pause(true)

        view?.findViewById<EditText>(R.id.edittext_gym_tv)?.setText(clubName)
        // Places the cursor at the length of the trimmed text, so it lands before any trailing
        // spaces.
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
     * Holds club record ids picked through a category search. Whether it is empty decides which
     * branch onCityClicked takes.
     */
    val selectedClubFromCategory : MutableList<String> = ArrayList()
    override fun onCityClicked(city: City) {
        app.hideKeyboard(activity)
        isCityClicked = true
        view?.findViewById<ExpandableLayout>(R.id.city_dropdown)?.collapse()
        setCityText(city.name)
        clearClubText()
        selectedCity = city

        // no clubs preselected by category: show only the clicked city and all of its clubs
        if (selectedClubFromCategory.isEmpty()) {
            selectedClub = null
            selectedSub = null
            customCityList?.clear()
            customCityList?.add(city)
            if (mainActivity != null && mainActivity!!.isProviderEnabled == true) {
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
            checkDropdownHeight(10)
            cityAdapter?.notifyDataSetChanged()

            customClubsList?.clear()
            // Keeps only clubs whose areaID matches the clicked city's recordId.
            customClubsList = getClubList()?.filter { city.recordId == it.areaID } as MutableList<Club>
            customClubsList?.let {
                listAdapter?.setClubsList(it.sortedBy { club -> club.distance })
            }
            listAdapter?.notifyDataSetChanged()

            checkDropdownHeight(20)

            clubAdapter = null
            // The dropdown adapter gets a copy of the filtered clubs and is sized by the gym field
            // container's height. Without a view it stays null.
            clubAdapter = view?.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.height?.let { height ->
                customClubsList?.let {
                    ClubsAdapter(activity, it.toMutableList(), height, this)
                }
            }
            view?.findViewById<RecyclerView>(R.id.club_rv)?.adapter = clubAdapter

        } else {
            // take all the gyms (clubs) for the city selected
            val tempCustomClubList: MutableList<String> = ArrayList()
            // Only clubs in the selected city whose ids were picked by the category search are
            // kept.
            getClubList()?.filter { it.areaID == selectedCity?.recordId }?.let { clubList->
                clubList.forEach { club ->
                    when (wayType) {
                        // BASIC excludes clubs flagged as RBox or studio. Every other way type
                        // keeps all matches.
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
                // Stores the ids in the list's string form, e.g. "[12, 34]", which is split back
                // into ids below. If no picked club is in this city, it falls back to the whole
                // category selection.
                mainActivity?.clubIdOrCategoryId = tempCustomClubList.toString()
            } else {
                mainActivity?.clubIdOrCategoryId = selectedClubFromCategory.toString()
            }
            val categorySearchedSplitList =
                mainActivity?.clubIdOrCategoryId?.let { ExtensionsUtils.getSplitList(it) }
            customClubsList?.clear()

            // insert the club by club id searched for the custom adapter
            categorySearchedSplitList?.forEach {
                // Ids not found among all clubs are skipped silently.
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


    override fun onClubClicked(club: Club) {
        app.hideKeyboard(activity)

        selectedClub = club
        selectedSub = null
        view?.findViewById<ExpandableLayout>(R.id.club_dropdown)?.collapse()
        // 30 is the same code used for categories in addListToCustomList.
        enableView(30, false)

        // If no city matches the club's areaID, the city field is set to empty text.
        val city = getCitiesList()?.find { it.recordId == club.areaID }

        // The watcher is paused so filling in the club's city does not start a city search.
        cityWatcher?.pause(true)
        view?.findViewById<EditText>(R.id.edittext_city_tv)?.setText(city?.name)
        cityWatcher?.pause(false)

        setClubText(club.name)
        // After a club is chosen, the list shows only that club.
        customClubsList?.clear()
        customClubsList?.add(club)
        customClubsList?.let {
            listAdapter?.setClubsList(it.sortedBy { club -> club.distance })
        }
        listAdapter?.notifyDataSetChanged()
    }


}
