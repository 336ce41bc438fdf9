/*
 * Orders cities by their name through compareValues, so sorting follows the names' natural
 * ordering.
 */
package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.models.City

/**
 * CityNameComparator - Sorts cities by name
 */
internal class CityNameComparator : Comparator<City> {
  override fun compare(o: City, o1: City): Int {
    return compareValues(o.name, o1.name)
  }
}
