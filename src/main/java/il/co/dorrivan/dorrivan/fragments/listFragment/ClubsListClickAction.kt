/*
 * When invoked, calls ListFragment.open with the total_clubs_list string, read from the given
 * fragment's resources.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

import il.co.dorrivan.dorrivan.R

internal class ClubsListClickAction(private val listFragment: ListFragment) : () -> Unit {
    override fun invoke() {
        ListFragment.open(listFragment.resources.getString(R.string.total_clubs_list))
    }
}
