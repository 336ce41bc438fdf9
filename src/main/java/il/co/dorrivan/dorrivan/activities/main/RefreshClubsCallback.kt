package il.co.dorrivan.dorrivan.activities.main

import android.util.Log
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.utils.UserSingleton

/**
 * Callback of the clubs refresh: posts all clubs without duplicate record ids, sorted by name,
 * or logs the failure and shows an error dialog.
 */
internal class RefreshClubsCallback(
    private val viewModel: MainActivityViewModel
) : (String?, String?) -> Unit {
    override fun invoke(errorNumber: String?, message: String?) {
        if (errorNumber == "0") {
            // Null clubsData or allClubs posts nothing. distinctBy keeps the first club per
            // recordId, so clubList entries win over voucher duplicates; sorting runs after.
            UserSingleton.clubsData?.let { clubsData ->
                viewModel.allClubs?.postValue(
                    (clubsData.clubList + clubsData.voucherClubList)
                        .distinctBy { club -> club.recordId }
                        .sortedWith(ClubNameComparator())
                )
            }
        } else {
            // Any errorNumber other than "0", including null, is treated as failure.
            Log.e(
                "ERROR",
                "getAllProductsList API Call Failed in onEnterClubClicked function:\n" +
                    "errorNumber = $errorNumber\n" +
                    "message = $message"
            )
            // The dialog shows over the activity on screen; with none there is nothing to show it on.
            ACTIVITY?.let { activity ->
                OneButtonDialog(
                    activity,
                    OneButtonDialog.ERROR_OCCURED,
                    message = "שגיאת שרת\n" +
                        "יש לנסות מאוחר יותר" +
                        "\n" +
                        "או לפנות לתמיכה של אקמה",
                ).show()
            }
        }
    }
}
