package il.co.dorrivan.dorrivan.activities.main

import android.widget.Toast
import androidx.core.os.bundleOf
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.BaseActivity
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.dialogs.OrderStudioDialog
import il.co.dorrivan.dorrivan.fragments.classesFragment.ClassesFragment
import il.co.dorrivan.dorrivan.fragments.loadCard.LoadCardFragment
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.QuestionChooseWay
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WaySignatureFragment
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.utils.NoSuggestionsWebView
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import il.co.dorrivan.dorrivan.utils.delay
import il.co.dorrivan.dorrivan.utils.main
import il.co.dorrivan.dorrivan.utils.observeOnce
import kotlinx.coroutines.Dispatchers
import unnamed.ExtensionsUtils

class MainActivity : BaseActivity() {
  private var webView: NoSuggestionsWebView? = null
  private var webViewHaveBackOption = true
  var mainActivityViewModel: MainActivityViewModel? = null
  var doNavigateToLoadCardFragment = false

  fun onWebAppInterfaceSuccess() {
    UserSingleton.userLoginData?.hasCreditCard = true
    webViewHaveBackOption = true
    WaySignatureFragment.filledCreditCardOnce = true

    // Nothing navigates unless the web view is currently shown.
    webView?.let {
      if (it.isShown) {
        main {
          // Branches run in priority order and each returns, so a single success opens at most one
          // screen. The load-card screen wins only when no sign-form navigation is pending.
          if (doNavigateToLoadCardFragment && !doNavigateToSingForm) {
            closeWebView()
            ACTIVITY?.open(LoadCardFragment::class.java.newInstance(), null, null)
            doNavigateToLoadCardFragment = false
            return@main
          }

          supportFragmentManager.fragments.lastOrNull {
            it is QuestionChooseWay
          }?.let {
            closeWebView()
            doNavigateToSingForm = false
            val fragment =
              supportFragmentManager.fragments.lastOrNull { it is QuestionChooseWay } as? QuestionChooseWay

            // Agreement type ids are the way type ordinals shifted by one
            val type = QuestionChooseWay.types.lastOrNull {
              // Example: a wayType with ordinal 0 matches the type whose clientAgreementTypeID is
              // 1.
              it.clientAgreementTypeID == fragment?.wayType?.ordinal?.plus(1)
            }
            ACTIVITY?.open(
              WaySignatureFragment::class.java.newInstance(),
              bundleOf(
                "WITH_BACK" to true,
                "WAY_TYPE" to fragment?.wayType,
                "TITLE" to type?.name
              ),
              null
            )
            return@main
          }

          supportFragmentManager.fragments.lastOrNull { it is WaySignatureFragment }?.let {
            closeWebView()
            doNavigateToSingForm = false
            val fragment = supportFragmentManager.fragments.lastOrNull { it is WaySignatureFragment }
            (fragment as? WaySignatureFragment)?.withBack = true
            // onResume() is called directly so the existing signature screen picks up withBack =
            // true without being recreated.
            fragment?.onResume()
          }
        }
      }
    }
  }

  fun onWebAppInterfaceFailed(result: String) {
    OneButtonDialog(this, 11, errorRes = result).show()
  }

  internal fun orderStudioFromServer(
    timestamp: Long, club: Club,
    isOnlyCheckWithoutTransaction: Boolean,
    isApiCallSuccess: () -> Unit
  ) {
    try {
      showProgressBar()
      Repository.clubOrder(
        club,
        timestampFromDate = timestamp,
        isOnlyCheckWithoutTransaction = isOnlyCheckWithoutTransaction,
        onApiCallFailed = {
          Toast.makeText(this, "התרחשה שגיאה, אנא נסה שנית", Toast.LENGTH_SHORT)
            .show()
          dismissProgressBar()
        }) { errorCode, errorDescription ->
        if (errorCode == 0) {
          // The observer is attached before getOrdersFromList() runs below, so it receives the
          // refreshed list. It acts only on the order whose id matches the user's clubOrderNum.
          mainActivityViewModel?.orders?.observeOnce(this) { orders ->
            orders.firstOrNull { it.id.toString() == (UserSingleton.userLoginData?.clubOrderNum.toString()) }
              ?.let { order ->
                order.supplyDate?.let { supplyDate ->
                  ExtensionsUtils.toDateFromFormattedString(supplyDate)?.let { date ->
                    if (isClubInDistance(club, false)) {
                      // Entry is allowed once the class has started or when it starts within the hour
                      if (!ignoreDistance(club) && (!isClubInDistance(club, false) ||
                            (System.currentTimeMillis() - date.time) <= 0L &&
                            ((date.time - System.currentTimeMillis()) <= 0L ||
                              (date.time - System.currentTimeMillis()) > 3600000L))
                      ) {
                        showEnterClubDialog(club, "false", timestamp)
                        return@observeOnce
                      }
                      showEnterClubDialog(club, club.recordId ?: "false", timestamp)
                      mainActivityViewModel?.getOrdersFromList() ?: return@observeOnce
                    } else {
                      showEnterClubDialog(club, "false", timestamp)
                      return@observeOnce
                    }
                  }
                }
              }
          }
          mainActivityViewModel?.getOrdersFromList()
          isApiCallSuccess()
        } else {
          // Error code 0 means success. 4000 asks for confirmation instead of showing an error.
          if (errorCode == 4000) {
            OrderStudioDialog(
              this, this, club, type = OrderStudioDialog.OrderStudioDialogType.ORDER_CLASS_CONFIRMATION, title = "", subtitle = "", isSuccess = true, errorDesc = errorDescription, showCancel = false, callback = orderStudioCallback(this, timestamp, club, isApiCallSuccess)
            ).show()
          } else {
            showErrorDialog(errorDescription)
            dismissProgressBar()
          }
        }

      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  internal fun checkIfHaveCreditCard(
    isAllowEntry: Boolean,
    continuation: (hasCreditCard: Boolean) -> Unit
  ) {
    // When entry is not allowed, a credit card is required. Without one, the continuation is never
    // called and only an error message is posted. When entry is allowed, the continuation always
    // gets false, whether or not a card exists.
    if (!isAllowEntry) {
      if (UserSingleton.userLoginData?.hasCreditCard == true) {
        continuation(true)
      } else {
        mainActivityViewModel?.errorMessage?.postValue(Repository.app.getString(R.string.limit_is_over_no_cc))
      }
    } else {
      continuation(false)
    }

  }

  fun showOrderedClassDialog(timeStamp: Long, chosenClub: Club?) {
    try {
      // A missing club or club name ends here without observing orders.
      if (chosenClub == null || chosenClub.name == null) {
        return
      }

      mainActivityViewModel?.orders?.observeOnce(this) { orders ->
        orders.firstOrNull { it.id.toString() == (UserSingleton.userLoginData?.clubOrderNum.toString()) }
          ?.let { order ->
            order.supplyDate?.let { supplyDate ->

              ExtensionsUtils.toDateFromFormattedString(supplyDate)?.let { date ->
                if (isClubInDistance(chosenClub, false)) {
                  // Entry is allowed once the class has started or when it starts within the hour
                  if (!ignoreDistance(chosenClub) && (!isClubInDistance(chosenClub, false) ||
                        (System.currentTimeMillis() - date.time) <= 0L &&
                        ((date.time - System.currentTimeMillis()) <= 0L ||
                          (date.time - System.currentTimeMillis()) > 3600000L))
                  ) {
                    showEnterClubDialog(chosenClub, "false", timeStamp)
                    reloadCartFragment(chosenClub)
                    return@observeOnce
                  }
                  showEnterClubDialog(chosenClub, chosenClub.recordId ?: "false", timeStamp)
                  mainActivityViewModel?.getOrdersFromList()
                  main {
                    showOrderedClassDialogCoroutine(chosenClub)
                  }
                  reloadCartFragment(chosenClub)
                } else {
                  showEnterClubDialog(chosenClub, "false", timeStamp)
                  reloadCartFragment(chosenClub)
                  return@observeOnce
                }
              }
            }
          }
      }
      mainActivityViewModel?.getOrdersFromList() ?: return
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  fun reloadCartFragment(chosenClub: Club) {
    (getCurrentFragment() as? ClassesFragment)?.let {
      // The selected day is read before the fragment is popped, so it can be restored on the new
      // instance.
      val selectedDay = it.classesViewModel?.selectedDay

      getCurrentFragment()?.let { fragment ->
        popFragmentImmediate(fragment)
        // Re-adding waits 600 ms after the pop. Day restoration is skipped if no day was selected.
        delay(600, Dispatchers.Main) {
          addOrReplace(ClassesFragment(chosenClub, it.internalType), true, 0, null, true)
          main {
            (getCurrentFragment() as? ClassesFragment)?.classesViewModel?.selectDay(
              selectedDay ?: return@main
            )
          }
        }
      }

    }
  }


  fun showEnterClubDialog(club: Club, withHint: String, timeStamp: Long) {

    val enterFunc = enteredClubDialog(withHint, this, club, timeStamp)

    // Users with more than one product pick one first, and that dialog runs enterFunc. Everyone
    // else, including when userLoginData is null, enters directly.
    UserSingleton.userLoginData?.takeIf { it.moreThanOneProduct() }?.showEntryThroughProductDialog(
      club,
      UserSingleton.productType,
      this,
      enterFunc
    ) ?: enterFunc.invoke()
  }


}
