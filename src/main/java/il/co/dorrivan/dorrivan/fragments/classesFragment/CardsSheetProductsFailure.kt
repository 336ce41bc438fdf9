/*
 * Handles a failed product list call, the counterpart of the error branch in
 * CardsSheetProductsCallback. It hides the progress bar, logs the failure and shows the same fixed
 * error dialog text.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.util.Log
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog

internal class CardsSheetProductsFailure(
    private val mainActivity: MainActivity
) : () -> Unit {
    override fun invoke() {
        // Hidden first so the error dialog does not appear while the progress bar is still
        // showing.
        mainActivity.dismissProgressBar()
        Log.e(
            "ERROR",
            "getAllProductsList API Call Failed in showCardsBottomSheetDialog in ClassesAdapter"
        )
        OneButtonDialog(
            mainActivity,
            OneButtonDialog.ERROR_OCCURED,
            message = "\u05e9\u05d2\u05d9\u05d0\u05ea \u05e9\u05e8\u05ea\n\u05d9\u05e9 \u05dc\u05e0\u05e1\u05d5\u05ea \u05de\u05d0\u05d5\u05d7\u05e8 \u05d9\u05d5\u05ea\u05e8\n\u05d0\u05d5 \u05dc\u05e4\u05e0\u05d5\u05ea \u05dc\u05ea\u05de\u05d9\u05db\u05d4 \u05e9\u05dc \u05e4\u05e8\u05d9\u05e4\u05d9\u05d8"
        ).show()
    }
}
