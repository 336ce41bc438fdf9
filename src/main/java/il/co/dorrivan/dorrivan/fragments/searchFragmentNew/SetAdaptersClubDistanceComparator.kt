package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import il.co.dorrivan.dorrivan.models.Club

import kotlin.comparisons.compareValues

/**
 * Closest clubs first; compareValues puts a null distance ahead of others.
 */
class SetAdaptersClubDistanceComparator : Comparator<Club> {
    override fun compare(o1: Club, o2: Club): Int =
        compareValues(o1.distance, o2.distance)

}
