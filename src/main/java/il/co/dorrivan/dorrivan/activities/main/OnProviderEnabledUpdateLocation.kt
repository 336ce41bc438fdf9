/*
 * Copies the view model's latLong into the shared last-known location, recomputes club and city
 * distances, then calls onProviderEnabled.
 */
package il.co.dorrivan.dorrivan.activities.main

class OnProviderEnabledUpdateLocation(private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
    activity.run {
      sharedViewModel.lastKnownLocation.value = mainActivityViewModel?.latLong?.value
      mainActivityViewModel?.apply {
        addDistanceToClubData()
        addDistanceToCityData()
      }
      onProviderEnabled()
    }
  }
}
