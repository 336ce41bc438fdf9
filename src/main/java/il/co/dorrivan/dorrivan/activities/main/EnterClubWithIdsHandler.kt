package il.co.dorrivan.dorrivan.activities.main

/**
 * Enters a club with the terminal id, bin type and club id captured from the outer call,
 * always with entry "1"; only the chosen club name and id are taken from the dialog.
 */
internal class EnterClubWithIdsHandler(
    private val viewModel: MainActivityViewModel,
    private val terminalId: String,
    private val binType: String,
    private val outerClubId: String
) : (String, String, String, String, String) -> Unit {
    override fun invoke(
        chosenTerminalId: String,
        chosenBinType: String,
        chosenClubId: String,
        chosenClubEntry: String,
        chosenClubName: String
    ) {
        // Terminal id, bin type and club id come from the constructor; the dialog's terminal id,
        // bin type and entry are ignored. The result handler gets the dialog's club id instead.
        viewModel.enterClub(
            terminalId = terminalId,
            binType = binType,
            chosenClubId = outerClubId,
            chosenClubEntry = "1",
            chosenClubName = chosenClubName,
            onSuccess = EnterClubFromDialogResultHandler(chosenClubId = chosenClubId, viewModel = viewModel),
        )
    }
}
