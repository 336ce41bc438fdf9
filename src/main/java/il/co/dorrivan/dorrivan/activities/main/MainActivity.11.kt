package il.co.dorrivan.dorrivan.activities.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.os.bundleOf
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.BaseActivity
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.dialogs.OrderStudioDialog
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog
import il.co.dorrivan.dorrivan.fragments.classesFragment.ClassesFragment
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileOrderData
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import org.json.JSONException
import org.json.JSONObject

// This file shows part 11 of the MainActivity class. It covers the club ordering flow with its
// balance check and dialogs, order confirmation, opening Instagram and Facebook, a try/catch
// helper, and a web bridge object. The members it uses from the other parts are:
//   fun getIsLocationAvailable(): Boolean
//   fun isProviderEnabled(): Boolean?
//   fun showProgressBar()
//   internal fun dismissProgressBar()
//   private fun showOrderStudioDialog(type: OrderStudioDialog.OrderStudioDialogType, chosenClub: Club, block: () -> Unit)
//   fun showNeedLocationServiceDialog()
//   fun ignoreDistance(club: Club): Boolean
//   fun isClubInDistance(club: Club, showDialog: Boolean = <default>): Boolean
//   private fun checkBalance(club: Club, block: () -> Unit)
class MainActivity : BaseActivity() {

    val app = App.instance

    override fun getFragmentContainer(): Int = R.id.flFragmentsContainer

    fun showDialogBasedClubType(chosenClub: Club, block: () -> Unit) {
        // Everything below runs only when isNetworkAvailable returns true. The trailing lambda
        // passed to it is the only place on this path that dismisses the progress bar.
        if (app.isNetworkAvailable(this) {
            dismissProgressBar()
        }) {
            // The location and provider checks can be skipped: ignoreDistance(chosenClub) alone
            // lets the order flow go ahead without location services.
            if ((getIsLocationAvailable() && isProviderEnabled() == true) || ignoreDistance(chosenClub)) {
                // Branch order matters. Studio, class-schedule and venue clubs that are also RBox
                // or physical are caught here first, so the plain isStudio branch below only sees
                // studios that are neither.
                if (chosenClub.isStudio == true && (chosenClub.isRBox == true || chosenClub.isStudioFizikal == true)) { //order from studio or rbox, studio physical
                    checkBalance(chosenClub) {
                        // Each flag is compared to an explicit true or false, so a null
                        // userLoginData or any null field fails the test and falls through to
                        // opening ClassesFragment.
                        if (UserSingleton.userLoginData?.isPrepaid == false && UserSingleton.userLoginData?.isSpecificSubscription == false &&
                            UserSingleton.userLoginData?.isClientCanChoiceWay == true && UserSingleton.userLoginData?.clientWayChoiceTypeID== 1) {
                            // Both buttons are empty lambdas, so this dialog only informs. block()
                            // is not called on this path.
                            TwoButtonDialog(this,
                                TwoButtonDialog.TwoButtonDialogType.ORDER_STUDIO_WITH_BASIC_WAY,
                                onPositiveButtonClick = { },
                                onNegativeButtonClick = { }).show()
                        } else {
                            // bundleOf throws IllegalArgumentException for value types a Bundle
                            // cannot hold, so Club must be a type it accepts. When ACTIVITY is
                            // null, nothing opens.
                            val bundle = bundleOf("club" to chosenClub)
                            ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)
                        }
                    }
                }
                else if (chosenClub.isClassSchedule == true && (chosenClub.isRBox == true || chosenClub.isStudioFizikal == true)) {
                    checkBalance(chosenClub) {
                        if (UserSingleton.userLoginData?.isPrepaid == false && UserSingleton.userLoginData?.isSpecificSubscription == false &&
                            UserSingleton.userLoginData?.isClientCanChoiceWay == true && UserSingleton.userLoginData?.clientWayChoiceTypeID== 1) {
                            TwoButtonDialog(this,
                                TwoButtonDialog.TwoButtonDialogType.ORDER_STUDIO_WITH_BASIC_WAY,
                                onPositiveButtonClick = { },
                                onNegativeButtonClick = { }).show()
                        } else {
                            val bundle = bundleOf("club" to chosenClub)
                            ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)
                        }
                    }
                }
                else if (chosenClub.isVenueClub == true && (chosenClub.isRBox == true || chosenClub.isStudioFizikal == true)) { //order from venue club with rbox or studio physical
                    checkBalance(chosenClub) {
                        // isClubInDistance runs with its default showDialog. Returning from
                        // checkBalance's lambda skips block() unless ignoreDistance overrides the
                        // distance result.
                        if (!isClubInDistance(chosenClub)) {
                            if (!ignoreDistance(chosenClub)) {
                                return@checkBalance
                            }
                        }
                        block()
                    }
                }
                else if (chosenClub.isStudio == true) { //order from studio
                    checkBalance(chosenClub) {
                        if (UserSingleton.userLoginData?.isPrepaid == false && UserSingleton.userLoginData?.isSpecificSubscription == false &&
                            UserSingleton.userLoginData?.isClientCanChoiceWay == true && UserSingleton.userLoginData?.clientWayChoiceTypeID== 1) {
                            TwoButtonDialog(this,
                                TwoButtonDialog.TwoButtonDialogType.ORDER_STUDIO_WITH_BASIC_WAY,
                                onPositiveButtonClick = { },
                                onNegativeButtonClick = { }).show()
                        } else {
                            // The progress bar is dismissed before block() so the next step starts
                            // without it.
                            showOrderStudioDialog(OrderStudioDialog.OrderStudioDialogType.ORDER_STUDIO, chosenClub) {
                                dismissProgressBar()
                                block()
                            }
                        }
                    }

                } else if (chosenClub.isRBox == true && chosenClub.isStudioFizikal == true) { //order from rbox and studio physical
                    checkBalance(chosenClub) {
                        if (UserSingleton.userLoginData?.isPrepaid == false && UserSingleton.userLoginData?.isSpecificSubscription == false &&
                            UserSingleton.userLoginData?.isClientCanChoiceWay == true && UserSingleton.userLoginData?.clientWayChoiceTypeID== 1) {
                            TwoButtonDialog(this,
                                TwoButtonDialog.TwoButtonDialogType.ORDER_STUDIO_WITH_BASIC_WAY,
                                onPositiveButtonClick = { },
                                onNegativeButtonClick = { }).show()
                        } else {
                            val bundle = bundleOf("club" to chosenClub)
                            ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)
                        }
                    }
                } else if (chosenClub.isStudioFizikal == true) {
                    checkBalance(chosenClub) {
                        if (!isClubInDistance(chosenClub) &&
                            !ignoreDistance(chosenClub)
                        ) {
                            return@checkBalance
                        }
                        block()
                    }
                } else if (chosenClub.isRBox == true) {
                    checkBalance(chosenClub) {
                        if (UserSingleton.userLoginData?.isPrepaid == false && UserSingleton.userLoginData?.isSpecificSubscription == false &&
                            UserSingleton.userLoginData?.isClientCanChoiceWay == true && UserSingleton.userLoginData?.clientWayChoiceTypeID== 1) {
                            TwoButtonDialog(this,
                                TwoButtonDialog.TwoButtonDialogType.ORDER_STUDIO_WITH_BASIC_WAY,
                                onPositiveButtonClick = { },
                                onNegativeButtonClick = { }).show()
                        } else {
                            val bundle = bundleOf("club" to chosenClub)
                            ACTIVITY?.open(ClassesFragment::class.java.newInstance(), bundle, null)
                        }
                    }
                } else {
                    checkBalance(chosenClub) {
                        if (!isClubInDistance(chosenClub)) {
                            if (!ignoreDistance(chosenClub)) {
                                return@checkBalance
                            }
                        }
                        block()
                    }
                }
            } else {
                showNeedLocationServiceDialog()
            }
        }
    }

    fun confirmClubOrder(order: MobileOrderData,
                         success: () -> Unit) {
        // With a null order id no request is sent and success is never invoked.
        order.id?.let {
            Repository.performOrderConfirmationRequest(it) {
                success.invoke()
            }
        }
    }

    private fun loginToInstagram() {
        showProgressBar()
        val uri = Uri.parse(getString(R.string.dorrivan_instagram_link))
        var likeIng = Intent(Intent.ACTION_VIEW, uri)
        // Restricting the intent to the Instagram package makes startActivity throw
        // ActivityNotFoundException when that app is absent. The catch then retries with no
        // package, so any handler of the link can open it.
        likeIng.setPackage("com.instagram.android")
        try {
            startActivity(likeIng)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dorrivan_instagram_link))))
        }
    }

    /**
     * Throwable is caught, not just Exception, so Errors are also logged and handed to catchAction
     * instead of propagating.
     */
    private fun tryCatch(action: String, tryAction: () -> Unit, catchAction: () -> Unit) {
        try {
            tryAction()
        } catch (exc: Throwable) {
            Log.e(":::tryCatch", "Failed to $action. ${exc.message}", exc)
            catchAction()
        }
    }

    private fun newFacebookIntent(pm: PackageManager, url: String): Intent {
        var uri = Uri.parse(url)
        try {
            val applicationInfo =
                pm.getApplicationInfo("com.facebook.katana", 0)
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=$url")
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        return Intent(Intent.ACTION_VIEW, uri)
    }

    inner class WebAppInterface(private val onFailed: (String) -> Unit, private val onSuccess: () -> Unit) {

        @JavascriptInterface
        @Throws(JSONException::class)
        fun doNativeFunction(toast: String) {
            // Malformed JSON or a missing "Message" or "Error" key throws JSONException to the
            // caller.
            val jsonResult = JSONObject(toast)
            val message = jsonResult.get("Message")
            // The check compares text: Error 0 or "0" means success, while 1 or 0.0 ("0.0") goes
            // to onFailed with the Message text.
            if (jsonResult.get("Error").toString() != "0") {
                onFailed.invoke(message.toString())
            } else {
                onSuccess.invoke()
            }
        }
    }
}
