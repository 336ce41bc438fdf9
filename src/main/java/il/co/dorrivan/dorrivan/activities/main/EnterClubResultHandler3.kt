package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.utils.UserSingleton

/**
 * Same as [EnterClubResultHandler] (kept as a separate handler).
 */
internal class EnterClubResultHandler3(
    private val chosenClubId: String,
    private val viewModel: MainActivityViewModel
) : (String, String, String) -> Unit {
    override fun invoke(clubName: String, error: String, message: String) {
        // Only error "0" shows the dialog; null login data, clubs data or an unmatched club id
        // skip it quietly, as does no MainActivity on screen.
        val activity = ACTIVITY as? MainActivity
        if (error == "0" && UserSingleton.userLoginData?.moreThanOneProduct() == true && activity != null) {
            UserSingleton.clubsData?.getClubByRecordId(chosenClubId)?.let { club ->
                UserSingleton.userLoginData?.showEntryThroughProductDialog(
                    club,
                    UserSingleton.productType,
                    activity,
                )
            }
        }
        // Posted whatever the outcome, in the order error, message, club name.
        viewModel.clubEntrySuccessed.postValue(arrayOf(error, message, clubName))
    }
}
