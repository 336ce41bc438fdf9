package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.models.Club
import kotlin.comparisons.compareValues

class ClubDistanceComparator64<T>:Comparator<Any?>
{
    override fun compare(a: Any?, b: Any?): Int {
        val aa: Club = (a) as Club
        val bb: Club = (b) as Club
        // Sorts clubs by ascending distance; compareValues puts null distances first.
        return compareValues(aa.distance, bb.distance)

    }
}
