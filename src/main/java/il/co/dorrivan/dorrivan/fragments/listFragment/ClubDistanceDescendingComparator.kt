/*
 * Passing b before a reverses the ascending order of compareValues, which is also why null
 * distances end up last.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

import il.co.dorrivan.dorrivan.models.Club

internal class ClubDistanceDescendingComparator : Comparator<Club> {
    /**
     * Farthest first; clubs with a null distance sort last.
     */
    override fun compare(a: Club, b: Club): Int =
        compareValues(b.distance, a.distance)
}
