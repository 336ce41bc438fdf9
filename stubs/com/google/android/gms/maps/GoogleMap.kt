// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps needs Google Play services, which
// Robolectric lacks). Keeps what the app gives it: markers, camera target and zoom (held between the zoom
// preferences), and the marker click listener. Draws nothing.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    interface CancelableCallback {
        fun onFinish()
        fun onCancel()
    }

    private val markerList = ArrayList<Marker>()
    private var markerClickListener: OnMarkerClickListener? = null
    private var minZoom = 2f
    private var maxZoom = 21f

    /** Markers now on the map (stand-in only: the real map shows them). */
    val markers: List<Marker> get() = markerList.toList()

    /** Camera target and zoom (stand-in only: the real map reads them from getCameraPosition()). */
    var cameraTarget = LatLng(0.0, 0.0)
        private set
    var cameraZoom = minZoom
        private set

    fun setMinZoomPreference(minZoomPreference: Float) {
        minZoom = minZoomPreference
        cameraZoom = cameraZoom.coerceIn(minZoom, maxOf(minZoom, maxZoom))
    }

    fun setMaxZoomPreference(maxZoomPreference: Float) {
        maxZoom = maxZoomPreference
        cameraZoom = cameraZoom.coerceIn(minOf(minZoom, maxZoom), maxZoom)
    }

    /** Moves the camera at once; there is nothing to animate. */
    fun animateCamera(update: CameraUpdate) {
        update.target?.let { cameraTarget = it }
        update.zoom?.let { cameraZoom = it.coerceIn(minOf(minZoom, maxZoom), maxZoom) }
    }

    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) {
        animateCamera(update)
        // durationMs is ignored and onFinish runs before this returns; the real map calls it when
        // the animation ends, or onCancel if it is stopped.
        callback?.onFinish()
    }

    fun addMarker(options: MarkerOptions): Marker =
        Marker(this, options.position, options.title, options.icon).also { markerList.add(it) }

    fun clear() = markerList.clear()

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    /**
     * Stand-in only: what a tap on a pin does on the real map. The listener gets the marker first; unless
     * it returns true, the camera centres on the marker.
     */
    fun performMarkerClick(marker: Marker): Boolean {
        val consumed = markerClickListener?.onMarkerClick(marker) ?: false
        // The real map also opens the marker's info window here; this stub only moves the camera.
        if (!consumed) cameraTarget = marker.position
        return consumed
    }

    internal fun remove(marker: Marker) {
        markerList.remove(marker)
    }
}
