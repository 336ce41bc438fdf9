/*
 * Collects first name, last name, email and card number from a user whose phone is not yet
 * registered, and checks each field live as it is typed. Four watchers each set one boolean flag,
 * swap that field's icon, and then call checkIfValidDetails, which turns the send button on only
 * when all four flags hold. Tapping send either submits through Repository, behind a progress bar,
 * or shakes each failing field and lists it in a dialog. A shared view model state, changed by the
 * card field's focus and by the keyboard hiding, shows or hides the bubble group.
 */
package il.co.dorrivan.dorrivan.fragments.notRegistered

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.SharedViewModel
import il.co.dorrivan.dorrivan.activities.registration.RegistrationActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.registerInsertCode.RegisterInsertFragment
import il.co.dorrivan.dorrivan.utils.KeyboardEvents
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton

import unnamed.delay
import unnamed.disableCopyPaste
import unnamed.gone
import unnamed.onSafeClickListener
import unnamed.removeSpaces
import unnamed.show

class NotRegisterNumberFragment : BaseFragment() {

    private var rootView: ViewGroup? = null

    /**
     * One flag per field. Only the matching TextWatcher writes each flag, and sendUserClicked and
     * allFieldValid read them. All four start false, so the send button stays off until every
     * field has been edited into a valid state.
     */
    var nameChecked = false; var lastNameChecker = false; var cardChecker = false; var emailChecked = false

    /**
     * Each read goes through ViewModelProvider scoped to this fragment, so every access reaches
     * the one SharedViewModel kept for it, not a new copy.
     */
    private val sharedViewModel: SharedViewModel
        get() = ViewModelProvider(this).get(SharedViewModel::class.java)

    override fun getLayout() = R.layout.fragment_not_registered

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view is stored first because every helper called below finds its widgets through
        // rootView, and they all do nothing if it is null.
        rootView = view as ViewGroup?
        setObserverState()
        initEditTextListeners()
        clickListeners()
        rootView?.findViewById<EditText>(R.id.first_name)?.let { app.showKeyboard(activity, it) }
        initViews()
        disableCopyPasteAndEmojies()
        // This listener is paired with removeKeyboardListener in onDestroyView, so a recreated
        // view does not pile up listeners.
        keyboardEvents.setKeyboardListener(view)
        onFocusChange()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        keyboardEvents.removeKeyboardListener(view)
    }

    private fun initViews() {
        // The label text is joined in front of the phone number already stored in UserSingleton.
        rootView?.findViewById<TextView>(R.id.user_name_tv)?.text = "מס' הטלפון " + UserSingleton.userPhone
    }

    private fun disableCopyPasteAndEmojies() {
        rootView?.findViewById<EditText>(R.id.first_name)?.disableCopyPaste()
        rootView?.findViewById<EditText>(R.id.last_name)?.disableCopyPaste()
        rootView?.findViewById<EditText>(R.id.email)?.disableCopyPaste()
        rootView?.findViewById<EditText>(R.id.creditCard)?.disableCopyPaste()
    }

    private fun initEditTextListeners() {
        rootView?.findViewById<EditText>(R.id.first_name)?.let { requestInitialFocus(it) }
        // The watchers are attached only if all four fields are found. If any one of them is
        // missing, none of the fields gets a watcher.
        rootView?.findViewById<EditText>(R.id.first_name)?.let { first_name ->
            rootView?.findViewById<EditText>(R.id.last_name)?.let { last_name ->
                rootView?.findViewById<EditText>(R.id.email)?.let { email ->
                    rootView?.findViewById<EditText>(R.id.creditCard)?.let { radio_group ->
                        userInputListener(first_name, last_name, email, radio_group)
                    }
                }
            }
        }
    }

    private fun requestInitialFocus(editText: EditText?) {
        editText?.requestFocus()
    }

    fun userInputListener(firstName: EditText, lastName: EditText, email: EditText, cardNumber: EditText) {
        firstName.addTextChangedListener(firstNameChecker(firstName))
        lastName.addTextChangedListener(lastNameChecker(lastName))
        email.addTextChangedListener(emailChecker(email))
        cardNumber.addTextChangedListener(cardChecker(cardNumber))
    }

    private fun firstNameChecker(firstName: EditText): TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            firstName.removeSpaces()
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // The check runs on the trimmed text. "A" has length 1 and fails, while "Al" has
            // length 2 and passes. Either way the flag is updated before checkIfValidDetails reads
            // it.
            if (firstName.text.toString().trim().length > 1) {
                setFieldCorrect(FieldsHolder.FIRST_NAME); nameChecked = true; checkIfValidDetails()
            } else {
                setFieldInCorrect(FieldsHolder.FIRST_NAME); nameChecked = false; checkIfValidDetails()
            }
        }
    }

    private fun lastNameChecker(lastName: EditText): TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            lastName.removeSpaces()
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (lastName.text.toString().trim().length > 1) {
                setFieldCorrect(FieldsHolder.LAST_NAME); lastNameChecker = true; checkIfValidDetails()
            } else {
                setFieldInCorrect(FieldsHolder.LAST_NAME); lastNameChecker = false; checkIfValidDetails()
            }
        }
    }

    private fun emailChecker(email: EditText): TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            email.removeSpaces()
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Whether the address counts as valid is decided entirely by App.instance.isValidMail,
            // applied to the trimmed text.
            if (App.instance.isValidMail(email.text.toString().trim())) {
                setFieldCorrect(FieldsHolder.EMAIL); emailChecked = true; checkIfValidDetails()
            } else {
                setFieldInCorrect(FieldsHolder.EMAIL); emailChecked = false; checkIfValidDetails()
            }
        }
    }

    private fun cardChecker(cardNumber: EditText): TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            cardNumber.removeSpaces()
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // The card field needs at least 6 characters after trimming. "12345" fails and
            // "123456" passes. The digits themselves are not checked here.
            if (cardNumber.text.toString().trim().length >= 6) {
                setFieldCorrect(FieldsHolder.CARD_NUMBER); cardChecker = true; checkIfValidDetails()
            } else {
                setFieldInCorrect(FieldsHolder.CARD_NUMBER); cardChecker = false; checkIfValidDetails()
            }
        }
    }

    /**
     * Shows the red icon variant for the given field. An input type that is not one of the four
     * FieldsHolder constants is ignored.
     */
    fun setFieldCorrect(inputType: Int) {
        when (inputType) {
            FieldsHolder.FIRST_NAME -> rootView?.findViewById<ImageView>(R.id.first_name_icon)?.setIcon(R.drawable.user_icon_red)
            FieldsHolder.LAST_NAME -> rootView?.findViewById<ImageView>(R.id.last_name_icon)?.setIcon(R.drawable.user_icon_red)
            FieldsHolder.EMAIL -> rootView?.findViewById<ImageView>(R.id.email_icon)?.setIcon(R.drawable.mail_icon_red)
            FieldsHolder.CARD_NUMBER -> rootView?.findViewById<ImageView>(R.id.card_icon)?.setIcon(R.drawable.card_icon_red)
        }
    }

    /**
     * Mirror of setFieldCorrect: puts back the plain icon for the given field.
     */
    fun setFieldInCorrect(inputType: Int) {
        when (inputType) {
            FieldsHolder.FIRST_NAME -> rootView?.findViewById<ImageView>(R.id.first_name_icon)?.setIcon(R.drawable.user_icon)
            FieldsHolder.LAST_NAME -> rootView?.findViewById<ImageView>(R.id.last_name_icon)?.setIcon(R.drawable.user_icon)
            FieldsHolder.EMAIL -> rootView?.findViewById<ImageView>(R.id.email_icon)?.setIcon(R.drawable.mail_icon)
            FieldsHolder.CARD_NUMBER -> rootView?.findViewById<ImageView>(R.id.card_icon)?.setIcon(R.drawable.card_icon)
        }
    }

    private fun shakeIncorrectView(view: View) {
        try {
            // This is one shake of 700 ms with no repeats. Any exception from the animation
            // library is printed and not thrown further.
            YoYo.with(Techniques.Shake)
                .duration(700)
                .repeat(0)
                .playOn(view)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun ImageView.setIcon(drawable: Int) {
        this.setImageResource(drawable)
    }

    private fun sendUserClicked() {
        // Submission needs both all four flags and a network connection. If every field is valid
        // but there is no network, the dialog below opens with an empty message.
        if (allFieldValid() && App.instance.isNetworkAvailable(activity))
            sendUser()
        else {
            // Each failing field adds its label and a newline to this message. For example, if the
            // name and email fail, the message has two lines, in field order.
            var message = ""
            if (!nameChecked) {
                message = "$message${rootView?.context?.resources?.getString(R.string.first_name)}" + '\n'
                rootView?.findViewById<EditText>(R.id.first_name)?.let { shakeIncorrectView(it) }
            }
            if (!lastNameChecker) {
                message = "$message${rootView?.context?.resources?.getString(R.string.last_name)}" + '\n'
                rootView?.findViewById<EditText>(R.id.last_name)?.let { shakeIncorrectView(it) }
            }
            if (!emailChecked) {
                message = "$message${rootView?.context?.resources?.getString(R.string.email)}" + '\n'
                rootView?.findViewById<EditText>(R.id.email)?.let { shakeIncorrectView(it) }
            }
            if (!cardChecker) {
                message = "$message${rootView?.context?.resources?.getString(R.string.credit_card_hint)}" + '\n'
                rootView?.findViewById<EditText>(R.id.creditCard)?.let { shakeIncorrectView(it) }
            }
            val fieldsMissingDialog = OneButtonDialog(activity, OneButtonDialog.WRONG_DETAILS, message)
            fieldsMissingDialog.show()
        }
    }

    private fun sendUser() {
        try {
            App.instance.hideKeyboard(activity)
            // Turning the button off first stops a second tap from sending again while this
            // request is still running.
            enableSendBtn(false)
            // The cast assumes the host is RegistrationActivity. Any other host throws here, and
            // the catch below prints the error.
            this.app.showProgressBar(activity as RegistrationActivity)
            // The fields are read only after the 200 ms delay, so they hold whatever text is
            // present at that moment.
            delay(200) {
                val firstName = rootView?.findViewById<EditText>(R.id.first_name)?.text.toString()
                val lastName = rootView?.findViewById<EditText>(R.id.last_name)?.text.toString()
                val email = rootView?.findViewById<EditText>(R.id.email)?.text.toString()
                val creditCard = rootView?.findViewById<EditText>(R.id.creditCard)?.text

                // The first lambda sends errors to onNotRegisteredUserError. The second passes the
                // error number and message to onNotRegisteredUserSuccess.
                Repository.sendNotRegisteredUser(
                    firstName, lastName, email, creditCard.toString(),
                    { onNotRegisteredUserError() },
                    { errorNumber, message -> onNotRegisteredUserSuccess(errorNumber, message) })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun allFieldValid(): Boolean {
        return nameChecked && lastNameChecker && emailChecked && cardChecker
    }

    /**
     * Every watcher calls this after changing its flag, so the button always matches the latest
     * state of the four flags.
     */
    fun checkIfValidDetails() {
        if (allFieldValid())
            enableSendBtn(true)
        else
            enableSendBtn(false)
    }

    private fun enableSendBtn(isValid: Boolean) {
        rootView?.apply {
            // The button's text color, background tint and enabled state are all switched
            // together, so a button that looks inactive also cannot be clicked.
            this.findViewById<TextView>(R.id.send_details_btn)?.setTextColor(Color.parseColor(if (isValid) "#ffffff" else "#a8abb4"))
            this.findViewById<TextView>(R.id.send_details_btn)?.backgroundTintList =
                if (isValid) ContextCompat.getColorStateList(this.context, R.color.colorAccent) else ContextCompat.getColorStateList(this.context, R.color.button_not_active_background)
            this.findViewById<TextView>(R.id.send_details_btn)?.isEnabled = isValid
        }
    }

    private fun clickListeners() {
        rootView?.findViewById<TextView>(R.id.send_details_btn)?.onSafeClickListener {
            // When there is no network, the tap does nothing and no dialog is shown.
            if (app.isNetworkAvailable(activity))
                sendUserClicked()
        }
        rootView?.findViewById<ImageView>(R.id.back_btn)?.onSafeClickListener {
            activity?.onBackPressed()
        }
    }

    internal fun onNotRegisteredUserSuccess(errorNumber: String?, message: String?) {
        app.dismissProgressBar()
        // Only the error number "0" moves on to the code entry fragment. Any other value,
        // including null, shows the server message instead.
        if (errorNumber == "0")
            ACTIVITY?.open(RegisterInsertFragment::class.java.newInstance(), null, null)
        else {
            val failedForUserDialog = OneButtonDialog(activity, OneButtonDialog.VERIFY_ERROR_OCCURED, message = message ?: "")
            failedForUserDialog.show()
            failedForUserDialog.setOnDismissListener { failedForUserDialog.dismiss() }
            // The button stays off after a rejection until the next edit to a field runs
            // checkIfValidDetails again.
            enableSendBtn(false)
        }
    }

    /**
     * This handles a failed call rather than a rejection, so the button is turned back on and the
     * user can retry without editing anything.
     */
    internal fun onNotRegisteredUserError() {
        app.dismissProgressBar()
        enableSendBtn(true)
    }

    private fun onFocusChange() {
        // Focus on the card field sets ENABLED, which shows the bubble group through the observer.
        // Losing focus sets DISABLED, which hides it.
        rootView?.findViewById<EditText>(R.id.creditCard)?.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) sharedViewModel.setState(SharedViewModel.LoadCardState.DISABLED)
            else sharedViewModel.setState(SharedViewModel.LoadCardState.ENABLED)
        }
    }

    private fun setObserverState() {
        // The observer is tied to the view's lifecycle and only toggles the visibility of
        // bubble_group. It is the single place where the state becomes visible on screen.
        sharedViewModel.loadCardState.observe(viewLifecycleOwner, Observer { state ->
            rootView?.findViewById<Group>(R.id.bubble_group)?.also {
                if (state == SharedViewModel.LoadCardState.ENABLED)
                    it.show()
                else
                    it.gone()
            }
        })
    }

    /**
     * This is a property initializer, so it is built when the fragment is constructed, before
     * onViewCreated registers it.
     */
    private val keyboardEvents = object : KeyboardEvents() {
        override fun onKeyboardVisibility(isVisible: Boolean, keyboardHeight: Int) {
            // The bubble is hidden on keyboard close only while a fragment whose tag contains
            // "NotRegister" is the current one, and only if the state is currently ENABLED.
            if (ACTIVITY?.currentFragment?.tag?.contains("NotRegister") == true &&
                !isVisible && sharedViewModel.loadCardState.value == SharedViewModel.LoadCardState.ENABLED)
                sharedViewModel.setState(SharedViewModel.LoadCardState.DISABLED)
        }
    }
}
