// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps needs Google Play
// services, which Robolectric lacks): the one factory the app calls.
package com.google.android.gms.maps.model

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}
