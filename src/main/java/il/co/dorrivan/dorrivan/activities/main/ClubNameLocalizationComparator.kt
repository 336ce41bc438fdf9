/*
 * Compares clubs by name with plain compareValues, the same ordering ClubNameComparator produces.
 */
package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.models.Club

internal class ClubNameLocalizationComparator : Comparator<Club> {
  override fun compare(o: Club, o1: Club): Int {
    return compareValues(o.name, o1.name)
  }
}
