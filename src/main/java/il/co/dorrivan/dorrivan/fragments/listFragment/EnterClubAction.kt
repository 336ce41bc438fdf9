/*
 * Turns a tap on a club in the list into one of three outcomes, chosen from the club's flags. It
 * opens ClassesFragment with the club in a Bundle, asks listFragmentViewModel for studio dates, or
 * copies the club's details into the host MainActivity's SharedViewModel and raises its
 * entry-dialog flag. The flags are tested as a nested if/else chain, so the order of the checks
 * decides which outcome wins when several flags are set. The dialog outcome appears three times
 * with the same steps, and each time it runs only after mainActivity reports the club within
 * distance.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

import android.os.Bundle
import androidx.core.os.bundleOf
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.SharedViewModel
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.classesFragment.ClassesFragment
import il.co.dorrivan.dorrivan.models.Club

/**
 * Branches are tried in order and the first match wins. A null flag counts as false because every
 * check uses == true.
 */
internal class EnterClubAction(
  private val club: Club,
  private val fragment: ListFragment
) : Function0<Unit> {
  override fun invoke() {
    // Left unassigned here; only the three dialog paths set it, each right before using it.
    var sharedViewModel: SharedViewModel
    // The studio, class-schedule and venue checks apply only when isRBox or isStudioFizikal is
    // also set.
    if (club.isStudio == true && (club.isRBox == true ||
        club.isStudioFizikal == true)) {
      // bundleOf throws IllegalArgumentException if the club's type is one a Bundle can't hold.
      val bundle: Bundle = bundleOf(Pair("club", club))
      // If ACTIVITY is null, no screen opens. The club travels under the "club" key.
      ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)
    } else {
      // Example: isClassSchedule true with isRBox true opens the class list; with both isRBox and
      // isStudioFizikal false it falls through to the checks below.
      if (club.isClassSchedule == true && (club.isRBox == true ||
          club.isStudioFizikal == true)) {
        val bundle: Bundle = bundleOf(Pair("club", club))
        // newInstance builds ClassesFragment by reflection, through its public no-argument
        // constructor.
        ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)
      } else {
        // A venue club without isRBox or isStudioFizikal skips this branch. Unless isStudio is
        // set, it ends in the last else below, which opens the same dialog.
        if (club.isVenueClub == true && (club.isRBox == true ||
            club.isStudioFizikal == true)) {
          // Nothing happens when the club is out of distance or mainActivity is null.
          if (fragment.mainActivity?.isClubInDistance(club) == true) {
            // The host activity must be a MainActivity, or this cast throws.
            sharedViewModel = (fragment.activity as
                MainActivity).sharedViewModel
            sharedViewModel.apply {
              // Inside both apply blocks, an unqualified name resolves to club first and then to
              // sharedViewModel. That is why binType and terminal carry an explicit prefix.
              club.apply {
                // Example: with chosenClubEntry "2" and thePrice "30.4", the else branch stores
                // "30". A null value formats as the text "null".
                if (chosenClubEntry == "1") {
                  // %.0f rounds to a whole number, so 49.6 becomes "50".
                  thePrice = String.format("%.0f", price?.toFloat())
                }
                else {
                  thePrice = String.format("%.0f", thePrice?.toFloat())
                }
                isLastEntryClicked = false
                sharedViewModel.binType = binType
                clubId = recordId
                clubName = name
                // This runs after the check above has read chosenClubEntry. Moving it earlier
                // would always select price.
                chosenClubEntry = "1"
                sharedViewModel.terminal = terminalId
                // Raised last, so anything observing this flag finds the fields above already set.
                setIsEnterClubDialogOpened(true)
              }
            }
          }
        }
        else {
          // Reached by a studio that is neither RBox nor StudioFizikal; it fetches dates instead
          // of opening a screen.
          if (club.isStudio == true) {
            // A null recordId returns without fetching dates.
            fragment.listFragmentViewModel.getDates(club.recordId ?: return)
          } else {
            // This is reached only when no earlier branch matched.
            if (club.isRBox == true && club.isStudioFizikal == true) {
              val bundle: Bundle = bundleOf(Pair("club", club))
              ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)
            } else {
              // Only isStudioFizikal is set here, since a club with both flags took the branch
              // above.
              if (club.isStudioFizikal == true) {
                if (fragment.mainActivity?.isClubInDistance(club) == true) {
                  sharedViewModel = (fragment.activity as
                      MainActivity).sharedViewModel
                  // Same steps in the same order as the venue branch: the price, the club fields,
                  // chosenClubEntry reset to "1", then the dialog flag.
                  sharedViewModel.apply {
                    club.apply {
                      if (chosenClubEntry == "1") {
                        thePrice = String.format("%.0f", price?.toFloat())
                      }
                      else {
                        thePrice = String.format("%.0f", thePrice?.toFloat())
                      }
                      isLastEntryClicked = false
                      sharedViewModel.binType = binType
                      clubId = recordId
                      clubName = name
                      chosenClubEntry = "1"
                      sharedViewModel.terminal = terminalId
                      setIsEnterClubDialogOpened(true)
                    }
                  }
                }
              }
              else {
                // Only isRBox is set here, so the club opens the class list without a distance
                // check.
                if (club.isRBox == true) {
                  val bundle: Bundle = bundleOf(Pair("club", club))
                  ACTIVITY?.open(ClassesFragment::class.java.newInstance(),
                      bundle, null)
                } else {
                  // This handles clubs with neither isRBox nor isStudioFizikal set. It opens the
                  // entry dialog when the club is in distance.
                  if (fragment.mainActivity?.isClubInDistance(club) == true) {
                    sharedViewModel = (fragment.activity as
                        MainActivity).sharedViewModel
                    // Same dialog steps as the two branches above.
                    sharedViewModel.apply {
                      club.apply {
                        if (chosenClubEntry == "1") {
                          thePrice = String.format("%.0f", price?.toFloat())
                        }
                        else {
                          thePrice = String.format("%.0f", thePrice?.toFloat())
                        }
                        isLastEntryClicked = false
                        sharedViewModel.binType = binType
                        clubId = recordId
                        clubName = name
                        chosenClubEntry = "1"
                        sharedViewModel.terminal = terminalId
                        setIsEnterClubDialogOpened(true)
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
