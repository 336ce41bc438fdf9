/*
 * Decides which ordering screen to open once full club data has loaded. It reads the logged-in
 * user's products from UserSingleton and records whether the coming order is a subscription order.
 * It then shows a no-products dialog, opens a bottom sheet to choose among several subscriptions,
 * vouchers or both for this club, or goes straight to the order confirmation dialog. A non-success
 * error number instead logs the failure and shows an error dialog. CardsSheetProductsCallback
 * creates this after the product list call succeeds.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.util.Log
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileRBoxLessonData
import il.co.dorrivan.dorrivan.utils.UserSingleton

internal class CardsSheetFullClubDataCallback(
    private val club: Club,
    private val mainActivity: MainActivity,
    private val holder: ClassesAdapter.ClassesViewHolder,
    private val item: MobileRBoxLessonData,
    private val refreshList: () -> Unit
) : (String?, String?) -> Unit {
    override fun invoke(errorNumber: String?, message: String?) {
        // The error number arrives as a string, so success is exactly the text "0"; null or any
        // other text takes the error branch.
        if (errorNumber == "0") {
            // Each flag is compared to true so that a missing login record counts as false.
            val userHasSubscriptions = UserSingleton.userLoginData?.hasSubscriptions == true
            val userHasVouchers = UserSingleton.userLoginData?.hasVouchers == true
            val userIsRetainer = UserSingleton.userLoginData?.isRetainer == true
            // isNullOrEmpty treats a null login record or a null list as no valid cards.
            val userHasValidPrepaidCards =
                !UserSingleton.userLoginData?.getValidPrepaidCards().isNullOrEmpty()
            val userIsGoodi = UserSingleton.userLoginData?.isGoodiClient == true
            val numOfSubsWithSameClub = UserSingleton.numOfSubsWithSameClub
            val numOfVouchersWithSameClub = UserSingleton.numOfVouchersWithSameClub
            // The !! on club.recordId runs only when clubsData is non-null, and it throws if the
            // club has no record id. A null clubsData makes both flags false.
            val isClubInBothLists = UserSingleton.clubsData?.isRecordIdInBothLists(club.recordId!!) == true
            val isClubInVoucherClubsList = UserSingleton.clubsData?.isClubInVoucherClubList(club.recordId!!) == true

            // Set before any sheet or dialog opens. An order counts as a subscription order unless
            // the club is in the voucher club list, which includes the case where clubsData is
            // null.
            UserSingleton.isSubscriptionOrder = !isClubInVoucherClubsList

            // Each pair means vouchers plus another kind of product, and only then is the combined
            // subscription-and-voucher sheet considered.
            val userHasSubsAndVouchers = userHasSubscriptions && userHasVouchers
            val userHasRetainerAndVouchers = userIsRetainer && userHasVouchers
            val userHasPrepaidCardAndVouchers = userHasValidPrepaidCards && userHasVouchers

            // Any single product type, or being a Goodi client, is enough to skip the no-products
            // dialog.
            val userHasNoSubsAndNoVouchersAndIsNotGoodi =
                !userHasSubscriptions && !userHasVouchers && !userIsRetainer && !userHasValidPrepaidCards && !userIsGoodi

            if (userHasNoSubsAndNoVouchersAndIsNotGoodi) {
                OneButtonDialog(
                    mainActivity,
                    OneButtonDialog.NO_PRODUCTS_FOUND
                ).show()
            } else if (userHasSubsAndVouchers || userHasRetainerAndVouchers || userHasPrepaidCardAndVouchers) {
                // Branch order matters. A club in both lists gets the combined sheet even when it
                // also has several subscriptions, e.g. two subs and one voucher for such a club
                // opens showSubAndVoucherBottomSheet.
                when {
                    isClubInBothLists -> {
                        holder.showSubAndVoucherBottomSheet(
                            mainActivity,
                            item,
                            club,
                            refreshList
                        )
                    }
                    // More than one subscription for this club means the user must pick one. One
                    // or zero falls through to the vouchers check and then to direct confirmation.
                    numOfSubsWithSameClub > 1 -> {
                        holder.showSubsBottomSheet(
                            mainActivity,
                            item,
                            club,
                            refreshList
                        )
                    }
                    numOfVouchersWithSameClub > 1 -> {
                        holder.showVouchersBottomSheet(
                            mainActivity,
                            item,
                            club,
                            refreshList
                        )
                    }
                    else -> {
                        // The progress bar is shown before the confirmation dialog opens. This
                        // class does not dismiss it on this path.
                        mainActivity.showProgressBar()
                        holder.showOrderConfirmationDialog(
                            mainActivity,
                            item,
                            club,
                            refreshList
                        )
                    }
                }
            } else {
                // Without vouchers combined with another product, the combined sheet is never
                // offered and only the counts decide. For example, 1 subscription and 3 vouchers
                // for this club opens the vouchers sheet.
                when {
                    numOfSubsWithSameClub > 1 -> {
                        holder.showSubsBottomSheet(
                            mainActivity,
                            item,
                            club,
                            refreshList
                        )
                    }
                    numOfVouchersWithSameClub > 1 -> {
                        holder.showVouchersBottomSheet(
                            mainActivity,
                            item,
                            club,
                            refreshList
                        )
                    }
                    else -> {
                        mainActivity.showProgressBar()
                        holder.showOrderConfirmationDialog(
                            mainActivity,
                            item,
                            club,
                            refreshList
                        )
                    }
                }
            }
        } else {
            // The progress bar is hidden before the failure is reported.
            mainActivity.dismissProgressBar()
            // The log keeps the raw error number and server message, while the user sees only the
            // fixed dialog text.
            Log.e(
                "ERROR",
                "getFullClubData API Call Failed in showCardsBottomSheetDialog function:\n" +
                        "errorNumber = $errorNumber\n" +
                        "message = $message"
            )
            OneButtonDialog(
                mainActivity,
                OneButtonDialog.ERROR_OCCURED,
                message = "\u05e9\u05d2\u05d9\u05d0\u05ea \u05e9\u05e8\u05ea\n\u05d9\u05e9 \u05dc\u05e0\u05e1\u05d5\u05ea \u05de\u05d0\u05d5\u05d7\u05e8 \u05d9\u05d5\u05ea\u05e8\n\u05d0\u05d5 \u05dc\u05e4\u05e0\u05d5\u05ea \u05dc\u05ea\u05de\u05d9\u05db\u05d4 \u05e9\u05dc \u05e4\u05e8\u05d9\u05e4\u05d9\u05d8"
            ).show()
        }
    }

}
