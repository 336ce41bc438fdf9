/*
 * Nearest first; equal distances compare as 0, so a stable sort keeps their input order.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

import il.co.dorrivan.dorrivan.models.City

/**
 * Ascending by distance; cities with a null distance sort first.
 */
internal class CityDistanceComparator : Comparator<City> {
    override fun compare(a: City, b: City): Int = compareValues(a.distance, b.distance)
}
