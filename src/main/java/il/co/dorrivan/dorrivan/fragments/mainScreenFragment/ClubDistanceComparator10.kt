package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.models.Club

class ClubDistanceComparator10<T> : Comparator<Any> {
    /**
     * Sorts ascending by distance. Throws ClassCastException for non-Club arguments, and T is
     * unused.
     */
    override fun compare(o1: Any?, o2: Any?): Int {
        return compareValues(((o1 as Club).distance), (o2 as Club).distance)
    }
}
