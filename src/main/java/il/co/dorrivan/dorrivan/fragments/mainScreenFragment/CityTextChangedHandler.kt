/*
 * Rebuilds the fragment's custom city list each time the city field changes, then syncs the city
 * dropdown and its arrow icon to match. The text is read again from the root view's
 * edittext_city_tv and trimmed. Empty text clears the selection and restores an unfiltered list.
 * One or two characters clear the selection only. Three or more filter cities by a
 * case-insensitive substring of the name. The source list is citiesList when
 * selectedClubFromCategory is non-null and empty, and tempCityCategory otherwise. All state is
 * held in mainFragment's fields, which this handler both reads and replaces.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.widget.EditText
import android.widget.ImageView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.City
import il.co.dorrivan.dorrivan.utils.CITY
import il.co.dorrivan.dorrivan.utils.CLUB
import net.cachapa.expandablelayout.ExpandableLayout

class CityTextChangedHandler(private val editText: EditText, private val mainFragment: MainScreenFragment) : (EditText) -> Unit {

    override fun invoke(changedText: EditText) {
        when {
            editText.rootView?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().isEmpty() -> {
                mainFragment.selectedCity = null
                editText.rootView?.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()
                        ?.rotation(180f)
                // This branch runs only for a non-null, empty selectedClubFromCategory; a null
                // value takes the else branch and uses tempCityCategory.
                if (mainFragment.selectedClubFromCategory?.isEmpty() == true) {
                    mainFragment.citiesList?.let { cities ->
                        val customCities = mainFragment.customCityList
                        // The list is restored only when it is currently shorter than the full
                        // list. For example, 5 custom entries against 40 cities are restored,
                        // while a null custom list is left alone.
                        if (customCities != null && customCities.size < cities.size) {
                            mainFragment.addListToCustomList(CITY)
                            mainFragment.clearClubText()
                        }
                    }
                } else {
                    // toMutableList makes a new list, so the later clear() on customCityList
                    // cannot empty tempCityCategory.
                    mainFragment.customCityList = mainFragment.tempCityCategory?.toMutableList()
                    mainFragment.setEditTextAdapters(CITY, mainFragment.customCityList)
                    mainFragment.checkDropdownHeight(CITY)
                }
            }
            // One or two characters are too short to filter by: restore the full club list
            editText.rootView?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().length == 1 || editText.rootView?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().length == 2 -> {
                mainFragment.selectedCity = null
                if (mainFragment.selectedClubFromCategory?.isEmpty() == true) {
                    mainFragment.clubList?.let { clubs ->
                        val customClubs = mainFragment.customClubsList
                        if (customClubs != null && customClubs.size < clubs.size) {
                            mainFragment.addListToCustomList(CLUB)
                            mainFragment.setEditTextAdapters(CLUB)
                        }
                    }
                }
            }
            else -> {
                when {
                    mainFragment.selectedClubFromCategory?.isEmpty() == true -> {
                        // When citiesList is null or empty, customCityList keeps whatever it held
                        // before.
                        if (mainFragment.citiesList?.isNotEmpty() == true) {
                            mainFragment.customCityList?.clear()

                            // The match is a substring match ignoring case: typing "tel" matches a
                            // name such as "Tel Aviv". Cities whose name is null never match.
                            mainFragment.customCityList = mainFragment.citiesList?.filter { it.name?.lowercase()?.contains(editText.rootView?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().lowercase()) == true } as MutableList<City>

                            // distinctBy keeps the first city for each recordId and drops later
                            // duplicates.
                            mainFragment.customCityList = mainFragment.customCityList?.distinctBy { it.recordId }?.toMutableList()
                        }

                    }
                    else -> {
                        mainFragment.customCityList?.clear()

                        // This is the same substring filter, applied to the category-limited
                        // tempCityCategory instead of citiesList.
                        mainFragment.customCityList = mainFragment.tempCityCategory?.filter { it.name?.lowercase()?.contains(editText.rootView?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().lowercase()) == true } as MutableList<City>

                        mainFragment.customCityList = mainFragment.customCityList?.distinctBy { it.recordId }?.toMutableList()
                    }
                }
            }

        }
        // True exactly for trimmed lengths 1 and 2, which is the same split as the when above.
        // Empty text and three or more characters take the else branch.
        if(editText.rootView?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().isNotEmpty() && editText.rootView?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().length < 3){
            // Too short to search: keep the dropdown closed
            if (editText.rootView?.findViewById<ExpandableLayout>(R.id.city_dropdown)?.isExpanded == true) {
                editText.rootView?.findViewById<ExpandableLayout>(R.id.city_dropdown)?.collapse()
            }
            if (editText.rootView?.findViewById<ImageView>(R.id.city_icon_no_perms)?.rotation != 0F) {
                editText.rootView?.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(0F)
            }
        }else{
            // The height is checked here for the real result and again after a placeholder is
            // added, so a one-row "no data" list is sized too.
            mainFragment.checkDropdownHeight(CITY)

            // Show a placeholder entry when nothing matches
            if (mainFragment.customCityList?.size == 0) {
                // The placeholder has only a name and stays in customCityList until the next
                // rebuild replaces it.
                mainFragment.customCityList?.add(City(name = mainFragment.getString(R.string.no_data_found)))
                mainFragment.checkDropdownHeight(CITY)
                mainFragment.customCityList?.let { list -> mainFragment.cityAdapter?.setList(list) }
            } else {
                mainFragment.customCityList?.let { list -> mainFragment.cityAdapter?.setList(list) }
            }

            mainFragment.cityAdapter?.notifyDataSetChanged()
            // Both guards act only when the state differs, so repeated keystrokes don't restart
            // the expand or rotation animation.
            if(editText.rootView?.findViewById<ExpandableLayout>(R.id.city_dropdown)?.isExpanded == false){
                editText.rootView?.findViewById<ExpandableLayout>(R.id.city_dropdown)?.expand()
            }
            if(editText.rootView?.findViewById<ImageView>(R.id.city_icon_no_perms)?.rotation != 180F){
                editText.rootView?.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(180F)
            }
        }
    }
}
