/*
 * A Comparator over Club for ordering lists by nearness; it reads only distance, so clubs at equal
 * distance compare as equal.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import il.co.dorrivan.dorrivan.models.Club

import kotlin.comparisons.compareValues

/**
 * Sorts clubs by ascending distance; compareValues places a null distance first.
 */
class ClubDistanceComparator : Comparator<Club> {
    override fun compare(first: Club, second: Club): Int =
        compareValues(first.distance, second.distance)

}
