/*
 * Rebuilds the main activity's selectedClubToShow list from allClubs, narrowed by wayType. Then,
 * on the UI thread, it hides the filter icon and hands the list, sorted by distance, to the map
 * adapter. When allClubs has no value, the list is not cleared but is still re-sorted and pushed.
 */
package il.co.dorrivan.dorrivan.fragments.mapFragment

import android.view.View
import android.widget.ImageView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.WayType
import il.co.dorrivan.dorrivan.utils.runOnUiThread
import unnamed.gone

private suspend fun MapFragment.loadSelectedClubs(view: View) {
    mainActivity?.mainActivityViewModel?.allClubs?.value?.let { clubs ->
        mainActivity?.selectedClubToShow?.clear()
        when {
            wayType != null -> {
                mainActivity?.selectedClubToShow?.addAll(
                    when (wayType) {
                        // BASIC keeps only clubs whose flags are explicitly false, so a club with
                        // a null isStudio or isRBox is left out.
                        WayType.BASIC -> clubs.filter { it.isStudio == false && it.isRBox == false }
                        else -> clubs
                    }
                )
            }
            else -> {
                mainActivity?.selectedClubToShow?.addAll(clubs)
            }
        }
    }
    runOnUiThread {
        view.findViewById<ImageView>(R.id.filter_icon)?.gone()
        mapAdapter?.let { adapter ->
            mainActivity?.selectedClubToShow?.sortedBy { it.distance }?.let { adapter.setClubsList(it) }
        }
    }
}
