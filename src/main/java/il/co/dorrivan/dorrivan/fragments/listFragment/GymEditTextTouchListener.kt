/*
 * Handles a touch on the gym (club) field. On release it clears category text and all club and
 * category picks. It keeps the city text only if a city was chosen. It toggles the club dropdown
 * and closes the other two. It then refills the city list if that list is missing entries. The
 * club list becomes either the full list or only the chosen city's clubs sorted by distance. After
 * the height is adjusted, the keyboard follows the dropdown's new state.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import il.co.dorrivan.dorrivan.R

import net.cachapa.expandablelayout.ExpandableLayout

class GymEditTextTouchListener(private val rootView: View, private val mFragment: ListFragment, private val applyView: View) : (View, MotionEvent) -> Boolean {
    override fun invoke(view: View, ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_UP)
        {
            val gymsRecyclerView = rootView.findViewById<RecyclerView>(R.id.club_rv)
            gymsRecyclerView?.scrollToPosition(0)


            mFragment.clearCategoriText()

            mFragment.selectedClub = null
            mFragment.selectedCat = null
            mFragment.selectedSub = null

            // Category picking is re-enabled only when no city narrows the clubs.
            if (mFragment.selectedCity == null) {
                mFragment.enableView(30, true)
            }

            // Keep the city text only when a city was picked
            if (!mFragment.isCityClicked) {
                mFragment.clearCityText()
            }

            mFragment.clearClubText()
            // gymWatcher is paused only around the cursor move to the end of the trimmed text.
            mFragment.gymWatcher?.pause(true)
            rootView.findViewById<EditText>(R.id.edittext_gym_tv)?.setSelection(rootView.findViewById<EditText>(R.id.edittext_gym_tv)?.text.toString().trim().length)
            mFragment.gymWatcher?.pause(false)
            rootView.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(0F)
            rootView.findViewById<ImageView>(R.id.categories_arrow)?.animate()?.rotation(0F)
            // Toggled rather than expanded, so a second tap on an open dropdown closes it.
            rootView.findViewById<ExpandableLayout>(R.id.club_dropdown)?.toggle()
            rootView.findViewById<ExpandableLayout>(R.id.city_dropdown)?.collapse()
            rootView.findViewById<ExpandableLayout>(R.id.category_dropdown)?.collapse()

            if(mFragment.citiesList.isNullOrEmpty() == false)
            {
                val cities = mFragment.citiesList
                if(cities != null)
                {
                    // The city list is refilled only when it holds fewer entries than citiesList.
                    if(mFragment.customCityList?.let { it.size < cities.size } == true)
                    {
                        mFragment.addListToCustomList(10)
                        mFragment.checkDropdownHeight(10)
                        mFragment.setAdapters(10)
                    }
                }
            }

            // Without a city the club list is rebuilt in full through addListToCustomList(20) and
            // its adapter is reset.
            if (mFragment.selectedCity == null) {
                mFragment.addListToCustomList(20)
                mFragment.setAdapters(20)
            }
            else
            {
                if ((mFragment.clubList.isNullOrEmpty() == false)) {

                    // Keeps clubs whose areaID equals the city's recordId. With recordId 5 and
                    // clubs in areas 5, 7 and 5, two clubs remain, nearest first. If clubList is
                    // empty, customClubsList is left unchanged.
                    val cityClubs = mFragment.clubList?.filter { it.areaID == mFragment.selectedCity?.recordId }

                    mFragment.customClubsList?.clear()
                    if (cityClubs != null) {
                        mFragment.customClubsList?.addAll(cityClubs.sortedWith(compareBy { it.distance }))
                    }

                }
            }



            // Runs after the club list changes, so the dropdown height reflects the new count.
            mFragment.checkDropdownHeight(20)
            mFragment.whoWasClicked = 20
            mFragment.changeLayoutHeight()

            // Checked after the toggle; a missing layout (null) counts as open and shows the
            // keyboard.
            if(rootView.findViewById<ExpandableLayout>(R.id.club_dropdown)?.isExpanded != false)
            {
                rootView.findViewById<EditText>(R.id.edittext_gym_tv)?.let { mFragment.app.showKeyboard(applyView.context, it) }
                rootView.findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(180F)
            }
            else
            {
                mFragment.app.hideKeyboard(mFragment.activity)
            }
        }
        // Returning false leaves the touch unconsumed for the field's own handling.
        return false    }
}
