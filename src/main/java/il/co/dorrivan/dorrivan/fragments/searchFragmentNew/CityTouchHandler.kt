/*
 * Touch callback for the city field that, when the finger lifts, resets city and club state and
 * opens the city dropdown with the keyboard. It clears the selected club and city and their texts,
 * collapses the club and category dropdowns, and can rebuild the city and club lists. All state
 * lives on SearchFragmentNew, and the handler ends by marking CITY as the last section clicked.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.utils.CATEGORY
import il.co.dorrivan.dorrivan.utils.CITY
import il.co.dorrivan.dorrivan.utils.CLUB
import net.cachapa.expandablelayout.ExpandableLayout

// Section ids: 10 = cities, 20 = clubs, 30 = categories
class CityTouchHandler(private val view: View, private val fragment: SearchFragmentNew): (View, MotionEvent) -> Boolean {
    /**
     * Returns false on every path, so the touch is not consumed and the field still handles the
     * event itself.
     */
    override fun invoke(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            view.apply {
                findViewById<RecyclerView>(R.id.city_rv)?.scrollToPosition(0)

                fragment.selectedClub = null
                fragment.selectedCity = null
                fragment.isCityClicked = false

                // The watcher is paused only while the cursor moves to the end of the trimmed
                // text, e.g. "Rome  " puts it at 4, not 6.
                fragment.cityWatcher?.pause(true)
                findViewById<EditText>(R.id.edittext_city_tv)?.setSelection(
                    findViewById<EditText>(
                        R.id.edittext_city_tv
                    )?.text.toString().trim().length
                )

                fragment.cityWatcher?.pause(false)

                findViewById<ExpandableLayout>(R.id.club_dropdown)?.collapse()
                findViewById<ExpandableLayout>(R.id.category_dropdown)?.collapse()
                fragment.clearClubText()
                fragment.clearCityText()

                // Runs only when the category-chosen club list exists and is empty: category
                // selections are dropped and the city list is refilled; a null list skips all of
                // this.
                fragment.selectedClubFromCategory?.apply {
                    if(this.isEmpty()){
                        fragment.selectedCat = null
                        fragment.selectedSub = null
                        fragment.enableView(CATEGORY, true)
                        fragment.setSearchButtonVisibility(false)
                        fragment.addListToCustomList(CITY)
                        fragment.checkDropdownHeight(CITY)
                        fragment.setAdapters(CITY)
                        fragment.changeLayoutHeight()
                        // Clubs are refilled only when the custom list is shorter than the full
                        // one, e.g. 4 of 10 shown.
                        if(fragment.getClubList()!=null && fragment.customClubsList!=null && fragment.customClubsList!!.size < fragment.getClubList()!!.size){
                            fragment.addListToCustomList(CLUB)
                            fragment.checkDropdownHeight(CLUB)
                            fragment.setAdapters(CLUB)
                        }
                    }
                }

                // An already open dropdown stays open and only the keyboard hides; otherwise the
                // dropdown opens, the keyboard shows and the icon turns to 180 degrees.
                if (findViewById<ExpandableLayout>(R.id.city_dropdown) != null && findViewById<ExpandableLayout>(
                        R.id.city_dropdown
                    )!!.isExpanded
                ) {
                    fragment.app.hideKeyboard(fragment.activity)

                } else {
                    findViewById<ExpandableLayout>(R.id.city_dropdown)?.expand()
                    findViewById<EditText>(R.id.edittext_city_tv)?.let {
                        fragment.app.showKeyboard(
                            fragment.context,
                            it
                        )
                    }
                    findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(180f)
                }


                fragment.whoWasClicked = CITY
                fragment.changeLayoutHeight()
            }
        }
        return false
    }
}
