/*
 * Callback that animates the map camera to the fragment's default zoom level over 600 ms, keeping
 * the current center, with no completion callback.
 */
package il.co.dorrivan.dorrivan.fragments.mapFragment

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap

private class ZoomToDefaultLevelAction(
    private val mMap: GoogleMap,
    private val mapFragment: MapFragment
) :
    () -> Unit {
    override fun invoke() {
        mMap.animateCamera(
            CameraUpdateFactory.zoomTo(mapFragment.defaultZoomLevel),
            600,
            null
        )
    }
}
