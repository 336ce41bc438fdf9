// Stand-in for com.google.android.gms.location.LocationServices (play-services-location's fused provider runs
// inside Google Play services, which Robolectric's device lacks): the one factory the app calls.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
