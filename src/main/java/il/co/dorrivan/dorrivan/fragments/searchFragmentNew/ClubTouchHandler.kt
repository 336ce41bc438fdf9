/*
 * Touch callback for the gym field that, when the finger lifts, clears club and category state and
 * toggles the club dropdown. It fills the dropdown with all clubs, or with only the chosen city's
 * clubs, and refills a narrowed city list. Other dropdowns collapse and their arrows reset. The
 * handler ends by marking CLUB as last clicked and matching the keyboard to the dropdown.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.utils.CATEGORY
import il.co.dorrivan.dorrivan.utils.CITY
import il.co.dorrivan.dorrivan.utils.CLUB
import net.cachapa.expandablelayout.ExpandableLayout

// Section ids: 10 = cities, 20 = clubs, 30 = categories
class ClubTouchHandler(private val view : View, private val fragment : SearchFragmentNew) : (View, MotionEvent) -> Boolean {
    override fun invoke(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            view.apply {
                findViewById<RecyclerView>(R.id.club_rv)?.scrollToPosition(0)

                fragment.clearCategoriText()

                fragment.selectedClub = null
                fragment.selectedCat = null
                fragment.selectedSub = null
                // With no city chosen, the search button hides and the category field is enabled
                // again; a chosen city leaves both as they were.
                if (fragment.selectedCity == null) {
                    fragment.setSearchButtonVisibility(false)
                    fragment.enableView(CATEGORY, true)
                }
                // The city text is kept only when isCityClicked is true.
                if(fragment.isCityClicked.not()) {
                    fragment.clearCityText()
                }
                fragment.clearClubText()

                findViewById<ConstraintLayout>(R.id.search_view)?.animate()
                    ?.translationY(0f)

                // As with the city field, the cursor moves to the end of the trimmed text while
                // gymWatcher is paused.
                fragment.gymWatcher?.pause(true)
                findViewById<EditText>(R.id.edittext_gym_tv)?.setSelection(
                    findViewById<EditText>(
                        R.id.edittext_gym_tv
                    )?.text.toString().trim().length
                )
                fragment.gymWatcher?.pause(false)
                findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(0f)
                findViewById<ImageView>(R.id.categories_arrow)?.animate()?.rotation(0f)



                // Toggle, not expand, so a second tap on an open club dropdown closes it.
                findViewById<ExpandableLayout>(R.id.club_dropdown)?.toggle()
                findViewById<ExpandableLayout>(R.id.city_dropdown)?.collapse()
                findViewById<ExpandableLayout>(R.id.category_dropdown)?.collapse()

                // refills the custom city list when it holds fewer cities than the full list
                if (fragment.getCitiesList()?.isNotEmpty() == true
                    && fragment.customCityList != null
                    && fragment.getCitiesList()!!.size > fragment.customCityList!!.size
                ) {
                    fragment.addListToCustomList(CITY)
                    fragment.checkDropdownHeight(CITY)
                    fragment.setAdapters(CITY)
                }

                // if we haven't chosen a city yet show all gyms
                if (fragment.selectedCity == null) {
                    fragment.addListToCustomList(CLUB)
                    fragment.setAdapters(CLUB)
                } else {
                    // With a city chosen, the clubs whose areaID equals its recordId replace the
                    // custom list in place. For example, areaIDs 3, 5 and 3 with recordId 3 keep
                    // two clubs. A null or empty full list leaves the custom list unchanged.
                    if (fragment.getClubList()?.isNotEmpty() == true) {
                        val clubByCity =
                            fragment.getClubList()!!.filter { it.areaID == fragment.selectedCity?.recordId }
                        fragment.customClubsList?.clear()
                        fragment.customClubsList?.addAll(clubByCity)
                    }
                }

                // Runs after both branches so the dropdown height matches whichever list was just
                // built.
                fragment.checkDropdownHeight(CLUB)

                fragment.whoWasClicked = CLUB
                fragment.changeLayoutHeight()

                // A missing dropdown counts as expanded here, so the keyboard shows and the gym
                // icon turns to 180 degrees.
                if (findViewById<ExpandableLayout>(R.id.club_dropdown)?.isExpanded != false) {
                    findViewById<EditText>(R.id.edittext_gym_tv)?.let {
                        fragment.app.showKeyboard(fragment.context, it)
                    }
                    findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(180f)
                } else {
                    fragment.app.hideKeyboard(fragment.activity)
                    findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(0f)
                }

            }
        }
        // Returns false so the touch is not consumed.
        return false
    }
}
