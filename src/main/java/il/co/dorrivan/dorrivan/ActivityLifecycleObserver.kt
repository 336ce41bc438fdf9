/*
 * Keeps an ordered map of weak references to the app's activities, keyed by each activity's class
 * simple name, so other code can reach the latest one through getCurrentActivity. Each lifecycle
 * callback except save-state registers the activity, and destruction removes its entry. Destroying
 * a MainActivity also resets UserSingleton.getFullClubsTimestamp to 0.
 */
package il.co.dorrivan.dorrivan

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.utils.UserSingleton

import java.lang.ref.WeakReference

object ActivityLifecycleObserver : Application.ActivityLifecycleCallbacks {

    private const val TAG = "ActivityLifecycleObs"

    // weak references of all avaliable activities
    val activities = LinkedHashMap<String, WeakReference<Activity>>()

    // get current application activity
    fun getCurrentActivity() = activities.values.lastOrNull()?.get()

    private fun Activity.getTAG() = javaClass.simpleName

    private fun Activity.weakRef() {
        // Only the first instance of a class is stored, and a later instance with the same simple
        // name keeps the earlier entry. Because LinkedHashMap keeps insertion order,
        // getCurrentActivity returns the class added most recently, not the one resumed last.
        if (!activities.containsKey(this.getTAG()))
            activities[this.getTAG()] = WeakReference(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d(TAG, "onActivityCreated: $activity")
        activity.weakRef()
    }

    override fun onActivityStarted(activity: Activity) {
        Log.d(TAG, "onActivityStarted: $activity")
        activity.weakRef()
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d(TAG, "onActivityResumed: $activity")
        activity.weakRef()
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d(TAG, "onActivityPaused: $activity")
        activity.weakRef()
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d(TAG, "onActivityStopped: $activity")
        activity.weakRef()
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d(TAG, "onActivityDestroyed: $activity")
        if (activity is MainActivity){
            Log.e("FullData", "timestamp removed")
            UserSingleton.getFullClubsTimestamp = 0L
        }
        // Removal is by class name and does nothing for a missing key; clear() empties the removed
        // reference.
        activities.remove(activity.getTAG())?.clear()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Log.d(TAG, "onActivitySaveInstanceState: $activity")
    }
}
