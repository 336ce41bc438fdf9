/*
 * Orders clubs by distance for collections typed as Any; it compares only the distance field, so
 * equal distances tie.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.models.Club

class ClubDistanceComparator<T> : Comparator<Any> {
    /**
     * Sorts ascending by distance. Throws ClassCastException for non-Club arguments, and T is
     * unused.
     */
    override fun compare(first: Any?, second: Any?): Int {
        return compareValues((first as Club).distance, (second as Club).distance)
    }
}
