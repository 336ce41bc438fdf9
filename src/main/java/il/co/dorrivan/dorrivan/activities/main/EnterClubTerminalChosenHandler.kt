/*
 * Passes a chosen terminal, bin type, club id, entry value and club name to model.enterClub, with
 * EnterClubDialogResultHandler handling the outcome for that club id.
 */
package il.co.dorrivan.dorrivan.activities.main

internal class EnterClubTerminalChosenHandler(
  private val model: MainActivityViewModel
) : (String, String, String, String, String) -> Unit {
  override fun invoke(
    chosenTerminalId: String,
    chosenBinType: String,
    chosenClubId: String,
    chosenClubEntry: String,
    chosenClubName: String
  ) {
    model.enterClub(
      chosenTerminalId,
      chosenBinType,
      chosenClubId,
      chosenClubEntry,
      chosenClubName,
      onSuccess = EnterClubDialogResultHandler(chosenClubId, model)
    )
  }
}
