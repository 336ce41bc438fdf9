/*
 * Decides what tapping a club on the main screen does by testing the club's flags top to bottom in
 * one when expression. It opens ClassesFragment with the club, requests studio dates from
 * mainScreenViewModel, or fills the host MainActivity's SharedViewModel and raises its
 * entry-dialog flag once the club is within distance. Unlike the list screen's action, the price
 * and chosenClubEntry come from MainScreenFragment's own fields. The entry choice is copied rather
 * than reset, and ClassesFragment is built with its constructor.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import androidx.core.os.bundleOf

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.classesFragment.ClassesFragment
import il.co.dorrivan.dorrivan.models.Club

/**
 * Same branch order and outcomes as ChosenClubBtnAction. The first match wins and a null flag
 * counts as false.
 */
internal class EnterClickedClubAction(
    private val clickedClub: Club,
    private val mainScreenFragment: MainScreenFragment
) : () -> Unit {
    override fun invoke() {
        // Example: a club with isVenueClub and isStudioFizikal true takes the third branch. With
        // isVenueClub alone, it passes every branch and reaches else, which opens the same dialog.
        when {
            // Together with the next branch, this covers studios and class-schedule clubs that are
            // also RBox or StudioFizikal. Both must stay above the plain isStudio branch.
            clickedClub.isStudio == true && (clickedClub.isRBox == true || clickedClub.isStudioFizikal == true) -> {
                // bundleOf throws IllegalArgumentException if a Bundle can't hold the club's type;
                // every class-list branch uses the same "club" key.
                val bundle = bundleOf("club" to clickedClub)
                ACTIVITY?.open(ClassesFragment(), bundle, null)
            }
            clickedClub.isClassSchedule == true && (clickedClub.isRBox == true || clickedClub.isStudioFizikal == true) -> {
                val bundle = bundleOf("club" to clickedClub)
                ACTIVITY?.open(ClassesFragment(), bundle, null)
            }
            // Needs isRBox or isStudioFizikal as well; the distance test below is the only gate to
            // the dialog.
            clickedClub.isVenueClub == true && (clickedClub.isRBox == true || clickedClub.isStudioFizikal == true) -> {
                // Out of distance, or with no mainActivity, the click does nothing.
                if (mainScreenFragment.mainActivity?.isClubInDistance(clickedClub) == true) {
                    (mainScreenFragment.activity as MainActivity).sharedViewModel.apply {
                        // Entry "1" uses the club's price, otherwise the fragment's. "%.0f"
                        // rounds, so 49.5 becomes "50", and a null price formats as "null".
                        thePrice =
                            if (mainScreenFragment.chosenClubEntry == "1") String.format(
                                "%.0f",
                                clickedClub.price?.toFloat()
                            )
                            else String.format(
                                "%.0f",
                                mainScreenFragment.thePrice?.toFloat()
                            )
                        isLastEntryClicked = false
                        binType = clickedClub.binType
                        clubId = clickedClub.recordId
                        clubName = clickedClub.name
                        // Copied from the fragment, so the entry chosen there is kept for the
                        // dialog rather than reset to "1".
                        chosenClubEntry = mainScreenFragment.chosenClubEntry
                        terminal = clickedClub.terminalId
                        // Assigned last, after the club fields are filled in.
                        setIsEnterClubDialogOpened(true)
                    }
                }
            }
            // Only studios with neither isRBox nor isStudioFizikal get here, because the first
            // branch took the rest.
            clickedClub.isStudio == true -> {
                // Skipped when recordId is null.
                clickedClub.recordId?.let { mainScreenFragment.mainScreenViewModel.getDates(it) }
            }
            // Kept ahead of the isStudioFizikal branch so a club with both flags opens the class
            // list.
            clickedClub.isRBox == true && clickedClub.isStudioFizikal == true -> {
                val bundle = bundleOf("club" to clickedClub)
                ACTIVITY?.open(ClassesFragment(), bundle, null)
            }
            // isRBox is not true here; the branch above caught clubs with both flags.
            clickedClub.isStudioFizikal == true -> {
                if (mainScreenFragment.mainActivity?.isClubInDistance(clickedClub) == true) {
                    (mainScreenFragment.activity as MainActivity).sharedViewModel.apply {
                        // Same price rule as the venue branch: entry "1" formats the club's price,
                        // and any other entry formats the fragment's thePrice.
                        thePrice =
                            if (mainScreenFragment.chosenClubEntry == "1") String.format(
                                "%.0f",
                                clickedClub.price?.toFloat()
                            )
                            else String.format(
                                "%.0f",
                                mainScreenFragment.thePrice?.toFloat()
                            )
                        isLastEntryClicked = false
                        binType = clickedClub.binType
                        clubId = clickedClub.recordId
                        clubName = clickedClub.name
                        chosenClubEntry = mainScreenFragment.chosenClubEntry
                        terminal = clickedClub.terminalId
                        setIsEnterClubDialogOpened(true)
                    }
                }
            }
            // Opens the class list with no distance check.
            clickedClub.isRBox == true -> {
                val bundle = bundleOf("club" to clickedClub)
                ACTIVITY?.open(ClassesFragment(), bundle, null)
            }
            else -> {
                // Fallback for clubs matching no flag branch, with the same distance check and
                // dialog setup.
                if (mainScreenFragment.mainActivity?.isClubInDistance(clickedClub) == true) {
                    (mainScreenFragment.activity as MainActivity).sharedViewModel.apply {
                        // The fallback repeats the venue branch's steps in the same order, ending
                        // with the dialog flag.
                        thePrice =
                            if (mainScreenFragment.chosenClubEntry == "1") String.format(
                                "%.0f",
                                clickedClub.price?.toFloat()
                            )
                            else String.format(
                                "%.0f",
                                mainScreenFragment.thePrice?.toFloat()
                            )
                        isLastEntryClicked = false
                        binType = clickedClub.binType
                        clubId = clickedClub.recordId
                        clubName = clickedClub.name
                        chosenClubEntry = mainScreenFragment.chosenClubEntry
                        terminal = clickedClub.terminalId
                        setIsEnterClubDialogOpened(true)
                    }
                }
            }
        }
    }

}
