/*
 * Runs Android runtime permission requests one at a time through this activity, keeping pending
 * requests in a queue shared through the companion object. Callers use startPermissionsForResult;
 * permissions already granted are reported at once, and the rest are queued. The activity is
 * launched only when the new entry is the sole one in the queue. onCreate asks the system for the
 * head request. onRequestPermissionsResult removes that head, reports each permission and the
 * overall outcome, then asks for the next head or finishes.
 */
package il.co.dorrivan.dorrivan.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.PriorityQueue
import java.util.Queue

class PermissionActivity : AppCompatActivity() {
    companion object {

        const val TAG = "PermissionActivity"

        data class PermissionObject(
            val requestCode: Int,
            val permissionsWithCallback: List<Pair<String, ((PermissionResult) -> Unit)?>>,
            val fullCallback: ((Boolean) -> Unit)?
        ) : Comparable<PermissionObject> {

            /**
             * Ordering by code makes the PriorityQueue head the lowest code, which is the earliest
             * queued request because codes only grow.
             */
            override fun compareTo(other: PermissionObject): Int {
                return this.requestCode.compareTo(other.requestCode)
            }
        }


        /**
         * The head is the request being shown now. The highest queued code sets the next one.
         */
        var queue: Queue<PermissionObject> = PriorityQueue()

        fun hasPermission(context: Context, permissions: List<String>): Boolean {
            // Counts granted entries and compares with the list size, so an empty list counts as
            // fully granted.
            return permissions.size == permissions.count {
                ContextCompat.checkSelfPermission(
                    context,
                    it
                ) == PackageManager.PERMISSION_GRANTED
            }
        }

        fun startPermissionsForResult(
            context: Context,
            permissions: Array<String>,
            fullCallback: ((Boolean) -> Unit)? = null
        ) {
            // Wraps each permission with a null per-permission callback, so only fullCallback
            // reports the outcome.
            startPermissionsForResult(
                context,
                permissions.map { Pair(it, null) },
                fullCallback
            )
        }


        private fun startPermissionsForResult(
            context: Context,
            permissionsWithCallback: List<Pair<String, ((PermissionResult) -> Unit)?>>,
            fullCallback: ((Boolean) -> Unit)? = null
        ) {
            // When everything is already granted, the callbacks have fired inside
            // activateOnGranted and nothing is queued or shown.
            if (activateOnGranted(context, permissionsWithCallback, fullCallback))
                return

            // Below API 23 there is no runtime dialog, so each callback receives GRANTED directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only missing permissions are queued. If A is granted and B is not, A's callback
                // already got GRANTED and the request holds only B, so fullCallback is true
                // exactly when B is granted.
                val permissionsNotGranted = permissionsWithCallback.filter {
                    ContextCompat.checkSelfPermission(
                        context,
                        it.first
                    ) != PackageManager.PERMISSION_GRANTED
                }

                // One above the highest queued code (100 when empty), so a new request never
                // goes ahead of the one being shown: with 101 and 102 queued the new one gets 103.
                val requestCode = (queue.maxOfOrNull { it.requestCode } ?: 99) + 1

                queue.add(
                    PermissionObject(
                        requestCode,
                        permissionsNotGranted, fullCallback
                    )
                )

                // A larger queue means an activity is already showing a request; it reaches this
                // entry through activateNextPerm once the earlier results arrive.
                if (queue.size == 1)
                    activateNextIntent(context)
            } else {
                permissionsWithCallback.forEach { it.second?.invoke(PermissionResult.GRANTED) }
            }
        }

        private fun activateNextIntent(context: Context) {
            if (queue.isNotEmpty()) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
                val intent = Intent(context, PermissionActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                context.startActivity(intent)
            }
        }

        private fun activateOnGranted(
            context: Context,
            permissionsWithCallback: List<Pair<String, ((PermissionResult) -> Unit)?>>,
            fullCallback: ((Boolean) -> Unit)?
        ): Boolean {
            // Fires GRANTED for each granted permission even when the method returns false, which
            // is why the caller then filters those out.
            var successfulPermissions = 0
            permissionsWithCallback.forEach {
                val permission = it.first
                val callback = it.second

                if (ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    successfulPermissions++
                    callback?.invoke(PermissionResult.GRANTED)
                }
            }

            if (permissionsWithCallback.size == successfulPermissions) {
                fullCallback?.invoke(true)
                return true
            }
            return false
        }
    }

    enum class PermissionResult {
        GRANTED, DENIED, ERROR,
    }

    private fun activateNextPerm() {
        // peek leaves the entry in the queue so the result handler can remove it.
        val permissionObject: PermissionObject? = queue.peek()

        if (permissionObject != null) {
            ActivityCompat.requestPermissions(
                this,
                permissionObject.permissionsWithCallback.map { it.first }.toTypedArray(),
                permissionObject.requestCode
            )
        } else {
            // With nothing pending the activity has no further work.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activateNextPerm()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Takes off the head, which is the request most recently sent to the system.
        val permissionObject = queue.remove()
        if (permissionObject != null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)

            val (objectRequestCode, permissionsWithCallback) = permissionObject

            // permissionsID walks grantResults in step with permissions, since both arrays share
            // the same order.
            var permissionsID = 0
            var permissionSuccess = 0
            for (permission in permissions) {
                // Each returned permission must belong to the pending request
                val callback = permissionsWithCallback.first { it.first == permission }.second

                // On a code mismatch every permission in the result is reported as ERROR and
                // counts as unsuccessful.
                if (objectRequestCode == requestCode)
                    when (grantResults[permissionsID]) {
                        PackageManager.PERMISSION_GRANTED -> {
                            permissionSuccess++
                            callback?.invoke(PermissionResult.GRANTED)
                        }
                        PackageManager.PERMISSION_DENIED -> {
                            callback?.invoke(PermissionResult.DENIED)
                        }
                        else -> callback?.invoke(PermissionResult.ERROR)

                    }
                else callback?.invoke(PermissionResult.ERROR)
                permissionsID++
            }

            // True only if every queued permission came back granted, for example 2 of 2; 1 of 2
            // gives false.
            permissionObject.fullCallback?.invoke(permissionSuccess == permissionObject.permissionsWithCallback.size)


            // Passing zero for both animations suppresses the transition.
            overridePendingTransition(0, 0)

            // Reuses this activity instance for the next queued request instead of launching
            // another.
            activateNextPerm()
        } else {
            finish()
        }
    }
}
