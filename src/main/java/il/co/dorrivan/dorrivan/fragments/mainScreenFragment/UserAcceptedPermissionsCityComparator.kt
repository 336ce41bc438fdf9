/*
 * Orders cities by distance once location is allowed; a null distance sorts before any number.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.models.City

import java.util.Comparator

import kotlin.comparisons.compareValues

class UserAcceptedPermissionsCityComparator : Comparator<City> {

    override fun compare(first: City, second: City): Int {
        return compareValues(first.distance, second.distance)
    }

}
