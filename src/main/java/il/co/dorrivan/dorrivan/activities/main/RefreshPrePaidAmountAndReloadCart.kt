/*
 * Collects the names of back stack entries and checks for one with that exact name. If found, it
 * refreshes each MainScreenFragment the fragment manager holds. It then reloads the cart for the
 * chosen club.
 */
package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.models.Club

// Refreshes the prepaid amount on the main screen if it is in the back stack, then reloads the cart.
suspend fun MainActivity.refreshPrePaidAmountAndReloadCart(chosenClub: Club) {
    val entries = ArrayList<String>()
    // Back stack entries without a name are skipped; only the exact name "MainScreenFragment"
    // triggers the refresh.
    for (entry in backstack) {
        entry.name?.let { entries.add(it) }
    }

    if (entries.contains("MainScreenFragment")) {
        // Every MainScreenFragment in the manager's list is refreshed, so two instances would both
        // update.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is MainScreenFragment) {
                fragment.updateUserPrePaidAmount()
            }
        }
    }

    // Cart reloads whether or not the main screen was found.
    reloadCartFragment(chosenClub)
}
