package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.models.News
import kotlin.comparisons.compareValues
import unnamed.toDateAndTime

class NewsDateDescendingComparator<T>:Comparator<Any?>
{
    override fun compare(a: Any?, b: Any?): Int {
        // Operands swapped so that the newest news comes first
        // Dates are parsed on every comparison; because operands are swapped, a missing dateAdded
        // sorts after dated news.
        return compareValues((b as News).dateAdded?.toDateAndTime(), (a as News).dateAdded?.toDateAndTime())

    }
}
