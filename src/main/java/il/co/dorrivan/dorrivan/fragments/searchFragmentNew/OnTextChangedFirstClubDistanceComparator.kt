package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import il.co.dorrivan.dorrivan.models.Club

import kotlin.comparisons.compareValues

/**
 * Nearest club first; compareValues treats a null distance as smallest.
 */
class OnTextChangedFirstClubDistanceComparator : Comparator<Club> {
    override fun compare(o1: Club, o2: Club): Int =
        compareValues(o1.distance, o2.distance)

}
