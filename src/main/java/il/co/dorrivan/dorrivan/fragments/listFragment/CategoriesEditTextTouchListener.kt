/*
 * Handles a touch on the categories field, which is one of three linked dropdowns alongside city
 * and club. On release it clears the club, category and sub-category picks, re-enables the other
 * two fields and rebuilds the category data. It then toggles the category dropdown and collapses
 * the city and club dropdowns. The result of the toggle decides whether the keyboard opens or
 * closes. It records code 30 in whoWasClicked, which is the code this listener passes to
 * enableView and addListToCustomList. The city listener uses 10 and the gym listener uses 20.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.CombinedCategoryAndSub

import net.cachapa.expandablelayout.ExpandableLayout

import unnamed.delay

class CategoriesEditTextTouchListener(private val applyView: View, private val mFragment: ListFragment, private val rootView: View) : (View, MotionEvent) -> Boolean {
    override fun invoke(view: View, ev: MotionEvent): Boolean {
        // Only the release of a touch changes state; down and move events fall straight through to
        // the return.
        if (ev.action == MotionEvent.ACTION_UP)
        {
            val categoriesRecyclerView = applyView.findViewById<RecyclerView>(R.id.expandedList1)
            categoriesRecyclerView?.scrollToPosition(0)

            // A new category search starts from scratch, so every earlier pick is dropped before
            // the lists are rebuilt.
            mFragment.selectedClub = null
            mFragment.selectedCat = null
            mFragment.selectedSub = null
            mFragment.selectedClubFromCategory?.clear()
            rootView.findViewById<EditText>(R.id.edittext_categories)?.setSelection(rootView.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim().length)
            mFragment.enableView(10, true)
            mFragment.enableView(20, true)

            mFragment.addListToCustomList(30)

            applyView.findViewById<ExpandableLayout>(R.id.city_dropdown)?.collapse()
            applyView.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(0F)
            applyView.findViewById<ExpandableLayout>(R.id.club_dropdown)?.collapse()
            applyView.findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(0F)

            mFragment.categoryAdapter?.categoryList?.clear()

            // Each category from the activity becomes a CombinedCategoryAndSub holding only its id
            // and name; nothing is added when allCategories is null.
            mFragment.mainActivity?.allCategories?.let { listCat ->
                listCat.forEach { category ->
                    var catAndSub = CombinedCategoryAndSub(category.categoryId, category.categoryName)
                    mFragment.categoriesAndSubCategories?.add(catAndSub)
                }
            }

            mFragment.categoryAdapter?.notifyDataSetChanged()

            rootView.findViewById<ExpandableLayout>(R.id.category_dropdown)?.toggle()

            mFragment.clearCategoriText()

            // Checked after the toggle, so it tests the new state; a missing layout (null) also
            // counts as open and takes the keyboard branch.
            if(rootView.findViewById<ExpandableLayout>(R.id.category_dropdown)?.isExpanded != false)
            {
                // The keyboard and arrow rotation wait 200 ms after the dropdown starts opening.
                delay(200L) {
                    rootView.findViewById<EditText>(R.id.edittext_categories)?.let { mFragment.app.showKeyboard(applyView.context, it) }
                    rootView.findViewById<ImageView>(R.id.categories_arrow)?.animate()?.rotation(180F)
                }
            }
            else
            {
                mFragment.app.hideKeyboard(mFragment.activity)
                applyView.findViewById<ExpandableLayout>(R.id.city_dropdown)?.collapse()
                applyView.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(0F)
                applyView.findViewById<ExpandableLayout>(R.id.club_dropdown)?.collapse()
                applyView.findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(0F)
            }
            mFragment.whoWasClicked = 30
            mFragment.changeLayoutHeight()
        }



        // Returning false leaves the event unconsumed, so the field's own touch handling still
        // runs.
        return false
    }
}
