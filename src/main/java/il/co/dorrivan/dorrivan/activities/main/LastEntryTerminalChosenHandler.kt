/*
 * Passes a chosen terminal, bin type, club id, entry value and club name to model.enterClub.
 * Unlike EnterClubTerminalChosenHandler, it sends the result to LastEntryResultHandler for that
 * club id.
 */
package il.co.dorrivan.dorrivan.activities.main

internal class LastEntryTerminalChosenHandler(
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
      onSuccess = LastEntryResultHandler(chosenClubId, model)
    )
  }
}
