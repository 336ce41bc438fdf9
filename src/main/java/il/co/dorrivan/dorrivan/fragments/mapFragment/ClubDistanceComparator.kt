/*
 * Declared generic over T, but compare casts both elements to Club and orders them by distance,
 * with equal distances comparing as 0.
 */
package il.co.dorrivan.dorrivan.fragments.mapFragment

import il.co.dorrivan.dorrivan.models.Club

class ClubDistanceComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Ascending by distance, null distances first; a non-Club element throws
        // ClassCastException.
        return compareValues((first as Club).distance, (second as Club).distance)
    }
}
