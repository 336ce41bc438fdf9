/*
 * Runs the action for a tapped club and picks one outcome from the club's boolean flags. It either
 * opens ClassesFragment with the club in a bundle, or asks mainScreenViewModel for a studio's
 * dates. Otherwise, when MainActivity reports the club within distance, it fills the shared view
 * model with price, bin type, id, name, entry and terminal, then raises the enter-club dialog
 * flag. Which outcome runs depends on the order of the when branches, since several flags can be
 * true at once.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import androidx.core.os.bundleOf

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.classesFragment.ClassesFragment
import il.co.dorrivan.dorrivan.models.Club

/**
 * Used as a no-argument function, and each invoke reads the fragment's chosenClubEntry and
 * thePrice at call time.
 */
internal class ChosenClubBtnAction(
    private val chosenClub: Club,
    private val mainScreenFragment: MainScreenFragment
) : () -> Unit {
    override fun invoke() {
        // Branches are tried top to bottom and only the first match runs; flags are compared with
        // == true, so null counts as false. For example, a club with both isStudio and isRBox true
        // opens ClassesFragment here and never reaches the isStudio branch.
        when {
            (chosenClub.isStudio == true || chosenClub.isClassSchedule == true) && (chosenClub.isRBox == true || chosenClub.isStudioFizikal == true) -> {
                val bundle = bundleOf("club" to chosenClub)
                ACTIVITY?.open(ClassesFragment(), bundle, null)
            }
            chosenClub.isVenueClub == true && (chosenClub.isRBox == true || chosenClub.isStudioFizikal == true) -> {
                // Nothing happens when the club is out of distance or mainActivity is null.
                if (mainScreenFragment.mainActivity?.isClubInDistance(chosenClub) == true) {
                    (mainScreenFragment.activity as MainActivity).sharedViewModel.apply {
                        // Entry "1" uses the club's own price and any other entry uses the
                        // fragment's thePrice; both are rounded to whole units, so 49.6 becomes
                        // "50", and a null price formats as "null".
                        thePrice =
                            if (mainScreenFragment.chosenClubEntry == "1") String.format(
                                "%.0f",
                                chosenClub.price?.toFloat()
                            )
                            else String.format(
                                "%.0f",
                                mainScreenFragment.thePrice?.toFloat()
                            )
                        isLastEntryClicked = false
                        binType = chosenClub.binType
                        clubId = chosenClub.recordId
                        clubName = chosenClub.name
                        chosenClubEntry = mainScreenFragment.chosenClubEntry
                        terminal = chosenClub.terminalId
                        // Raised after every field above is assigned, so the values are in place
                        // when the flag changes.
                        setIsEnterClubDialogOpened(true)
                    }
                }
            }
            // Reached only by a studio with neither isRBox nor isStudioFizikal; a null recordId
            // skips the dates request.
            chosenClub.isStudio == true -> {
                chosenClub.recordId?.let { mainScreenFragment.mainScreenViewModel.getDates(it) }
            }
            // Reached only when the club is neither studio, class schedule nor venue club, yet has
            // both isRBox and isStudioFizikal.
            chosenClub.isRBox == true && chosenClub.isStudioFizikal == true -> {
                val bundle = bundleOf("club" to chosenClub)
                ACTIVITY?.open(ClassesFragment(), bundle, null)
            }
            // Same in-distance dialog path as the venue-club branch, here for a Fizikal studio
            // without isRBox.
            chosenClub.isStudioFizikal == true -> {
                if (mainScreenFragment.mainActivity?.isClubInDistance(chosenClub) == true) {
                    (mainScreenFragment.activity as MainActivity).sharedViewModel.apply {
                        thePrice =
                            if (mainScreenFragment.chosenClubEntry == "1") String.format(
                                "%.0f",
                                chosenClub.price?.toFloat()
                            )
                            else String.format(
                                "%.0f",
                                mainScreenFragment.thePrice?.toFloat()
                            )
                        isLastEntryClicked = false
                        binType = chosenClub.binType
                        clubId = chosenClub.recordId
                        clubName = chosenClub.name
                        chosenClubEntry = mainScreenFragment.chosenClubEntry
                        terminal = chosenClub.terminalId
                        setIsEnterClubDialogOpened(true)
                    }
                }
            }
            // An R box with none of the earlier flags opens the classes screen.
            chosenClub.isRBox == true -> {
                val bundle = bundleOf("club" to chosenClub)
                ACTIVITY?.open(ClassesFragment(), bundle, null)
            }
            else -> {
                // Clubs with none of isStudio, isRBox or isStudioFizikal set land here and take
                // the same dialog path.
                if (mainScreenFragment.mainActivity?.isClubInDistance(chosenClub) == true) {
                    (mainScreenFragment.activity as MainActivity).sharedViewModel.apply {
                        thePrice =
                            if (mainScreenFragment.chosenClubEntry == "1") String.format(
                                "%.0f",
                                chosenClub.price?.toFloat()
                            )
                            else String.format(
                                "%.0f",
                                mainScreenFragment.thePrice?.toFloat()
                            )
                        isLastEntryClicked = false
                        binType = chosenClub.binType
                        clubId = chosenClub.recordId
                        clubName = chosenClub.name
                        chosenClubEntry = mainScreenFragment.chosenClubEntry
                        terminal = chosenClub.terminalId
                        setIsEnterClubDialogOpened(true)
                    }
                }
            }
        }
    }

}
