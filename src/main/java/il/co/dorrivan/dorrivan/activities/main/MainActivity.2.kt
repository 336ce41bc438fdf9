package il.co.dorrivan.dorrivan.activities.main

import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.android.gms.location.LocationServices
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.BaseActivity
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.SharedViewModel
import il.co.dorrivan.dorrivan.dialogs.EnteredClubDialog
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.loadCard.LoadCardFragment
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WayDescriptionFragment
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WaySignatureFragment
import il.co.dorrivan.dorrivan.fragments.singleClubFragment.SingleClubFragment
import il.co.dorrivan.dorrivan.utils.CrashliticsAnswers
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import il.co.dorrivan.dorrivan.utils.background
import il.co.dorrivan.dorrivan.utils.main
import unnamed.delay
import unnamed.gone
import unnamed.hideKeyboard
import unnamed.onSafeClickListener
import unnamed.show

class MainActivity : BaseActivity() {

    val app = App.instance

    private var isMainScreenFragmentFullyLoaded = false

    var mainActivityViewModel: MainActivityViewModel? = null

    lateinit var sharedViewModel: SharedViewModel

    private fun observeMainActivityViewModelData() {
        mainActivityViewModel?.errorMessage?.observe(this) {
            if (it.isNotEmpty()) {
                showErrorDialog(it) {
                    hideErrorDialog()
                }
            }
        }

        mainActivityViewModel?.getMessagesesSuccesed?.observe(this) { succeeded ->
            if (succeeded == null || succeeded != 0) {
                findViewById<RelativeLayout>(R.id.messages_layout).isEnabled = false
            } else {
                findViewById<RelativeLayout>(R.id.messages_layout).isEnabled = true
            }
        }

        mainActivityViewModel?.clubEntrySuccessed?.observeForever {
            dismissProgressBar()
            if (it[0].toInt() == 0) {
                mainActivityViewModel?.reinitMainFragmentView?.postValue(true)
                EnteredClubDialog(
                    this,
                    clubEntryDetails = it[2],
                    enterClubDialogType = EnteredClubDialog.EnterClubDialogType.ENTERED_CLUB
                ).show()
                val currentFragment = currentFragment
                if (currentFragment is MainScreenFragment) {
                    currentFragment.updateUserPrePaidAmount()
                    currentFragment.onEnterClubSuccess(it[0], it[1])
                }
            } else {
                OneButtonDialog(
                    this, 3,
                    errorTitleStringResource = it[1]
                ).show()
            }
        }

        mainActivityViewModel?.extraInfoClicked?.observe(this) {
            sharedViewModel.clubId = it[0]
            sharedViewModel.clubName = it[1]
            sharedViewModel.terminal = it[2]
            sharedViewModel.binType = it[3]
            val bundle = bundleOf(
                "binType" to sharedViewModel.binType,
                "clubId" to sharedViewModel.clubId,
                "terminal" to sharedViewModel.terminal,
                "ClubName" to sharedViewModel.clubName
            )
            ACTIVITY?.open(SingleClubFragment::class.java.newInstance(), bundle, null)
        }

        mainActivityViewModel?.openProgressBar?.observe(this) {
            if (it) {
                showProgressBar()
            } else {
                dismissProgressBar()
            }
        }

        mainActivityViewModel?.dialogDismissed?.observe(this) {
            if (it) {
                sharedViewModel.setIsEnterClubDialogOpened(false)
            }
        }
    }

    private fun initUI() {
        initDrawerView()
        checkDrawerState()

        mainActivityViewModel?.setFusedLocationClient(
            LocationServices.getFusedLocationProviderClient(this)
        )

        clickListener()
        onDrawerItemClicked()

        whatsappFab?.onSafeClickListener {
            openWhatsAppDialog()
        }

        // open the main screen unless it is already in the back stack
        if (backstack.mapNotNull { it.name }.contains("MainScreenFragment")) {
            return
        }

        ACTIVITY?.open(MainScreenFragment::class.java.newInstance(), null, null)

        main {
            500L.delay {
                checkIsNeedToChooseWay()
            }
        }
    }

    fun checkIsNeedToChooseWay() {
        try {
            if (isUserDemo()) return
            if (UserSingleton.userLoginData?.clientWayChoiceTypeID != 0) return
            if (UserSingleton.userLoginData?.isPrepaid == true) return
            if (UserSingleton.userLoginData?.isSpecificSubscription == true) return
            if (supportFragmentManager.fragments.firstOrNull { it is WayDescriptionFragment } != null) return
            if (supportFragmentManager.fragments.firstOrNull { it is WaySignatureFragment } != null) return
            if (UserSingleton.userLoginData?.isClientCanChoiceWay == false) return
            if (UserSingleton.userLoginData?.isIgnoreLongWayChoice == false) {
                open(WayDescriptionFragment(), bundleOf(
                    "WITH_BACK" to false
                ))
                return
            }
            background {
                Repository.getClientChoiceWayTypes(
                    { _, _, _ ->
                        open(WaySignatureFragment(), bundleOf(
                            "WITH_BACK" to false
                        ))
                    },
                    { dismissProgressBar() }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setSharedViewModelObservers() {
        sharedViewModel.messagesList.observe(this) {
            numOfReadMessages = 0
            it?.let { list ->
                val prefs = app.prefs
                val set = prefs.getStringSet("read_message", HashSet())
                list.forEach { message ->
                    set?.forEach { id ->
                        if (id == message.id) {
                            message.isRead = true
                            numOfReadMessages++
                        }
                    }
                }
                val unReadMessage = list.size - numOfReadMessages
                if (unReadMessage >= 1) {
                    showNumberOfUnReadMessages(unReadMessage)
                }
            }
        }

        sharedViewModel.isEnterClubDialogOpened.observe(this) {
            if (it == true) {
                // reopen the enter club dialog when every needed club detail is set
                sharedViewModel.thePrice?.let { thePrice ->
                    sharedViewModel.clubName?.let { clubName ->
                        sharedViewModel.binType?.let { binType ->
                            sharedViewModel.terminal?.let { terminal ->
                                sharedViewModel.clubId?.let { clubId ->
                                    sharedViewModel.chosenClubEntry?.let { chosenClubEntry ->
                                        sharedViewModel.isLastEntryClicked?.let { isLastEntryClicked ->
                                            mainActivityViewModel?.openEnterClubDialog(
                                                thePrice,
                                                this,
                                                clubName,
                                                binType,
                                                terminal,
                                                clubId,
                                                chosenClubEntry,
                                                isLastEntryClicked,
                                                false,
                                                supportFragmentManager
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Log.i(
                    "::: enterCLub dialog",
                    "make null - " + mainActivityViewModel?.dialog.toString()
                )
                mainActivityViewModel?.dialog = null
            }
        }
    }

    override fun onPause() {
        super.onPause()
        app.hideKeyboard(this)
        hideKeyboard()
    }

    override fun onResume() {
        super.onResume()
        if (returnFromWeb) {
            dismissProgressBar()
            returnFromWeb = false
        }
        locationListener()
        isMainScreenFragmentFullyLoaded = true
    }

    override fun onDestroy() {
        super.onDestroy()
        app.hideKeyboard(this)
        Log.e("mainAct", "onDestroy")
        hideKeyboard()
    }

    fun onMainScreenFragmentLoaded() {
        if (isMainScreenFragmentFullyLoaded && UserSingleton.deepLinkToVoucher) {
            UserSingleton.deepLinkToVoucher = false
            open(LoadCardFragment())
        }
    }

    private var fragHistory: MutableList<String>? = mutableListOf()


    fun addFragmentToList(page: String) {
        fragHistory?.let { if (!it.contains(page)) {
            fragHistory?.add(page)
            CrashliticsAnswers.loginContentViewFabricCall(page)
            }
            }

        Log.i("", ":::onAttachFragment fragHistory:\n$fragHistory")
    }

    private fun showNumberOfUnReadMessages(number: Int) {
        findViewById<TextView>(R.id.messages_new_tv).show()
        findViewById<ImageView>(R.id.messages_new_icon).show()
        findViewById<TextView>(R.id.messages_new_tv).text = number.toString()
    }

    private fun hideNumberOfUnReedMessages() {
        findViewById<TextView>(R.id.messages_new_tv).gone()
        findViewById<ImageView>(R.id.messages_new_icon).gone()
    }

    private var numOfReadMessages = 0


    private var returnFromWeb = false
}
