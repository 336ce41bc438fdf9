package il.co.dorrivan.dorrivan.fragments.listFragment

import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.adapters.CityAdapter
import il.co.dorrivan.dorrivan.adapters.ClubsAdapter
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.CategoryAdapter
import il.co.dorrivan.dorrivan.models.City
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.ClubByCategory
import il.co.dorrivan.dorrivan.models.WayType
import unnamed.ExtensionsUtils

class ListFragment : BaseFragment(), ListAdapter.ClubClickListener, MessagesAdapter.MessageClickListener, CityAdapter.CityClickListener,
    ClubsAdapter.ClubsClickListener, CategoryAdapter.CategoryClickListener {
    var listAdapter: ListAdapter? = null
    var selectedCity: City? = null
    private var wayType: WayType? = null
    var customCityList: MutableList<City>? = mutableListOf()
    var customClubsList: MutableList<Club>? = mutableListOf()
    val selectedClubFromCategory = mutableListOf<String>()
    private var tempCityCategory: MutableList<City>? = mutableListOf()

    // Rebuilds the selected clubs and the matching cities from the clubs of the chosen categories
    private fun onGetClubsIdSuccess(errorNumber: String?, clubsId: ClubByCategory?) {
        // Any error number other than "0" leaves the selection, the cities and the list unchanged.
        if (errorNumber == "0") {
            selectedClubFromCategory.clear()
            var studioRBoxList: List<String> = clubsId?.clubsList?.toList() ?: emptyList()
            // With the basic way only clubs that are neither box nor studio can be chosen
            if (wayType == WayType.BASIC) {
                studioRBoxList = getClubList()?.filter {
                    // A club is kept only if its id appears in the category result, so a null
                    // clubsList keeps none.
                    clubsId?.clubsList?.any { e -> e == it.recordId } == true && it.isRBox == false && it.isStudio == false
                }?.mapNotNull { it.recordId } ?: emptyList()
            }
            // The toast fires only for a non-null, empty areasList, so a null areasList with no
            // clubs falls through to the else branch and selects nothing.
            if (clubsId?.areasList?.isEmpty() == true && studioRBoxList.isEmpty()) {
                popToast()
                clearCategoriText()
                enableView(20, true)
            } else {
                // Ids that are not in getClubList() are dropped here, and a repeated id is added
                // once per occurrence.
                studioRBoxList.forEach {
                    val myFormattedString =
                            getClubList()?.firstOrNull {
                                e -> e.recordId == it
                            }?.recordId
                    myFormattedString?.let { it1 ->
                        selectedClubFromCategory.add(it1)
                    }
                }
            }
            // tempCityCategory is appended to below but not cleared here, so it gathers cities
            // across calls.
            customCityList?.clear()
            getCitiesList()?.forEach { city ->
                clubsId?.areasList?.forEach {
                    if (it == city.recordId) {
                        // The contains check keeps a city once even when areasList repeats its id.
                        if (customCityList?.contains(city) == false) {
                            customCityList?.add(city)
                            tempCityCategory?.add(city)
                        }
                    }
                }
            }

            // When a city is typed but is not among the category's cities, the city is cleared and
            // the club list is left as it was.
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
                    if (selectedCity != null && selectedClubs.isNotEmpty()) {
                        // The ids are stored in List.toString() form, so ["12", "7"] becomes "[12,
                        // 7]", and that string is passed to getSplitList below.
                        mainActivity?.clubIdOrCategoryId = selectedClubs.toString()
                    } else {
                        // With no city, or no category club in that city, every club of the chosen
                        // categories is shown.
                        mainActivity?.clubIdOrCategoryId = selectedClubFromCategory.toString()
                    }
                    val splitList: List<String>? = mainActivity?.clubIdOrCategoryId?.let { ExtensionsUtils.getSplitList(it) }
                    customClubsList?.clear()
                    customClubsList?.let { clubList ->
                        splitList?.forEach { e ->
                            mainActivity?.mainActivityViewModel?.allClubs?.value?.find { it.recordId == e }?.let {
                                clubList.add(it)
                            }
                        }
                    }
                    customClubsList?.let {
                        // The clubs are passed to the adapter ordered by distance, not in id
                        // order.
                        listAdapter?.setClubsList(clubs = it.sortedBy { it.distance })
                    }
                    listAdapter?.notifyDataSetChanged()
                }
            } else {
                // An empty city field still narrows by selectedCity when one is set.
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
                val splitList: List<String>? = mainActivity?.clubIdOrCategoryId?.let { ExtensionsUtils.getSplitList(it) }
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
            enableView(10, true)
            checkDropdownHeight(10)
            setAdapters(10, customCityList)
        }
    }

    private fun popToast(message: String = getString(R.string.no_searches_found)) {
        view?.findViewById<TextView>(R.id.toast_message)?.let { ExtensionsUtils.show(it) }
        view?.findViewById<TextView>(R.id.toast_message)?.text = message
        // The view is looked up again after 3000 ms, so nothing is hidden if the fragment's view
        // is gone by then.
        ExtensionsUtils.delay(3000L) {
            view?.findViewById<TextView>(R.id.toast_message)?.let { ExtensionsUtils.gone(it) }
        }
    }

    override fun getLayout(): Int = R.layout.fragment_list

    companion object : BaseFragment.Comp(ListFragment::class.java) {
        fun open(chosenFrag: String, chosenClubs: ArrayList<String> = arrayListOf()) {
            // These bundle keys must match the ones the fragment reads its arguments with.
            super.open(bundleOf("CHOSEN_FRAGMENT" to chosenFrag, "CHOSEN_CLUBS" to chosenClubs))
        }
    }
}
