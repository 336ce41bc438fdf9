/*
 * Saves, in the default shared preferences, whether location updates are being requested.
 */
package il.co.dorrivan.dorrivan.utils

import android.content.Context
import android.preference.PreferenceManager
import il.co.dorrivan.dorrivan.App

object LocationUtils {
    const val KEY_REQUESTING_LOCATION_UPDATES = "requesting_locaction_updates"

    fun setRequestingLocationUpdates(context: Context?, requestingLocationUpdates: Boolean) {
        // A null context falls back to the application instance, and apply writes asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context ?: App.instance)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply()
    }
}
