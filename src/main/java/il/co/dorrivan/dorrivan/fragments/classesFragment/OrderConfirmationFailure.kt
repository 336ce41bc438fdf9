/*
 * Handles a failed order confirmation call by hiding the activity's progress bar and showing a
 * short toast with the same fixed text that CancelOrderFailure uses.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.widget.Toast
import il.co.dorrivan.dorrivan.activities.main.MainActivity

internal class OrderConfirmationFailure(
    private val mainActivity: MainActivity
) : () -> Unit {
    override fun invoke() {
        mainActivity.dismissProgressBar()
        Toast.makeText(
            mainActivity,
            "\u05d4\u05ea\u05e8\u05d7\u05e9\u05d4 \u05e9\u05d2\u05d9\u05d0\u05d4, \u05d0\u05e0\u05d0 \u05e0\u05e1\u05d4 \u05e9\u05e0\u05d9\u05ea",
            Toast.LENGTH_SHORT
        ).show()
    }
}
