/*
 * Handles a tap on a club entry from the map. The club's flags pick one of three outcomes: open
 * ClassesFragment with the club in a bundle, ask the map view model for the studio's dates, or
 * fill the shared view model with the club's entry details and raise the enter-club dialog flag.
 * The if-chain depends on order, because the first matching branch wins. Every flag is compared
 * with == true, so a null flag counts as false.
 */
package il.co.dorrivan.dorrivan.fragments.mapFragment

import androidx.core.os.bundleOf
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.classesFragment.ClassesFragment
import il.co.dorrivan.dorrivan.models.Club

internal class EnteredClubClickAction(
    private val club: Club,
    private val mapFragment: MapFragment
) :
    () -> Unit {
    override fun invoke() {
        // For example, a club with isStudio and isRBox both true stops here and never reaches the
        // plain isStudio branch further down.
        if (club.isStudio == true && (club.isRBox == true || club.isStudioFizikal == true)) {
            // start classesFragment
            ACTIVITY?.open(ClassesFragment(), bundleOf("club" to this@EnteredClubClickAction.club), null)
        } else if (club.isClassSchedule == true && (club.isRBox == true || club.isStudioFizikal == true)) {
            // start classesFragment
            ACTIVITY?.open(ClassesFragment(), bundleOf("club" to this@EnteredClubClickAction.club), null)
        } else if (club.isVenueClub == true && (club.isRBox == true || club.isStudioFizikal == true)) {
            mapFragment.mainActivity?.let {
                // When the club is not in distance, the tap has no effect.
                if (it.isClubInDistance(this@EnteredClubClickAction.club)) {
                    with((mapFragment.activity as MainActivity).sharedViewModel) {
                        // If an entry was already chosen ("1"), the club's own price is used;
                        // otherwise the previous thePrice is kept. Both are reformatted to a whole
                        // number, so 49.6 becomes "50".
                        thePrice = if (chosenClubEntry == "1") {
                            String.format("%.0f", this@EnteredClubClickAction.club.price?.toFloat())
                        } else {
                            String.format("%.0f", thePrice?.toFloat())
                        }
                        isLastEntryClicked = false
                        binType = this@EnteredClubClickAction.club.binType
                        clubId = this@EnteredClubClickAction.club.recordId
                        clubName = this@EnteredClubClickAction.club.name
                        // Marks an entry as chosen, so the next tap takes its price from the club.
                        chosenClubEntry = "1"
                        terminal = this@EnteredClubClickAction.club.terminalId
                        // The dialog flag is raised only after all the entry fields above are
                        // filled.
                        setIsEnterClubDialogOpened(true)
                    }
                }
            }
        } else if (club.isStudio == true) {
            // Reached for a studio whose isRBox and isStudioFizikal are not true; a null recordId
            // returns without doing anything.
            mapFragment.mapFragmentViewModel.getDates(club.recordId ?: return)
        } else if (club.isRBox == true && club.isStudioFizikal == true) {
            // start classesFragment
            ACTIVITY?.open(ClassesFragment(), bundleOf("club" to this@EnteredClubClickAction.club), null)
        } else if (club.isStudioFizikal == true) {
            // Reached only when isStudioFizikal is the sole matching flag, because every
            // combination with isStudio, isClassSchedule, isVenueClub or isRBox is taken above.
            // The steps repeat the venue branch.
            mapFragment.mainActivity?.let {
                if (it.isClubInDistance(this@EnteredClubClickAction.club)) {
                    with((mapFragment.activity as MainActivity).sharedViewModel) {
                        thePrice = if (chosenClubEntry == "1") {
                            String.format("%.0f", this@EnteredClubClickAction.club.price?.toFloat())
                        } else {
                            String.format("%.0f", thePrice?.toFloat())
                        }
                        isLastEntryClicked = false
                        binType = this@EnteredClubClickAction.club.binType
                        clubId = this@EnteredClubClickAction.club.recordId
                        clubName = this@EnteredClubClickAction.club.name
                        chosenClubEntry = "1"
                        terminal = this@EnteredClubClickAction.club.terminalId
                        setIsEnterClubDialogOpened(true)
                    }
                }
            }
        } else if (club.isRBox == true) {
            // start classesFragment
            ACTIVITY?.open(ClassesFragment(), bundleOf("club" to this@EnteredClubClickAction.club), null)
        } else {
            // Fallback, for example a venue or class-schedule club whose isRBox and
            // isStudioFizikal are not true; it runs the same entry steps as above.
            mapFragment.mainActivity?.let {
                if (it.isClubInDistance(this@EnteredClubClickAction.club)) {
                    with((mapFragment.activity as MainActivity).sharedViewModel) {
                        thePrice = if (chosenClubEntry == "1") {
                            String.format("%.0f", this@EnteredClubClickAction.club.price?.toFloat())
                        } else {
                            String.format("%.0f", thePrice?.toFloat())
                        }
                        isLastEntryClicked = false
                        binType = this@EnteredClubClickAction.club.binType
                        clubId = this@EnteredClubClickAction.club.recordId
                        clubName = this@EnteredClubClickAction.club.name
                        chosenClubEntry = "1"
                        terminal = this@EnteredClubClickAction.club.terminalId
                        setIsEnterClubDialogOpened(true)
                    }
                }
            }
        }
    }
}
