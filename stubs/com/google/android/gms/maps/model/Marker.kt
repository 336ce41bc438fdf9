// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps needs Google Play services, which
// Robolectric lacks): a pin on the GoogleMap stand-in, with the members the app calls.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

/**
 * Position, title and icon are fixed; a real Marker can change them.
 */
class Marker internal constructor(
    private val map: GoogleMap,
    val position: LatLng,
    val title: String?,
    val icon: BitmapDescriptor?
) {
    var tag: Any? = null

    /** The info window is never drawn here, so there is nothing to hide. */
    fun hideInfoWindow() {}

    fun remove() = map.remove(this)
}
