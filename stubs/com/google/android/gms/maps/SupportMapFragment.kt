// Stand-in for com.google.android.gms.maps.SupportMapFragment (play-services-maps needs Google Play services,
// which Robolectric lacks): a plain AndroidX Fragment with an empty view that hands its GoogleMap stand-in to
// each getMapAsync callback, posted to the main thread as the real one answers later. Draws nothing.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * Unlike the real fragment, which gives a MapView, this fragment's view is an empty FrameLayout.
 */
open class SupportMapFragment : Fragment() {

    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
