package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.models.LoginData
import il.co.dorrivan.dorrivan.utils.UserSingleton

internal class LastEntryChoiceHandler(
  private val isLastEntryClicked: Boolean,
  private val model: MainActivityViewModel,
  private val chosenClubId: String,
  private val chosenTerminalId: String,
  private val chosenBinType: String,
  private val chosenClubName: String,
  private val mUser: LoginData
) : (Boolean) -> Unit {
  override fun invoke(isChoose: Boolean) {
    if (!isLastEntryClicked) {
      // In the normal path isChoose is ignored, and the cards sheet is offered with entry "1".
      model.showCardsBottomSheetIfEligible(
        chosenClubId,
        chosenTerminalId,
        chosenBinType,
        "1",
        chosenClubName,
        LastEntryTerminalChosenHandler(model)
      )
    } else if (isLastEntryClicked) {
      // Re-enter the club of the user's last entry
      val lastUserEntryClubId = UserSingleton.clubsData
        ?.let { it.clubList + it.voucherClubList }
        ?.find { it.recordId == mUser.lastUserEntry?.clubId }

      // Re-entry goes ahead only if the last entry has a terminal and club id and that club is in
      // clubList or voucherClubList with a bin type. Otherwise nothing happens.
      mUser.lastUserEntry?.terminalId
        ?.let { terminalId ->
          lastUserEntryClubId?.binType?.let { binType ->
            mUser.lastUserEntry?.clubId?.let { clubId ->
              UserSingleton.isSubscriptionOrder = true
              // This enters the last-entry club, but the result handler looks up chosenClubId,
              // which can be a different club.
              model.enterClub(
                terminalId,
                binType,
                clubId,
                "1",
                chosenClubName,
                isChoose,
                RetryLastEntryResultHandler(chosenClubId, model)
              )
            }
          }
        }
    }
  }
}
