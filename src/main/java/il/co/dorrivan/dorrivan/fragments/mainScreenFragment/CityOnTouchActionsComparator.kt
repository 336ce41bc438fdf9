/*
 * Orders clubs by ascending distance using compareValues, which places null distances first.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.models.Club

internal class CityOnTouchActionsComparator : Comparator<Club> {
    override fun compare(a: Club, b: Club) = compareValues(a.distance, b.distance)
}
