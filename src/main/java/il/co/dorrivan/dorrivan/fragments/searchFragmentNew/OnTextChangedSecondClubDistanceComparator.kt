package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import il.co.dorrivan.dorrivan.models.Club

import kotlin.comparisons.compareValues

/**
 * Ascending by distance; compareValues ranks a null distance before any value.
 */
class OnTextChangedSecondClubDistanceComparator : Comparator<Club> {
    override fun compare(o1: Club, o2: Club): Int =
        compareValues(o1.distance, o2.distance)

}
