package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.models.Club
import kotlin.comparisons.compareValues

class ClubDistanceComparator74<T>:Comparator<Any?>
    {
        override fun compare(a: Any?, b: Any?): Int {
            val aa: Club = (a) as Club
            val bb: Club = (b) as Club
            // Sorts clubs by ascending distance; compareValues places null distances before any
            // value.
            return compareValues(aa.distance, bb.distance)

        }
    }
