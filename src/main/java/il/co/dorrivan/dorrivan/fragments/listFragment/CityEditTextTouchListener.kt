/*
 * Handles a touch on the city field. On release it clears the club and city picks and closes the
 * club and category dropdowns. When no clubs came from a category pick, it also clears category
 * state and rebuilds the city list. It rebuilds the club list only if that list is missing
 * entries. The visible club list is then re-sorted by distance. The city dropdown is expanded with
 * the keyboard if closed; if already open, only the keyboard is hidden.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import il.co.dorrivan.dorrivan.R

import net.cachapa.expandablelayout.ExpandableLayout

class CityEditTextTouchListener(private val rootView: View, private val mFragment: ListFragment,private val applyView: View) : (View, MotionEvent) -> Boolean {
    override fun invoke(view: View, ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_UP)
        {
            val citysRecyclerView = rootView.findViewById<RecyclerView>(R.id.city_rv)
            citysRecyclerView?.scrollToPosition(0)

            mFragment.selectedClub = null
            mFragment.selectedCity = null
            mFragment.isCityClicked = false
            // cityWatcher is paused only while the cursor moves to the end of the trimmed text.
            // For " Haifa " the cursor lands at 5, not 7.
            mFragment.cityWatcher?.pause(true)
            rootView.findViewById<EditText>(R.id.edittext_city_tv)?.setSelection(rootView.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().length)
            mFragment.cityWatcher?.pause(false)
            rootView.findViewById<ExpandableLayout>(R.id.club_dropdown)?.collapse()
            rootView.findViewById<ExpandableLayout>(R.id.category_dropdown)?.collapse()

            mFragment.clearClubText()
            mFragment.clearCityText()

            // A null selectedClubFromCategory skips this block; only an empty, non-null list
            // enters it.
            if (mFragment.selectedClubFromCategory?.isEmpty() == true) {
                mFragment.selectedCat = null
                mFragment.selectedSub = null
                mFragment.enableView(30, true)

                mFragment.addListToCustomList(10)
                mFragment.checkDropdownHeight(10)
                mFragment.setAdapters(10)
                mFragment.changeLayoutHeight()

                val clubs = mFragment.clubList
                if(clubs != null)
                {
                    // Refills the club list only when it is shorter than the full clubList, e.g. 3
                    // of 10 clubs after an earlier city filter.
                    if(mFragment.customClubsList?.let { it.size < clubs.size } == true)
                    {
                        mFragment.addListToCustomList(20)
                        mFragment.checkDropdownHeight(20)
                        mFragment.setAdapters(20)
                    }
                }

            }
            // Requires customClubsList to be non-null; the adapter gets a copy sorted by ascending
            // distance.
            mFragment.listAdapter?.setClubsList(mFragment.customClubsList!!.sortedWith(compareBy { it.distance }))
            mFragment.listAdapter?.notifyDataSetChanged()

            // An already open dropdown stays open here; only the keyboard is dismissed.
            if(rootView.findViewById<ExpandableLayout>(R.id.city_dropdown)?.isExpanded == true)
            {
                mFragment.app.hideKeyboard(mFragment.activity)
            }
            else
            {
                rootView.findViewById<ExpandableLayout>(R.id.city_dropdown)?.expand()

                rootView.findViewById<EditText>(R.id.edittext_city_tv)?.let { mFragment.app.showKeyboard(applyView.context, it) }
                rootView.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(180F)
            }

            mFragment.whoWasClicked = 10
            mFragment.changeLayoutHeight()
        }
        return false
    }
}
