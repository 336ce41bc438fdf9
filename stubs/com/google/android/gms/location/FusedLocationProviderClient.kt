// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (its fix comes from Google Play
// services, which Robolectric's device lacks): lastLocation answers with the newest fix the phone's own
// LocationManager holds, null when it holds none, and fails without the location permission.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient(private val context: Context) {
    val lastLocation: Task<Location?>
        @SuppressLint("MissingPermission")
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return try {
                // Already complete, unlike the real client's task, which completes later with a
                // fix from the fused provider.
                Tasks.forResult(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
            } catch (e: SecurityException) {
                Tasks.forException(e)
            }
        }
}
