// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (play-services-maps draws and answers only through
// Google Play services, which Robolectric lacks, so the AAR is not used).
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    /**
     * Nullable here; the real callback's map is non-null.
     */
    fun onMapReady(googleMap: GoogleMap?)
}
