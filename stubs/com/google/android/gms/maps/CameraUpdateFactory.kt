// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (play-services-maps needs Google Play services,
// which Robolectric lacks): the two factories the app calls.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)

    @JvmStatic
    fun zoomTo(zoom: Float) = CameraUpdate(null, zoom)
}
