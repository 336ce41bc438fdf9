package il.co.dorrivan.dorrivan.activities.main

import android.widget.ImageView
import androidx.core.os.bundleOf
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.BaseActivity
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.SharedViewModel
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.dialogs.OrderStudioDialog
import il.co.dorrivan.dorrivan.dialogs.PickDateDialog
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog.TwoButtonDialogType
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import unnamed.fromDateAndHourStringToTimeStamp
import unnamed.onSafeClickListener

class MainActivity : BaseActivity() {

    private var pickDateDialog: PickDateDialog? = null

    private var mainActivityViewModel: MainActivityViewModel? = null

    val app = App.getInstance()


    private suspend fun checkLoadCardState() {
        // When loading a card is enabled, it is only disabled here, with no refresh and no
        // navigation.
        if (sharedViewModel.loadCardState.value == SharedViewModel.LoadCardState.ENABLED) {
            sharedViewModel.setState(SharedViewModel.LoadCardState.DISABLED)

        } else {
            // join suspends until the club refresh finishes, so the screen shown after the pop
            // reads fresh data. With no view model, the refresh and the wait are both skipped.
            getMainActivityViewModel()?.refreshAllClubs()?.join()
            popBackStack()
            // Prepaid amounts are refreshed only when a MainScreenFragment entry is still on the
            // back stack.
            if (backstack.mapNotNull { it.name }
                    .contains("MainScreenFragment")) {
                supportFragmentManager.fragments.forEach {
                    if (it is MainScreenFragment)
                        it.updateUserPrePaidAmount()
                }
            }
        }
    }

    private fun clickListener() {
        findViewById<ImageView>(R.id.back_btn).onSafeClickListener(
        ) {
            onBackPressed()
        }
        // The keyboard is hidden before the drawer toggles, so it does not stay over the drawer.
        findViewById<ImageView>(R.id.navigation_btn).onSafeClickListener { app.hideKeyboard(this); checkDrawer() }
    }

    private fun showExitDialog() {
        val dlg = TwoButtonDialog(this, TwoButtonDialogType.EXIT_DIALOG, null, null, {
            this.finish()
        })
        dlg.show()
    }

    fun showConfirmOrderCancellationDialog(block: () -> Unit = {}) {
        TwoButtonDialog(
            this@MainActivity, TwoButtonDialogType.CANCEL_ORDER, null,
            {
            block()
        }
        ).show()
    }

    fun showDemoDialog() {
        // 12 is the demo class dialog type
        val oneButtonDialog =
            OneButtonDialog(
                this,
                12
            )
        // Tapping outside does not close the demo dialog, so it has to be closed from inside.
        oneButtonDialog.setCanceledOnTouchOutside(false)
        oneButtonDialog.show()
        oneButtonDialog.setOnDismissListener { oneButtonDialog.dismiss() }
    }

    fun showErrorDialog(message: String?, block: () -> Unit = {}) {
        // The progress bar is dismissed even for a null message. In that case no dialog opens and
        // block is never called.
        dismissProgressBar()

        if (message == null) {
            return
        }
        // 3 is the error dialog type
        val close = OneButtonDialog(
            this@MainActivity,
            3,
            message = message
        )
        // block runs however the dialog is closed, not only from its button.
        close.setOnDismissListener {
            block()
        }
        close.show()
    }

    fun showDatePickerDialog(data: String, club: Club, callback: () -> Unit = {}) {
        // Any picker still open is closed first, so only one is ever shown and the field holds the
        // latest one.
        pickDateDialog?.dismiss()
        // The picked date and time go straight into the confirmation flow with the same club and
        // callback.
        pickDateDialog = PickDateDialog(this, data, club.preOrderAllowTime) { date, time ->
            openConfirmationDialog(date, time, club, callback)
        }.also { it.show() }
    }

    private fun openConfirmationDialog(
        date: String,
        time: String,
        club: Club,
        callback: () -> Unit
    ) {
        try {
            // Non-specific subscription holders and over-limit retainers need an entry limit check first
            if (UserSingleton.getUserLoginData()?.isPrepaid == false && UserSingleton.isSubscriptionOrder() && UserSingleton.getUserLoginData()?.hasSubscriptions == true && UserSingleton.getUserLoginData()?.isSpecificSubscription == false || UserSingleton.getUserLoginData()?.isOverLimitRetainer == true) {
                // Because && binds tighter than ||, this path runs for over-limit retainers on
                // their own, whatever their other flags. The date's slashes become dots before the
                // time is appended after a space. A null recordId returns quietly and no dialog
                // opens.
                Repository.checkClientEntryLimits(club.recordId ?: return, date.replace("/", ".") + " " + time,
                    checkEntryLimitSuccess = { isValid, message, isCipul ->
                        when {
                            // isCipul is checked before isValid, so when both are true the
                            // confirmation opens without the opportunity-left message.
                            isCipul -> {
                                val dialogType =
                                    OrderStudioDialog.OrderStudioDialogType.ORDER_CLASS_CONFIRMATION
                                OrderStudioDialog(
                                    this,
                                    this@MainActivity,
                                    club,
                                    purchaseTypeDialogType = dialogType,
                                    classDate = date,
                                    orderTime = time,
                                    isConfirmed = {
                                        showProgressBar()
                                        val params =
                                            fromDateAndHourStringToTimeStamp(
                                                "$date $time"
                                            )
                                        if (app.isNetworkAvailable(this) { dismissProgressBar() }
                                        ) {
                                            // The progress bar was shown before the network check.
                                            // When offline, the check's callback dismisses it and
                                            // no order is sent.
                                            orderStudioFromServer(
                                                params,
                                                club,
                                                false,
                                                isApiCallSuccess = {
                                                    app.hideKeyboard(this@MainActivity)
                                                    callback()
                                                })
                                        }

                                    }
                                ).show()
                            }
                            isValid -> {
                                val type =
                                    OrderStudioDialog.OrderStudioDialogType.ORDER_CLASS_CONFIRMATION
                                OrderStudioDialog(
                                    this,
                                    this@MainActivity,
                                    club,
                                    purchaseTypeDialogType = type,
                                    classDate = date,
                                    orderTime = time,
                                    isOpportunityLeft = isValid,
                                    opportunityLeftMessage = message,
                                    isConfirmed = {
                                        showProgressBar()
                                        val params =
                                            fromDateAndHourStringToTimeStamp(
                                                "$date $time"
                                            )
                                        if (app.isNetworkAvailable(this) { dismissProgressBar() }
                                        ) {
                                            orderStudioFromServer(
                                                params,
                                                club,
                                                false,
                                                isApiCallSuccess = {
                                                    app.hideKeyboard(this@MainActivity)
                                                    callback()
                                                })
                                        }

                                    }
                                ).show()
                            }
                            else -> {
                                // 5 is the order error dialog type
                                val dlg1 = OneButtonDialog(
                                    this,
                                    5, message = message
                                )
                                // Neither flag is set, so the server's message is shown as an
                                // error and nothing is ordered.
                                dlg1.show()
                            }
                        }
                    },
                    onError = {
                        getMainActivityViewModel()?.errorMessage?.postValue(it)
                    })
                // Without this return, the unconditional confirmation below would also open,
                // letting the order skip the limit result.
                return
            }

            // Users who need no entry limit check go straight to the confirmation.
            val dialogType =
                OrderStudioDialog.OrderStudioDialogType.ORDER_CLASS_CONFIRMATION
            OrderStudioDialog(
                this,
                this@MainActivity,
                club,
                purchaseTypeDialogType = dialogType,
                classDate = date,
                orderTime = time,
                isConfirmed = {
                    showProgressBar()
                    val params = fromDateAndHourStringToTimeStamp("$date $time")
                    if (app.isNetworkAvailable(this) { dismissProgressBar() }
                    ) {
                        orderStudioFromServer(
                            params,
                            club,
                            false,
                            isApiCallSuccess = {
                                app.hideKeyboard(this@MainActivity)
                                callback()
                            }
                        )
                    }
                }
            ).show()
        } catch (e: Exception) {
            // Any exception thrown while building or showing the dialogs is only printed, so the
            // user sees no dialog and callback never runs.
            e.printStackTrace()
        }

    }

    private fun showOrderStudioDialog(
        type: OrderStudioDialog.OrderStudioDialogType,
        chosenClub: Club,
        block: () -> Unit
    ) {
        try {
            // This check has no over-limit retainer branch and sends no date or time, so it
            // differs from the check in openConfirmationDialog.
            if (UserSingleton.getUserLoginData()?.isPrepaid == false && UserSingleton.isSubscriptionOrder() && UserSingleton.getUserLoginData()?.hasSubscriptions == true && UserSingleton.getUserLoginData()?.isSpecificSubscription == false) {
                Repository.checkClientEntryLimits(chosenClub.recordId ?: return,
                    checkEntryLimitSuccess = { isValid, message, isCipul ->
                        when {
                            isCipul -> {
                                OrderStudioDialog(
                                    this,
                                    this@MainActivity,
                                    chosenClub,
                                    purchaseTypeDialogType = type,
                                    isConfirmed = {
                                        block()
                                    }).show()


                            }
                            isValid -> {
                                OrderStudioDialog(
                                    this,
                                    this@MainActivity,
                                    chosenClub,
                                    purchaseTypeDialogType = type,
                                    isOpportunityLeft = isValid,
                                    opportunityLeftMessage = message,
                                    isConfirmed = {
                                        block()

                                    }).show()


                            }
                            else -> {
                                // 5 is the order error dialog type
                                val dlg1 = OneButtonDialog(
                                    this,
                                    5, message = message
                                )
                                dlg1.show()
                            }
                        }

                    },
                    onError = {
                        getMainActivityViewModel()?.errorMessage?.postValue(it)
                    })
                // Stops the unchecked dialog below from opening as well.
                return
            }

            OrderStudioDialog(
                this,
                this@MainActivity,
                chosenClub,
                purchaseTypeDialogType = type,
                isConfirmed = {
                    block()
                }).show()


        } catch (e: Exception) {
            // A failure here is only printed, and block never runs.
            e.printStackTrace()
        }

    }

    fun goToMainWithClub(club: Club) {
        // Opening the main screen with these keys makes it start with this club entered.
        open(
            MainScreenFragment(), bundleOf(
                "KEY_CLICKED_ENTER_CLUB" to true,
                "KEY_CLUB_ID" to club.recordId,
                "KEY_CITY_ID" to club.areaID
            )
        )
    }


}
