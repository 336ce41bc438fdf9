/*
 * Orders clubs by name through compareValues, following the names' natural ordering.
 */
package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.models.Club

internal class ClubNameComparator : Comparator<Club> {
  override fun compare(o: Club, o1: Club): Int {
    return compareValues(o.name, o1.name)
  }
}
