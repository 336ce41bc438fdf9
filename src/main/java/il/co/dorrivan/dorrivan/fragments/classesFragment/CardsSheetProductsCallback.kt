/*
 * First step of opening the cards sheet: handles the reply to the product list call. On success
 * ("0") it chains a full club data request, whose reply goes to CardsSheetFullClubDataCallback and
 * whose failure goes to CardsSheetFullClubDataFailure. Any other error number is logged and shown
 * in the fixed error dialog.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.util.Log
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileRBoxLessonData
import il.co.dorrivan.dorrivan.utils.Repository

internal class CardsSheetProductsCallback(
    private val mainActivity: MainActivity,
    private val club: Club,
    private val holder: ClassesAdapter.ClassesViewHolder,
    private val item: MobileRBoxLessonData,
    private val refreshList: () -> Unit
) : (String?, String?) -> Unit {
    override fun invoke(errorNumber: String?, message: String?) {
        // The bar is hidden on every reply, so it stays hidden during the club data request. The
        // next handler shows it again only before the confirmation dialog.
        mainActivity.dismissProgressBar()
        if (errorNumber == "0") {
            // The same club, holder, lesson and refresh callback are forwarded so the next step
            // opens the sheet for this lesson row.
            Repository.getFullClubData(true, CardsSheetFullClubDataCallback(club, mainActivity, holder, item, refreshList), CardsSheetFullClubDataFailure(mainActivity))
        } else {
            mainActivity.dismissProgressBar()
            Log.e(
                "ERROR",
                "getAllProductsList API Call Failed in showCardsBottomSheetDialog function:\n" +
                        "errorNumber = $errorNumber\n" +
                        "message = $message"
            )
            OneButtonDialog(
                mainActivity,
                OneButtonDialog.ERROR_OCCURED,
                message = "\u05e9\u05d2\u05d9\u05d0\u05ea \u05e9\u05e8\u05ea\n\u05d9\u05e9 \u05dc\u05e0\u05e1\u05d5\u05ea \u05de\u05d0\u05d5\u05d7\u05e8 \u05d9\u05d5\u05ea\u05e8\n\u05d0\u05d5 \u05dc\u05e4\u05e0\u05d5\u05ea \u05dc\u05ea\u05de\u05d9\u05db\u05d4 \u05e9\u05dc \u05e4\u05e8\u05d9\u05e4\u05d9\u05d8"
            ).show()
        }
    }

}
