/*
 * Runs the screen where the user types a four-digit verification code, one digit per box. Key and
 * text listeners move focus between the boxes and record in digitsValidationList which boxes hold
 * text. A change in the last box sends the joined code through Repository.verifyRecievedCode once
 * every box is filled. On success the member id is saved, and the fragment either logs in first or
 * opens the next activity directly; on failure the boxes shake and are cleared. Entering the page
 * runs a chain of delays: slide-in, slide-up, then the keyboard and a 60-second countdown, after
 * which the resend link appears.
 */
package il.co.dorrivan.dorrivan.fragments.registerInsertCode

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import cn.iwgang.countdownview.CountdownView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.health.HealthActivity
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.registerSendCode.RegisterSendFragment
import il.co.dorrivan.dorrivan.utils.CrashliticsAnswers
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton

import org.jetbrains.anko.support.v4.startActivity

import unnamed.delay
import unnamed.disableCopyPaste
import unnamed.valueOrEmpty
import unnamed.onSafeClickListener
import unnamed.show

class RegisterInsertFragment : BaseFragment() {

    lateinit var rootView : ViewGroup
    /**
     * Entry i is true while box i of edits holds text; allFieldsFull needs all four to be true
     * before anything is sent.
     */
    private var digitsValidationList : Array<Boolean> = arrayOf(false , false , false ,false)
    /**
     * One flag is shared by the key listeners of all four boxes, so a delete in any box blocks
     * delete handling in every box for 100 ms.
     */
    var deleteKeyHandled : Boolean = false
    /**
     * Set only in sendCodeIfValid; reading it before the first complete entry throws
     * UninitializedPropertyAccessException.
     */
    lateinit var code : String
    lateinit var userPhone : String

    override fun getLayout(): Int = R.layout.fragment_register_insert_code

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The edits getter and every view lookup go through rootView, so it must be assigned
        // before initEditTexts runs.
        rootView = view as ViewGroup
        initEditTexts()
        onClickListener()
        edits.forEach {
            it.disableCopyPaste()
        }
        onPageStart()
    }

    private fun onPageStart() {
        rootView.findViewById<CountdownView>(R.id.counterDown).show()
        YoYo.with(Techniques.SlideInLeft)
            .duration(1000)
            .repeat(0)
            .playOn(rootView.findViewById<ConstraintLayout>(R.id.loaderPage))
        setPageValues()
        onLoaderDone()
    }

    private fun onLoaderDone() {
        // The 1000 ms wait matches the SlideInLeft duration, so the slide-up starts after the
        // first animation ends.
        delay(1000){onFinishedSlideUp()}
    }

    private fun onFinishedSlideUp() {

        rootView.findViewById<ConstraintLayout>(R.id.loaderPage).show()
        loaderCountPage()
        onCodePageUp()
    }

    private fun onCodePageUp() {
        delay(1000) {
            openKeyboard()
            // openKeyboard waits a further 100 ms, so the keyboard appears about 2100 ms after
            // onPageStart.
            startCountDown()
        }
    }

    private fun initEditTexts() {
        edits.forEachIndexed { index, editText ->
            editText.setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // The delete key reports more than once per press, so focus moves back only once within 100 ms
                        if (!deleteKeyHandled) {
                            deleteKeyHandled = true
                            Handler().postDelayed({
                                deleteKeyHandled = false
                            }, 100)
                            if (index != 0) edits[index - 1].requestFocus()
                            // The flag is cleared even when the box is already empty; because the
                            // listener returns false, the EditText still handles the delete
                            // itself.
                            digitsValidationList[index] = false
                        }
                    }

                    return false
                }
            })
            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    val size = s.toString().length
                    if (size > 0) {
                        // A non-empty box passes focus on: typing in index 1 moves focus to index
                        // 2. Index 3 is the last box, so focus stays there.
                        if ((index) < (edits.size - 1)) {
                            edits[index + 1].requestFocus()
                        }
                    }
                    digitsValidationList[index] = s.toString().length > 0
                    // Only a change in the last box tries to send. If the boxes are filled out of
                    // order and the last one was filled earlier, nothing is sent until that box
                    // changes again.
                    if(index == edits.size - 1){
                        sendCodeIfValid()
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
    }

    fun sendCodeIfValid() {
        if(!allFieldsFull()) return
        code = assembleCode()
        sendVerification(code)
    }

    private fun assembleCode(): String {
        // Joins the box values in order with no separator, so the boxes 1, 2, 3, 4 give "1234".
        return edits.joinToString(separator = ""){it.valueOrEmpty}
    }

    private fun allFieldsFull(): Boolean {
        for(item in digitsValidationList){
            if(!item) return false
        }
        return true
    }
    private fun setPageValues() {
        // Reads the phone from UserSingleton.userPhone, not from this fragment's userPhone
        // property.
        rootView.findViewById<TextView>(R.id.user_name_tv).text = "למספר: ${UserSingleton.userPhone}"
    }

    private fun openKeyboard() {
        delay(100){
            app.showKeyboard(rootView.context, rootView.findViewById<EditText>(R.id.digitOne))
        }
    }

    private fun loaderCountPage() {
        try {
            YoYo.with(Techniques.SlideInUp)
                .duration(1000)
                .repeat(0)
                .playOn(rootView.findViewById<ConstraintLayout>(R.id.loaderPage))
        }catch (e : Exception)
        {
            e.printStackTrace()
        }
    }

    private fun shakeDigits(item : View) {
        try {
            YoYo.with(Techniques.Shake)
                .duration(1000)
                .repeat(0)
                .playOn(item)
        }catch (e : Exception)
        {
            e.printStackTrace()
        }
    }

    private fun startCountDown() {
        rootView.findViewById<CountdownView>(R.id.counterDown).show()
        // The countdown and the Handler below are separate 60000 ms timers; the resend text is
        // shown when the Handler fires, not when the countdown finishes.
        rootView.findViewById<CountdownView>(R.id.counterDown).start(60000)
        Handler().postDelayed({
        rootView.findViewById<TextView>(R.id.press_to_receive_new_code_text).show()
        }
        ,60000)
    }

    private fun onClickListener() {
        rootView.findViewById<TextView>(R.id.press_to_receive_new_code_text).onSafeClickListener { ACTIVITY?.replace(RegisterSendFragment()) }
    }

    /**
     * Builds a new list with four view lookups on every access; listOfNotNull leaves out any box
     * that is not found.
     */
    private val edits : List<EditText>
        get() = listOfNotNull(rootView.findViewById<EditText>(R.id.digitOne),
            rootView.findViewById<EditText>(R.id.digitTwo),
            rootView.findViewById<EditText>(R.id.digitThree),
            rootView.findViewById<EditText>(R.id.digitFour))

    private fun sendVerification(code: String) {
        try {
            // When the fragment is detached or there is no network, nothing is sent and the boxes
            // keep their digits.
            if (isAdded && app.isNetworkAvailable(activity)) {
                app.hideKeyboard(activity)
                // Waits 200 ms after hiding the keyboard, then shows the progress bar and calls
                // the repository on the main thread.
                Handler(Looper.getMainLooper()).postDelayed({
                    app.showProgressBar(activity)
                    // onVerifyCodeFail is passed as the failure callback and onVerifyCodeSuccess
                    // as the success callback.
                    Repository.verifyRecievedCode(false,code,
                        ::onVerifyCodeFail,
                        ::onVerifyCodeSuccess)
                },200)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onVerifyCodeSuccess(errorNumber: String?, msg: String?) {
        try {
            app.progressDialog?.dismiss()
            // Only the string "0" counts as success. Any other value, including null, opens a
            // dialog with msg whose second button returns to RegisterSendFragment.
            if (errorNumber == "0") {
                saveToSharePrefs()
                // A null userLoginData or firstName makes the first test false, since null is not
                // 0; login then runs only if recordId is empty.
                if (UserSingleton.userLoginData?.firstName?.length == 0 || UserSingleton.recordId.length == 0) {
                    app.showProgressBar(activity)
                    // Arguments are, in order, the login result handler, a failure handler that
                    // only hides the progress bar, and the version-update handler.
                    Repository.login(::onLoginSuccess, { app.dismissProgressBar() }, ::updateVersion)
                } else {
                    moveToMainOrHealth()
                }
            } else {
                context?.let {
                    TwoButtonDialog(it,TwoButtonDialog.TwoButtonDialogType.CODE_VERIFICATION_DIALOG,msg.orEmpty(),{},{
                        ACTIVITY?.replace(RegisterSendFragment())
                    }).show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun saveToSharePrefs() {
        // Stores UserSingleton.userMemberId under the "member_id" key.
        app.prefs.edit().putString("member_id", UserSingleton.userMemberId).apply()
    }


    private fun moveToMainOrHealth() {
        app.dismissProgressBar()
        if (isAdded) {
            // Either form flag set to true leads to HealthActivity; a null userLoginData leads to
            // MainActivity.
            if (UserSingleton.userLoginData?.showTermOfUseConditionStatementForm == true
                || UserSingleton.userLoginData?.showHealthConditionStatementForm == true) {
                startActivity<HealthActivity>()
            } else {
                startActivity<MainActivity>()
            }
            // Closing the hosting activity keeps Back from returning to the code screen.
            activity?.finish()
        }
    }

    fun onVerifyCodeFail() {
        app.progressDialog?.dismiss()
        clearAllFields()
    }

    private fun clearAllFields() {
        edits.forEach {
            shakeDigits(it)
            // Emptying each box fires its text watcher, which marks the box false; for the last
            // box, sendCodeIfValid returns at once.
            it.text = Editable.Factory.getInstance().newEditable("")
        }
        // Resets all four flags directly, so the state no longer depends on the watchers having
        // fired.
        digitsValidationList = arrayOf(false , false , false ,false)
        rootView.findViewById<EditText>(R.id.digitOne).isFocusable = true
        rootView.findViewById<EditText>(R.id.digitOne)?.requestFocus()
    }

    private fun updateVersion() {
        Log.i(":::update version", "")
        app.dismissProgressBar()
        context?.let {
            OneButtonDialog(activity, OneButtonDialog.UPDATE_VERSION,
                message = it.getString(R.string.please_update_version))
                .apply {
                    // Cannot be dismissed with Back, so the user cannot skip the update prompt.
                    setCancelable(false)
                    show()
                }
        }
    }

    private fun onLoginSuccess(errorCode: String?, msg: String?) {
        app.dismissProgressBar()
        // Copies the login fields into UserSingleton before errorCode is checked, so the copy also
        // happens when login reports an error.
        UserSingleton.userLoginData?.let {
            UserSingleton.apply {
                recordId = (it.recordId.orEmpty())
                firstName = (it.firstName.orEmpty())
                lastName = (it.lastName.orEmpty())
                cardNumber = (it.cardNumber.orEmpty())
                cardType = (it.cardType.orEmpty())
                binId = (it.binId.orEmpty())
            }
        }
        // Only "0" triggers the analytics calls and navigation; any other code shows an error
        // dialog with msg.
        if (errorCode == "0") {
            CrashliticsAnswers.signUpFabricCall()
            CrashliticsAnswers.loginFabricCall()
            moveToMainOrHealth()
        }
        else {
            OneButtonDialog(activity, OneButtonDialog.VERIFY_ERROR_OCCURED,
                message = msg.orEmpty())
                .apply {
                    show()
                    setOnDismissListener { dismiss() }
                }
        }
    }
}
