/*
 * Picks how to open a club from its flags and runs that choice. It either opens the classes screen
 * with the club bundled under "club", shows the enter-club dialog through the main activity's view
 * model, or asks the view model for a studio's dates. Branches are tested in order and the first
 * match wins. Each flag is compared with == true, so a null flag counts as false.
 */
package il.co.dorrivan.dorrivan.fragments.singleClubFragment

import androidx.core.os.bundleOf

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.classesFragment.ClassesFragment
import il.co.dorrivan.dorrivan.models.Club

internal class OpenClubAction(
        val club: Club,
        val owner: SingleClubFragment,
        val mainActivity: MainActivity
) : () -> Unit {
    override fun invoke() {
        when {
            // A studio that is also an RBox or a physical studio stops here, before the plain
            // studio branch further down.
            club.isStudio == true && (club.isRBox == true || club.isStudioFizikal == true) -> {
                val bundle = bundleOf(Pair("club", club))
                ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)
            }
            // Class-schedule clubs with either of those two flags take the same route.
            club.isClassSchedule == true && (club.isRBox == true || club.isStudioFizikal == true) -> {
                val bundle = bundleOf(Pair("club", club))
                ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)
            }
            club.isVenueClub == true && (club.isRBox == true || club.isStudioFizikal == true) -> {
                // The dialog opens only when binType, clubId, clubName and terminalId are all
                // non-null, and the !! below rely on that check; otherwise the tap does nothing.
                owner.binType?.let {
                    if (owner.clubId != null && owner.clubName != null && owner.terminalId != null)
                        mainActivity.mainActivityViewModel?.openEnterClubDialog(
                                "",
                                mainActivity,
                                owner.clubName!!,
                                it,
                                owner.terminalId!!,
                                owner.clubId!!,
                                "1",
                                false,
                                true,
                                mainActivity.supportFragmentManager)
                }
            }
            // Other studios request dates by recordId instead, and a null recordId does nothing.
            club.isStudio == true -> {
                club.recordId?.let {
                    owner.singleClubViewModel.getDates(it)
                }
            }
            // A club with both flags set, where no earlier branch matched, also opens the classes
            // screen.
            club.isRBox == true && club.isStudioFizikal == true -> {
                val bundle = bundleOf(Pair("club", club))
                ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)
            }
            // Here isRBox is not true, so a physical-only studio gets the dialog.
            club.isStudioFizikal == true -> {
                owner.binType?.let {
                    if (owner.clubId != null && owner.clubName != null && owner.terminalId != null)
                        mainActivity.mainActivityViewModel?.openEnterClubDialog(
                                "",
                                mainActivity,
                                owner.clubName!!,
                                it,
                                owner.terminalId!!,
                                owner.clubId!!,
                                "1",
                                false,
                                true,
                                mainActivity.supportFragmentManager)
                }
            }
            // Likewise isStudioFizikal is not true here.
            club.isRBox == true -> {
                val bundle = bundleOf(Pair("club", club))
                ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)

            }
            else -> {
                // Clubs with no flag set, including all-null flags, fall back to the dialog.
                owner.binType?.let {
                    if (owner.clubId != null && owner.clubName != null && owner.terminalId != null)
                        mainActivity.mainActivityViewModel?.openEnterClubDialog(
                                "",
                                mainActivity,
                                owner.clubName!!,
                                it,
                                owner.terminalId!!,
                                owner.clubId!!,
                                "1",
                                false,
                                true,
                                mainActivity.supportFragmentManager)
                }
            }
        }
    }
}
