package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.models.News
import kotlin.comparisons.compareValues
import unnamed.toDateAndTime

class NewsDateDescendingComparator<T>:Comparator<Any?>
{
    override fun compare(a: Any?, b: Any?): Int {
        // Operands swapped so that the newest news comes first
        val aa: News = (b) as News
        val bb: News = (a) as News
        // Dates are parsed on every comparison; because operands are swapped, a missing dateAdded
        // sorts after dated news.
        return compareValues(aa.dateAdded?.toDateAndTime(), bb.dateAdded?.toDateAndTime())

    }
}
