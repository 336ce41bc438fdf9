/*
 * A no-argument callback for a failed client update call. It logs an error and shows a one-button
 * error dialog on the fragment's activity.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.util.Log

import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog

class UpdateCompanyClientFailedAction(private val fragment: MainScreenFragment):()->Unit{
    override fun invoke() {
        Log.e("MainScreenFrag","getFullClubData API Call Failed in MainScreenFrag on callUpdateCompanyClientApi function")
        // The message is a literal escaped string rather than a resource.
        OneButtonDialog(
            fragment.activity, OneButtonDialog.ERROR_OCCURED,
            message = "\u05e9\u05d2\u05d9\u05d0\u05ea \u05e9\u05e8\u05ea\n\u05d9\u05e9 \u05dc\u05e0\u05e1\u05d5\u05ea \u05de\u05d0\u05d5\u05d7\u05e8 \u05d9\u05d5\u05ea\u05e8\n\u05d0\u05d5 \u05dc\u05e4\u05e0\u05d5\u05ea \u05dc\u05ea\u05de\u05d9\u05db\u05d4 \u05e9\u05dc \u05e4\u05e8\u05d9\u05e4\u05d9\u05d8").show()
    }
}
