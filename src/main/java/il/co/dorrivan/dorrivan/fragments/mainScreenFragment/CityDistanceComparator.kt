/*
 * Orders City objects by ascending distance, for sorting lists that are typed as Any.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.models.City
import kotlin.comparisons.compareValues

class CityDistanceComparator<T>:Comparator<Any?>
{
    override fun compare(a: Any?, b: Any?): Int {
        // Both operands are cast to City, so a null or non-City element throws; compareValues
        // ranks a null distance below any value.
        return compareValues((a as City).distance, (b as City).distance)

    }
}
