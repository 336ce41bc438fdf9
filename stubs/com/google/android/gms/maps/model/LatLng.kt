// Stand-in for com.google.android.gms.maps.model.LatLng (play-services-maps is not used: it needs Google Play
// services, which Robolectric lacks): a point in degrees, equal to any point with the same coordinates.
package com.google.android.gms.maps.model

/**
 * Degrees are kept as given; the real LatLng clamps and wraps them.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
