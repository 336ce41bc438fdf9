package il.co.dorrivan.dorrivan.activities.main

import android.app.Activity
import android.view.Gravity
import androidx.drawerlayout.widget.DrawerLayout
import android.util.Log
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.BaseActivity
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.health.HealthActivity
import il.co.dorrivan.dorrivan.activities.registration.RegistrationActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.CardsBottomSheetFragment
import il.co.dorrivan.dorrivan.fragments.loadCard.LoadCardFragment
import il.co.dorrivan.dorrivan.models.Card
import il.co.dorrivan.dorrivan.models.CardType
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import org.jetbrains.anko.startActivity
import unnamed.delay
import unnamed.hideKeyboard
import unnamed.toDate
import unnamed.toDateAndTime

// This file shows one part of the MainActivity class. This part covers loading the card
// screen, the club-entry flow, the balance check, and the bottom sheets for choosing a
// subscription or voucher. It uses these members declared elsewhere in the class:
//
// val sharedViewModel: SharedViewModel
// private fun showNumberOfUnReadMessages(total: Int)
// private fun hideNumberOfUnReedMessages()
// fun showProgressBar()
// internal fun dismissProgressBar()
// fun addWebView(z: Boolean = false)
// private fun showDialogBasedClubType(chosenClub: Club, block: () -> Unit)
class MainActivity : BaseActivity() {
    var doNavigateToLoadCardFragment = false
    val app = App.instance

    fun loadCardClick() {
        // Without a network connection the click does nothing, not even closing the drawer.
        if (app.isNetworkAvailable(this)) {
            val isVoucherPaymentRequired = UserSingleton.isVoucherPaymentRequired
            val currentlyInLoadCardFragment = UserSingleton.userLoginData?.hasCreditCard == true
            // Check if current fragment is load card
            val isLoadCardFragmentVisible =
                this.supportFragmentManager.fragments.filterIsInstance<BaseFragment>().lastOrNull() is LoadCardFragment
            // currentlyInLoadCardFragment actually holds whether a credit card is stored. Without
            // one, when voucher payment is required, the web view opens and the flag marks that
            // load card is still pending.
            if (!currentlyInLoadCardFragment && isVoucherPaymentRequired) {
                addWebView()
                doNavigateToLoadCardFragment = true
            } else {
                sharedViewModel.setIsEnterClubDialogOpened(false)
                // If load card is already the top BaseFragment, only the drawer is closed. The
                // return keeps the close below from being scheduled a second time.
                if (isLoadCardFragmentVisible) {
                    delay(100) {
                        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.END)
                    }
                    return
                } else {
                    ACTIVITY?.open(LoadCardFragment::class.java.newInstance(), null, null)
                }
            }
            delay(100) {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.END)
            }
        }
    }

    fun moveToRegistration() {
        startActivity<RegistrationActivity>()
        finish()
    }

    fun navigateToHealthActivity() {
        startActivity<HealthActivity>()
        finish()
    }

    private var numOfReadMessages = 0
    fun setMessageCount() {
        // increment read messages counter
        numOfReadMessages++
        val unReadMessage = (sharedViewModel.messagesList.value?.size
            ?: 0) - numOfReadMessages
        if (unReadMessage >= 1) {
            showNumberOfUnReadMessages(unReadMessage)
        } else {
            hideNumberOfUnReedMessages()
        }
    }

    private fun checkBalance(club: Club, block: () -> Unit) {
        UserSingleton.userLoginData?.cardType?.let { cardType ->
            if (cardType.toInt() == 1) {
                UserSingleton.userLoginData?.prePaidAmount?.toFloat()?.let { prePaidAmount ->
                    club.price?.toFloat()?.let { price ->
                        if (UserSingleton.isSubscriptionOrder && prePaidAmount < price * (sharedViewModel.chosenClubEntry?.toInt()
                                ?: 1)
                        )
                        // No money On balance
                        TwoButtonDialog(
                            this,
                            TwoButtonDialog.TwoButtonDialogType.NOT_ENOUGH_MONEY, "${UserSingleton.userLoginData?.firstName}_${UserSingleton.userLoginData?.prePaidAmount}",
                            {
                                // Users with a stored credit card go straight to the load card
                                // screen. Others get the web view first, and the flag records that
                                // load card should follow.
                                if (UserSingleton.userLoginData?.hasCreditCard == true) {
                                    ACTIVITY?.open(LoadCardFragment::class.java.newInstance(), null, null)
                                } else {
                                    doNavigateToLoadCardFragment = true
                                    this@MainActivity.addWebView()
                                }
                            }
                        ).show()
                        else {
                            block()
                        }
                    }
                }
            } else {
                block()
            }
        }
    }

    fun onEnterClubClicked(chosenClub: Club, block: () -> Unit) {
        hideKeyboard()
        showProgressBar()
        Repository.getAllProductsList(
            recordId = chosenClub.recordId?.toInt(),
            result = { errorNumber, message ->
                dismissProgressBar()
                if (errorNumber == "0") {
                    Repository.getFullClubData(
                        true,
                        { _, _ ->
                            showDialogBasedClubType(chosenClub, block)
                        },
                        {
                            OneButtonDialog(
                                this@MainActivity as Activity,
                                3, errorMsg = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט"
                            ).show()
                        }
                    )
                } else {
                    // Any other errorNumber is logged and shows the same server-error dialog as a
                    // network failure.
                    App.instance.dismissProgressBar()
                    Log.e(
                        "ERROR",
                        "getAllProductsList API Call Failed in onEnterClubClicked function:" +
                                "\nerrorNumber = $errorNumber" +
                                "\nmessage = $message"
                    )
                    OneButtonDialog(
                        this@MainActivity as Activity,
                        3, errorMsg = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט"
                    ).show()
                }
            },
            doOnFailure = {
                App.instance.dismissProgressBar()
                Log.e(
                    "ERROR",
                    "getAllProductsList API Call Failed in onEnterClubClicked"
                )
                OneButtonDialog(
                    this@MainActivity as Activity,
                    3, errorMsg = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט"
                ).show()
            }
        )
    }

    private fun showSubsBottomSheet(chosenClub: Club, block: () -> Unit) {
        val cards = mutableListOf<Card>()
        UserSingleton.containsSelectedClubList?.forEach {
            cards.add(
                Card(
                    it.recordId,
                    it.planName.toString(),
                    "בתוקף עד ${it.endDate?.toDateAndTime()?.toDate()}",
                    it.parallelStatus?.toInt() == 2,
                    CardType.SUBSCRIPTION,
                    true
                )
            )
        }

        // Open the bottom sheet
        val bottomSheet =
            CardsBottomSheetFragment(cards, { card ->
                UserSingleton.isSubscriptionOrder = true
                Repository.changeClientProduct(
                    false,
                    card.cardNumber!!,
                    { _, _ ->
                        showDialogBasedClubType(chosenClub, block)
                    },
                    {
                        OneButtonDialog(
                            this@MainActivity as Activity,
                            3, errorMsg = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט"
                        ).show()
                    }
                )
            })
        bottomSheet.show(supportFragmentManager, "CardsBottomSheetDialog")
    }

    private fun showVouchersBottomSheet(chosenClub: Club, block: () -> Unit) {
        val cards = mutableListOf<Card>()
        UserSingleton.containsSelectedVoucherList?.forEach {
            cards.add(
                Card(
                    it.recordId,
                    it.planName ?: "שובר",
                    "בתוקף עד ${it.endDate?.toDateAndTime()?.toDate()}",
                    it.parallelStatus?.toInt() == 2,
                    CardType.VOUCHER,
                    true
                )
            )
        }
        // Open the bottom sheet
        val bottomSheet =
            CardsBottomSheetFragment(cards, { card ->
                UserSingleton.isSubscriptionOrder = false
                Repository.changeClientProduct(
                    true,
                    card.cardNumber!!,
                    { _, _ ->
                        showDialogBasedClubType(chosenClub, block)
                    },
                    {
                        OneButtonDialog(
                            this@MainActivity as Activity,
                            3, errorMsg = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט"
                        ).show()
                    }
                )
            })
        bottomSheet.show(supportFragmentManager, "CardsBottomSheetDialog")
    }

    private fun showSubAndVoucherBottomSheet(chosenClub: Club, block: () -> Unit) {
        val list = mutableListOf<Card>()
        val type = UserSingleton.userLoginData?.cardType_2
        val title =
            if (UserSingleton.numOfSubsWithSameClub > 1) "קופונים" else UserSingleton.userLoginData?.getCardTitle(
                UserSingleton.userLoginData?.cardType_2!!
            ).toString()
        // The two cards are told apart only by isActive: the first is true and means subscription,
        // the second is false and means voucher. cardType_2 must be non-null here when there is at
        // most one subscription.
        list.add(Card(null, title, "", true, type))

        val title2 =
            if (UserSingleton.numOfVouchersWithSameClub > 1) "שוברים" else UserSingleton.userLoginData?.getCardTitle(
                CardType.VOUCHER
            ).toString()

        // A date is shown only for exactly one voucher, since several vouchers share the plural
        // title and no single end date applies.
        val date2 =
            if (UserSingleton.numOfVouchersWithSameClub == 1)
                "בתוקף עד ${UserSingleton.userActiveVoucher?.endDate?.toDateAndTime()?.toDate()}"
            else ""
        list.add(Card(null, title2, date2, false, CardType.VOUCHER))
        // Open the bottom sheet
        val bottomSheet =
            CardsBottomSheetFragment(list, { card ->
                UserSingleton.isSubscriptionOrder = card.isActive
                if (UserSingleton.isSubscriptionOrder) {
                    if (UserSingleton.numOfSubsWithSameClub > 1) {
                        showSubsBottomSheet(chosenClub, block)
                        return@CardsBottomSheetFragment
                    }
                } else {
                    if (UserSingleton.numOfVouchersWithSameClub > 1) {
                        showVouchersBottomSheet(chosenClub, block)
                        return@CardsBottomSheetFragment
                    }
                }
                showDialogBasedClubType(chosenClub, block)
            })
        bottomSheet.show(supportFragmentManager, "CardsBottomSheetDialog")
    }
}
