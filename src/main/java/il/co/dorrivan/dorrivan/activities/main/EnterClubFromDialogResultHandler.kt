/*
 * Bound to one club id and one view model when built; the reply's three strings arrive only on
 * invoke, and login and club data are read from UserSingleton at that moment.
 */
package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.utils.UserSingleton

/**
 * Result handler of an enter-club call: on success, when the user has more than one product,
 * shows the entry-through-product dialog for the chosen club; the result is always posted.
 */
internal class EnterClubFromDialogResultHandler(
    private val chosenClubId: String,
    private val viewModel: MainActivityViewModel
) : (String, String, String) -> Unit {
    /**
     * The dialog check runs before posting, so observers of clubEntrySuccessed are notified only
     * after showEntryThroughProductDialog has been called.
     */
    override fun invoke(clubName: String, error: String, message: String) {
        // Only error "0" counts as success; null login data, null clubs data or an unknown club id
        // skips the dialog silently, as does no MainActivity on screen.
        val activity = ACTIVITY as? MainActivity
        // == true rejects both false and a null result.
        if (error == "0" && UserSingleton.userLoginData?.moreThanOneProduct() == true && activity != null) {
            UserSingleton.clubsData?.getClubByRecordId(chosenClubId)?.let { club ->
                UserSingleton.userLoginData?.showEntryThroughProductDialog(
                    club,
                    UserSingleton.productType,
                    activity,
                )
            }
        }
        // Posted on every outcome, ordered error, message, club name, unlike the parameter order.
        viewModel.clubEntrySuccessed.postValue(arrayOf(error, message, clubName))
    }
}
