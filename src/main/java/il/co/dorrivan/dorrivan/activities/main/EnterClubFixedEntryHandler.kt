/*
 * Acts as a five-string function value: each call forwards the dialog's terminal id, bin type,
 * club id and name to viewModel.enterClub and passes its success result to an
 * EnterClubFromDialogResultHandler built for the same club id.
 */
package il.co.dorrivan.dorrivan.activities.main

/**
 * Enters the club chosen in the enter-club dialog, always with entry "1".
 */
internal class EnterClubFixedEntryHandler(private val viewModel: MainActivityViewModel) :
    (String, String, String, String, String) -> Unit {
    override fun invoke(
        chosenTerminalId: String,
        chosenBinType: String,
        chosenClubId: String,
        chosenClubEntry: String,
        chosenClubName: String
    ) {
        // The chosenClubEntry argument is never read, so whatever entry the dialog picked is
        // replaced here.
        viewModel.enterClub(
            terminalId = chosenTerminalId,
            binType = chosenBinType,
            chosenClubId = chosenClubId,
            chosenClubEntry = "1",
            chosenClubName = chosenClubName,
            onSuccess = EnterClubFromDialogResultHandler(chosenClubId = chosenClubId, viewModel = viewModel),
        )
    }
}
