/*
 * Routes the reply to the full club data request. On "0" it reads the user's pass flags and
 * per-club counts from UserSingleton and sets UserSingleton.isSubscriptionOrder. It then opens
 * exactly one of three things: the no-products dialog, a choice bottom sheet or the club-type
 * dialog. On any other number it hides the progress bar, logs both values and shows a fixed
 * server-error dialog.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.util.Log

import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.utils.UserSingleton

/**
 * block is never run here; it goes unchanged to the sheet or dialog that opens, which then decides
 * when it runs.
 */
class FullClubDataResultHandler(
    private val chosenClub: Club,
    private val activity: MainActivity, private val block: () -> Unit
) : (String, String) -> Unit {
    /**
     * Only "0" counts as success; every other error number goes to the failure dialog.
     */
    override operator fun invoke(errorNumber: String, message: String) {
        // errorNumber is compared as text, so "00" or " 0" take the error branch.
        when (errorNumber) {
            "0" -> {
                // If userLoginData is null, every flag here is false, so noPass holds.
                val hasSubscriptions = UserSingleton.userLoginData?.hasSubscriptions == true
                val hasVouchers = UserSingleton.userLoginData?.hasVouchers == true
                val isRetainer = UserSingleton.userLoginData?.isRetainer == true
                // Prepaid counts only when the card list exists and is not empty.
                val hasPrepaid =
                    UserSingleton.userLoginData?.getValidPrepaidCards()?.isEmpty() == false
                // isGoodiClient only affects noPass; no later case reads it.
                val isGoodiClient = UserSingleton.userLoginData?.isGoodiClient == true

                // True when vouchers exist alongside a subscription, retainer or prepaid card.
                val subscriptionWithVoucher =
                    hasSubscriptions && hasVouchers || isRetainer && hasVouchers || hasPrepaid && hasVouchers

                // e.g. a user with only isGoodiClient true is not noPass, yet fails
                // subscriptionWithVoucher, so routing falls to the count checks or the else
                // branch.
                val noPass = !hasSubscriptions && !hasVouchers && !isRetainer && !hasPrepaid && !isGoodiClient

                // chosenClub.recordId must not be null; the !! throws otherwise.
                val isInBothLists = UserSingleton.clubsData?.isRecordIdInBothLists(chosenClub.recordId!!) == true

                // Both counts are read from UserSingleton as they stand; this handler does not
                // compute them.
                val numOfSubsWithSameClub = UserSingleton.numOfSubsWithSameClub
                val numOfVouchersWithSameClub = UserSingleton.numOfVouchersWithSameClub
                val isClubInVoucherClubList = UserSingleton.clubsData?.isClubInVoucherClubList(
                        chosenClub.recordId!!
                ) == true

                // Each flag is tested with == true, so a null flag counts as false.
                val venueAndStudio =
                    (chosenClub.isVenueClub == true) && (chosenClub.isRBox == true || chosenClub.isStudioFizikal == true || chosenClub.isStudioLeap == true)
                // Studio-type clubs skip the subscription/voucher choice sheets
                val justStudio = (((chosenClub.isStudio == true || chosenClub.isClassSchedule == true)) &&
                        (chosenClub.isRBox == true || chosenClub.isStudioFizikal == true || chosenClub.isStudioLeap == true)) ||
                        !venueAndStudio && chosenClub.isStudio != true && ((chosenClub.isRBox == true && chosenClub.isStudioFizikal == true && chosenClub.isStudioLeap == true) || (chosenClub.isRBox == true || chosenClub.isStudioLeap == true))

                // Set before any branch runs. If clubsData is null, the check is false, so this
                // becomes true.
                UserSingleton.isSubscriptionOrder = !isClubInVoucherClubList

                // The first matching case wins, so a user without any pass never reaches the
                // choice sheets.
                when {
                    // block is not passed to this dialog, so it never runs from this case.
                    noPass -> OneButtonDialog(activity, OneButtonDialog.NO_PRODUCTS_FOUND).show()
                    // justStudio traced: isStudio true with isRBox true gives true. isVenueClub
                    // true and isRBox true, with isStudio and isClassSchedule false, makes
                    // venueAndStudio true; that blocks the second clause, so justStudio is false.
                    // isVenueClub false, isStudio null and isRBox true gives true through the
                    // second clause.
                    subscriptionWithVoucher && isInBothLists && !justStudio -> activity.showSubAndVoucherBottomSheet(
                            chosenClub,
                            block
                    )
                    // A choice sheet appears only when more than one subscription matches this
                    // club.
                    numOfSubsWithSameClub > 1 && !justStudio -> activity.showSubsBottomSheet(
                            chosenClub,
                            block
                    )
                    // e.g. for a non-studio club not in both lists, one subscription and two
                    // vouchers open the vouchers sheet; two of each open the subscriptions sheet,
                    // since that case is tested first.
                    numOfVouchersWithSameClub > 1 && !justStudio -> activity.showVouchersBottomSheet(
                            chosenClub,
                            block
                    )
                    else -> {
                        // Only this branch hides the progress bar here before opening the club
                        // dialog.
                        activity.dismissProgressBar()
                        // Reached whenever justStudio is true and noPass is false, whatever the
                        // counts.
                        activity.showDialogBasedClubType(chosenClub, block)
                    }
                }
            }
            else -> {
                // The progress bar is hidden through the App instance, not the activity.
                App.instance.dismissProgressBar()
                Log.e(
                        "ERROR",
                        "getAllProductsList API Call Failed " +
                                        "in onEnterClubClicked function:\n" +
                                        "errorNumber = $errorNumber\n" +
                                        "message = $message"
                )
                // Same message and arguments as FullClubDataFailure, so a failed call and an error
                // reply look the same to the user.
                OneButtonDialog(
                        activity,
                        OneButtonDialog.ERROR_OCCURED,
                        null,
                        null,
                        "\u05e9\u05d2\u05d9\u05d0\u05ea \u05e9\u05e8\u05ea\n\u05d9\u05e9 \u05dc\u05e0\u05e1\u05d5\u05ea \u05de\u05d0\u05d5\u05d7\u05e8 \u05d9\u05d5\u05ea\u05e8\n\u05d0\u05d5 \u05dc\u05e4\u05e0\u05d5\u05ea \u05dc\u05ea\u05de\u05d9\u05db\u05d4 \u05e9\u05dc \u05e4\u05e8\u05d9\u05e4\u05d9\u05d8"
                ).show()
            }
        }
    }
}
