// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps needs Google Play
// services, which Robolectric lacks): names the drawable a marker would show.
package com.google.android.gms.maps.model

/**
 * The real BitmapDescriptor exposes no resource id.
 */
class BitmapDescriptor internal constructor(val resourceId: Int)
