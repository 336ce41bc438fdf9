/*
 * Orders elements by Club name in ascending natural order, for callers whose element type is
 * generic.
 */
package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.models.Club

class ClubNameGenericComparator<T> : Comparator<T> {
    /**
     * T must be Club; any other element throws ClassCastException here.
     */
    override fun compare(o: T, o1: T): Int =
        compareValues((o as Club).name, (o1 as Club).name)
}
