/*
 * A no-argument callback that posts the captured club id, club name, terminal id and bin type, in
 * that order, to model.extraInfoClicked.
 */
package il.co.dorrivan.dorrivan.activities.main

internal class ExtraInfoPostAction(
  private val model: MainActivityViewModel,
  private val chosenClubId: String,
  private val chosenClubName: String,
  private val chosenTerminalId: String,
  private val chosenBinType: String
) : () -> Unit {
  override fun invoke() {
    model.extraInfoClicked.postValue(
      arrayOf(chosenClubId, chosenClubName, chosenTerminalId, chosenBinType)
    )
  }
}
