/*
 * Orders clubs by ascending distance; compareValues puts a null club or null distance before any
 * non-null one.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

import il.co.dorrivan.dorrivan.models.Club

import java.util.Comparator

import kotlin.comparisons.compareValues

class ClubDistanceComparator: Comparator<Club> {
    override fun compare(a: Club?, b: Club?) = compareValues(a?.distance, b?.distance)
}
