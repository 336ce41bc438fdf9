package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.utils.UserSingleton

internal class EnterClubDialogResultHandler(
  private val chosenClubId: String,
  private val model: MainActivityViewModel
) : (String, String, String) -> Unit {
  override fun invoke(clubName: String, error: String, message: String) {
    // The product dialog opens only if error is "0", the user has more than one product,
    // chosenClubId resolves to a club, and the activity on screen is the MainActivity.
    if (error == "0") {
      if (UserSingleton.userLoginData?.moreThanOneProduct() == true) {
        val chosenClub = UserSingleton.clubsData?.getClubByRecordId(chosenClubId)
        val activity = ACTIVITY as? MainActivity
        if (chosenClub != null && activity != null) {
          UserSingleton.userLoginData?.showEntryThroughProductDialog(
            chosenClub,
            UserSingleton.productType,
            activity,
            null
          )
        }
      }
    }
    // This is posted on every outcome, errors included, in the order error, message, club name.
    val triple = arrayOf(error, message, clubName)
    model.clubEntrySuccessed.postValue(triple)
  }
}
