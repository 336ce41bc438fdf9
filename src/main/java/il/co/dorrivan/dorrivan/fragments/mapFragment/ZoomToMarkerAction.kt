/*
 * Callback that animates the map camera to center on the marker at the fragment's maximum zoom-in
 * level. The marker's position is read when the callback runs, so a moved marker is still
 * followed.
 */
package il.co.dorrivan.dorrivan.fragments.mapFragment

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

private class ZoomToMarkerAction(
    private val mMap: GoogleMap,
    private val marker: Marker,
    private val mapFragment: MapFragment
) :
    () -> Unit {
    override fun invoke() {
        mMap.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                marker.position,
                mapFragment.maxZoomInLevel
            )
        )
    }
}
