/*
 * Collects a phone number during registration, checks it as the user types and requests an SMS
 * verification code. Each edit updates isPhoneValid through the text watcher, and
 * checkIfValidDetails and enableSendBtn then restyle and lock or unlock the send button. The Enter
 * key or the button calls sendSmsClicked, which stores the number. verifyUserNumber then shows a
 * confirmation dialog whose action calls sendSms on the view model. The view model's smsSentData
 * result returns through the observer to onSendPhoneSuccess, which goes to code entry, shows an
 * error, opens the unregistered-number screen or offers a retry, and two fixed numbers log in
 * directly through doLogin.
 */
package il.co.dorrivan.dorrivan.fragments.registerSendCode

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.activities.registration.RegistrationActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.notRegistered.NotRegisterNumberV2Fragment
import il.co.dorrivan.dorrivan.fragments.registerInsertCode.RegisterInsertFragment
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import unnamed.disableCopyPaste
import unnamed.onSafeClickListener
import unnamed.removeSpaces

class RegisterSendFragment : BaseFragment() {
    /**
     * These getters look the view up on every access through requireView, so they may only be read
     * while the fragment's view exists; requireView throws otherwise.
     */
    private val rootLayout get() = requireView().findViewById<ConstraintLayout>(R.id.mainLayout)
    private val phoneNumberEditText get() = requireView().findViewById<EditText>(R.id.enter_phone_number)
    private val sendSmsButton get() = requireView().findViewById<ConstraintLayout>(R.id.r_send_sms_btn)
    private val backHome get() = requireView().findViewById<ImageView>(R.id.navigation_back_home)

    /**
     * Written only by the text watcher and read by sendSmsClicked and checkIfValidDetails; it
     * starts false, so sendSmsClicked does nothing until the watcher has seen a valid number.
     */
    var isPhoneValid = false
    /**
     * Null until initViewModel runs; every use goes through a safe call, so without a view model
     * sendSms simply skips the request.
     */
    private var viewModel: RegisterSenderViewModel? = null

    /**
     * The view model and its observer are set up before the listeners that can trigger sendSms, so
     * any result of a send is already observed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViewModel()
        setEditTextProperties()
        onClickListener()

    }

    private fun initViewModel() {
        // Scoped to this fragment, while the observer below is tied to viewLifecycleOwner and
        // stops receiving once the view is destroyed.
        viewModel =
            ViewModelProvider(this).get(RegisterSenderViewModel::class.java)
        viewModel?.smsSentData?.observe(viewLifecycleOwner) {
            // The result list holds the error number first and the error text second
            if(it is ArrayList<*>) {
                // For example, a list of "0" and a message reaches onSendPhoneSuccess as (0,
                // message) and moves on to code entry; any value that is not a list only hides the
                // progress bar shown by sendSms.
                onSendPhoneSuccess((it.first() as String).toInt(), it[1] as String)
            } else {
                App.instance.dismissProgressBar()
            }
        }
    }

    private fun setEditTextProperties() {
        phoneNumberEditText?.apply {
            // Phone keypad with suggestions turned off; the input flags are combined with a
            // bitwise or.
            inputType =
                InputType.TYPE_CLASS_PHONE or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

            disableCopyPaste()

            requestFocus()

            // Enter on key release follows the same path as the button; returning false leaves the
            // event unconsumed, so the field still handles the key itself.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                    sendSmsClicked()
                }
                false
            }

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Each edit re-runs App.isValidMobile on the whole current text and stores the
                    // result before the button is restyled, so the flag follows the latest
                    // content.
                    if (App.instance.isValidMobile(text.toString())) {
                        isPhoneValid = true
                        checkIfValidDetails()
                    } else {
                        isPhoneValid = false
                        checkIfValidDetails()
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                    // this@apply targets the edit text, because inside the object expression plain
                    // this is the TextWatcher.
                    this@apply.removeSpaces()
                }
            })
        }
    }


    private fun onClickListener() {
        // Both this click and the Enter key reach sendSmsClicked, which checks isPhoneValid again,
        // so the button's clickable state is not the only guard.
        sendSmsButton?.onSafeClickListener {
            sendSmsClicked()
        }
        backHome?.setOnClickListener {
            // Back closes the whole hosting activity rather than returning to an earlier fragment.
            activity?.finish()
        }
    }

    private fun sendSmsClicked() {
        // The validity flag and a network check must both pass, or the press does nothing; the
        // cast requires this fragment to be hosted by RegistrationActivity.
        if (isPhoneValid && app.isNetworkAvailable(activity as RegistrationActivity)) {
            // The number is kept in UserSingleton, which onSendPhoneSuccess compares with the two
            // fixed numbers, and in preferences under phone_number.
            UserSingleton.userPhone = phoneNumberEditText?.text.toString()
            val editor = app.prefs.edit()
            editor.putString("phone_number", phoneNumberEditText?.text.toString()).apply()

            verifyUserNumber()
        }
    }

    private fun onSendPhoneSuccess(errorNumber: Int, errorText: String) {
        // The progress bar shown by sendSms is hidden first, whatever the result code.
        app.dismissProgressBar()
        when (errorNumber) {
            0 -> {
                // Slides the whole layout down over half a second before the screen changes.
                YoYo.with(Techniques.SlideOutDown)
                    .duration(500)
                    .repeat(0)
                    .playOn(rootLayout)
                App.instance.hideKeyboard(activity)

                // Demo phone numbers skip the SMS code and log in directly
                if (UserSingleton.userPhone == "0512345678") {
                    // Each of the two fixed numbers has its own fixed member id, which is placed
                    // in UserSingleton and in preferences along with the current time before
                    // doLogin runs without any SMS code.
                    createDemoUser("202429")
                    updateUserDemoAvailableTime("202429")
                    doLogin()
                } else if (UserSingleton.userPhone == "0500000000") {
                    createDemoUser("208383")
                    updateUserDemoAvailableTime("208383")
                    doLogin()
                } else {
                    // Any other number continues to the screen where the received code is typed
                    // in.
                    ACTIVITY?.open(RegisterInsertFragment::class.java.newInstance(), null, null)
                }
            }

            // Code 171 only shows the returned text in a single-button error dialog, and the user
            // stays on this screen.
            171 -> {
                context?.run {
                    val messegeDialog = OneButtonDialog(
                        ACTIVITY,
                        OneButtonDialog.ERROR_OCCURED,
                        null,
                        null,
                        errorText,
                        null,
                        null
                    )
                    messegeDialog.show()
                    messegeDialog.setOnDismissListener {
                        messegeDialog.dismiss()

                    }

                }
            }

            2 -> {
                // Code 2 stores the field's current text again and then opens the
                // unregistered-number screen.
                UserSingleton.userPhone = phoneNumberEditText?.text.toString()
                ACTIVITY?.open(
                    NotRegisterNumberV2Fragment::class.java.newInstance(),
                    null,
                    null
                )
            }
            else -> {
                // Any other code offers two choices: the first reopens the confirmation dialog
                // through verifyUserNumber, and the second replaces the screen with a new
                // RegisterSendFragment, which starts with an empty field and isPhoneValid false.
                context?.run {
                    val codeVerificationDialog = TwoButtonDialog(
                        this,
                        TwoButtonDialog.TwoButtonDialogType.CODE_VERIFICATION_DIALOG,
                        errorText,
                        {
                            verifyUserNumber()
                        }, {
                            ACTIVITY?.replace(
                                RegisterSendFragment()
                            )
                        })
                    codeVerificationDialog.show()
                }
            }
        }
    }


    private fun updateUserDemoAvailableTime(id: String) {
        // Two separate edits, each applied asynchronously: the member id and the current
        // System.currentTimeMillis value are stored under fixed keys.
        app.prefs.edit().putString("member_id", id).apply()
        app.prefs.edit().putLong("user_demo_timestamp", System.currentTimeMillis()).apply()
    }


    private fun createDemoUser(id: String) {
        // Only the in-memory id is set here; preferences are written by
        // updateUserDemoAvailableTime.
        UserSingleton.userMemberId = id
    }

    private fun goToMainScreen() {
        (activity as? RegistrationActivity)?.let {
            it.startActivity(
                Intent(
                    it,
                    MainActivity::class.java
                )
            )
            it.finish()
        }
    }


    private fun doLogin() {
        try {
            // Login is skipped when offline, and the lambda passed to the check hides the progress
            // bar; any exception thrown while starting the login is only printed.
            if (app.isNetworkAvailable(activity) {
                    app.dismissProgressBar()
                }) {
                // Repository.login takes three callbacks: one gets an error code string and a
                // message, the second only hides the progress bar, and the third shows the
                // update-version dialog.
                Repository.login({ error, errmsg ->
                    when (error) {
                        "0" -> {
                            // On "0" the login fields are copied into UserSingleton, with empty
                            // strings in place of nulls; if userLoginData is null nothing is
                            // copied, but the app still moves to the main screen.
                            UserSingleton.userLoginData?.run {
                                UserSingleton.recordId = recordId ?: ""
                                UserSingleton.firstName = firstName ?: ""
                                UserSingleton.lastName = lastName ?: ""
                                UserSingleton.cardNumber = cardNumber ?: ""
                                UserSingleton.cardType = cardType ?: ""
                                UserSingleton.binId = binId ?: ""
                            }
                            goToMainScreen()
                        }
                        "1", "2", "3", "11", "12", "13", "14", "15" -> {
                            // These codes show the message in a dialog that back presses and
                            // outside taps cannot cancel, and the progress bar is hidden once the
                            // dialog is dismissed.
                            val loginErrorDialog = OneButtonDialog(
                                activity,
                                OneButtonDialog.ERROR_OCCURED,
                                null,
                                null,
                                errmsg.toString(),
                                null,
                                null
                            )
                            loginErrorDialog.show()
                            loginErrorDialog.setCancelable(false)

                            loginErrorDialog.setOnDismissListener {
                                app.dismissProgressBar()
                            }


                        }
                        "100", "101", "102", "103", "104", "105", "106" -> {
                            // Same handling as the group above: a non-cancelable message dialog
                            // that hides the progress bar on dismiss.
                            val loginErrorDialog = OneButtonDialog(
                                activity,
                                OneButtonDialog.ERROR_OCCURED,
                                null,
                                null,
                                errmsg.toString(),
                                null,
                                null
                            )
                            loginErrorDialog.show()
                            loginErrorDialog.setCancelable(false)


                            loginErrorDialog.setOnDismissListener {
                                app.dismissProgressBar()
                            }

                        }
                        else -> {
                            // Unlisted codes show the same dialog but set no dismiss listener, so
                            // the progress bar is not hidden from here.
                            val loginErrorDialog = OneButtonDialog(
                                activity,
                                OneButtonDialog.ERROR_OCCURED,
                                null,
                                null,
                                errmsg.toString(),
                                null,
                                null
                            )
                            loginErrorDialog.show()
                            loginErrorDialog.setCancelable(false)
                        }
                    }
                },
                    {
                        app.dismissProgressBar()
                    },
                    {
                        (activity as? RegistrationActivity)?.let {
                            // Shown only when the host is RegistrationActivity; the dialog is
                            // non-cancelable, so the user can leave it only through its own
                            // button.
                            val errorText = it.getString(R.string.please_update_version)
                            val uperadeVersionDialog =
                                OneButtonDialog(
                                    it,
                                    OneButtonDialog.UPDATE_VERSION,
                                    null,
                                    null,
                                    errorText,
                                    null,
                                    null
                                )
                            uperadeVersionDialog.setCancelable(false)
                            uperadeVersionDialog.show()


                        }
                    })

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    //------------------------------------------------------------------------------------------------------------------------------------------
    /*****************************************         Phone Verification Area               ************************************************/
    private fun verifyUserNumber() {
        // Closes the keyboard and then asks the user to confirm the number; sendSms runs only from
        // the dialog's action.
        App.instance.hideKeyboard(activity)
        context?.run {
            val dialog =
                TwoButtonDialog(
                    this,
                    TwoButtonDialog.TwoButtonDialogType.PHONE_VERIFICATION_DIALOG
                ) {
                    sendSms()
                }
            dialog.show()
        }
    }


    private fun sendSms() {
        // When offline nothing happens and no progress bar appears; otherwise the bar stays up
        // until the observer in initViewModel or onSendPhoneSuccess hides it.
        if (app.isNetworkAvailable(activity)) {

            with(app) {
                hideKeyboard(activity)
                showProgressBar(activity)
            }
            viewModel?.sendSms()
        }
    }


    /**
     * Public, and does nothing except map isPhoneValid onto enableSendBtn, so calling it again
     * reapplies the current button state.
     */
    fun checkIfValidDetails() {
        if (isPhoneValid) {

            enableSendBtn(true)
        } else
            enableSendBtn(false)
    }

    private fun enableSendBtn(isValid: Boolean) {
        // Does nothing once the view is gone; each widget is looked up on every call and styled as
        // active or inactive, and isClickable blocks taps on the button, while the Enter key path
        // depends only on isPhoneValid.
        view?.let { it ->
            if (isValid) {
                it.findViewById<TextView>(R.id.send_sms_btn)?.setTextColor(Color.parseColor("#ffffff"))
                it.findViewById<ConstraintLayout>(R.id.r_send_sms_btn)
                    ?.setBackgroundResource(R.drawable.ripple_effect)
                it.findViewById<ImageView>(R.id.send_sms_icon)
                    ?.setImageResource(R.drawable.sms_active_icon)
                it.findViewById<ImageView>(R.id.phone_icon)
                    ?.setImageResource(R.drawable.phone_icon_red)
                it.findViewById<ConstraintLayout>(R.id.r_send_sms_btn)?.isClickable = true
            } else {
                it.findViewById<TextView>(R.id.send_sms_btn)?.setTextColor(Color.parseColor("#a8abb4"))
                it.findViewById<ConstraintLayout>(R.id.r_send_sms_btn)
                    ?.setBackgroundResource(R.drawable.rounded_corners_blue_background)
                it.findViewById<ImageView>(R.id.send_sms_icon)
                    ?.setImageResource(R.drawable.sms_notactive_icon)
                it.findViewById<ImageView>(R.id.phone_icon)
                    ?.setImageResource(R.drawable.phone_icon_blue)
                it.findViewById<ConstraintLayout>(R.id.r_send_sms_btn)?.isClickable = false
            }
        }
    }

    /**
     * Supplies the layout resource for this screen through BaseFragment's getLayout.
     */
    override fun getLayout(): Int
        = R.layout.fragment_register_send_code

}
