// Stand-in for com.google.android.gms.maps.model.MarkerOptions (play-services-maps needs Google Play services,
// which Robolectric lacks): the builder calls the app makes.
package com.google.android.gms.maps.model

class MarkerOptions {
    /**
     * Starts at 0,0, where the real builder starts with no position.
     */
    var position: LatLng = LatLng(0.0, 0.0)
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}
