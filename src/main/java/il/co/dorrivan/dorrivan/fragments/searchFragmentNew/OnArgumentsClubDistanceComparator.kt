package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import il.co.dorrivan.dorrivan.models.Club

import kotlin.comparisons.compareValues

/**
 * Sorts clubs by ascending distance; compareValues places a null distance first.
 */
class OnArgumentsClubDistanceComparator : Comparator<Club> {
    override fun compare(o1: Club, o2: Club): Int =
        compareValues(o1.distance, o2.distance)

}
