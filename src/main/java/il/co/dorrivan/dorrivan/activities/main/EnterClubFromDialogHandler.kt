/*
 * Acts as a five-string function value that forwards every dialog choice unchanged to
 * viewModel.enterClub; it differs from the fixed-entry handler only in passing chosenClubEntry
 * through.
 */
package il.co.dorrivan.dorrivan.activities.main

/**
 * Enters the club chosen in the enter-club dialog with the chosen entry.
 */
internal class EnterClubFromDialogHandler(private val viewModel: MainActivityViewModel) :
    (String, String, String, String, String) -> Unit {
    override fun invoke(
        chosenTerminalId: String,
        chosenBinType: String,
        chosenClubId: String,
        chosenClubEntry: String,
        chosenClubName: String
    ) {
        // The success handler is built with the same chosenClubId passed to enterClub, so the
        // entry request and its result handling use one club id.
        viewModel.enterClub(
            terminalId = chosenTerminalId,
            binType = chosenBinType,
            chosenClubId = chosenClubId,
            chosenClubEntry = chosenClubEntry,
            chosenClubName = chosenClubName,
            onSuccess = EnterClubFromDialogResultHandler(chosenClubId = chosenClubId, viewModel = viewModel),
        )
    }
}
