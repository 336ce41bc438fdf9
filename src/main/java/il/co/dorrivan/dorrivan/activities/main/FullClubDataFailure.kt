/*
 * Bound to one MainActivity, whose context the error dialog uses; the callback takes no arguments,
 * so every failure logs the same line.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.util.Log

import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog

class FullClubDataFailure(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() {
        // Failure callback for the full club data request. It hides the progress bar, logs, and
        // shows the same fixed message dialog as the product list failure.
        App.instance.dismissProgressBar()
        Log.e("ERROR", "getFullClubData API Call Failed in onEnterClubClicked")
        // The message is a fixed literal passed last; the two nulls leave the third and fourth
        // constructor arguments empty.
        OneButtonDialog(
                activity,
                OneButtonDialog.ERROR_OCCURED,
                null,
                null,
                "\u05e9\u05d2\u05d9\u05d0\u05ea \u05e9\u05e8\u05ea\n\u05d9\u05e9 \u05dc\u05e0\u05e1\u05d5\u05ea \u05de\u05d0\u05d5\u05d7\u05e8 \u05d9\u05d5\u05ea\u05e8\n\u05d0\u05d5 \u05dc\u05e4\u05e0\u05d5\u05ea \u05dc\u05ea\u05de\u05d9\u05db\u05d4 \u05e9\u05dc \u05e4\u05e8\u05d9\u05e4\u05d9\u05d8"
        ).show()
    }
}
