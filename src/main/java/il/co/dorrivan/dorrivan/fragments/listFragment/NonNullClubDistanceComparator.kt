/*
 * Orders clubs by distance and reads nothing else, so clubs at the same distance compare as equal.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

import il.co.dorrivan.dorrivan.models.Club

internal class NonNullClubDistanceComparator : Comparator<Club> {
    /**
     * Ascending by distance; clubs with a null distance sort first.
     */
    override fun compare(a: Club, b: Club): Int = compareValues(a.distance, b.distance)
}
