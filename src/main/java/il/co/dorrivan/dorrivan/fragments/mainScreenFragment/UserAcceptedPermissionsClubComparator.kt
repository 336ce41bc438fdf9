/*
 * Orders clubs by distance once location is allowed; a null distance sorts before any number.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.models.Club

import java.util.Comparator

import kotlin.comparisons.compareValues

class UserAcceptedPermissionsClubComparator : Comparator<Club> {

    override fun compare(first: Club, second: Club): Int {
        return compareValues(first.distance, second.distance)
    }

}
