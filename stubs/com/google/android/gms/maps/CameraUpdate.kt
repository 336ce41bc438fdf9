// Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps needs Google Play services, which
// Robolectric lacks): a camera move to a target and/or zoom, made by CameraUpdateFactory.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(internal val target: LatLng?, internal val zoom: Float?)
