/*
 * Opens a new ClassesFragment whose arguments carry the chosen club under "club" and the optional
 * day under "selectedDay".
 */
package il.co.dorrivan.dorrivan.activities.main

import androidx.core.os.bundleOf

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.fragments.classesFragment.ClassesFragment
import il.co.dorrivan.dorrivan.models.Club

fun reloadCartFragment(
    chosenClub: Club,
    selectedDay: Int?
) {
    // When ACTIVITY is null nothing opens, and a null selectedDay is stored as a null bundle
    // entry.
    bundleOf("club" to chosenClub, "selectedDay" to selectedDay).run {
        ACTIVITY?.open(ClassesFragment::class.java.newInstance(), this, null)
    }
}
