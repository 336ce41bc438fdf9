/*
 * Collects first name, last name, gender, email and an optional voucher, then registers the user's
 * phone through a chain of server calls and logs them in. The register button runs an optional
 * voucher check, then createCompanyClient, then updateCompanyClient with the form data. Once the
 * success dialog is dismissed, it stores the user data, calls verifyRecievedCode and login, and
 * opens MainActivity. Each step starts the next one only from its success callback, so a failure
 * or nonzero code stops the chain with a dialog. State shared along the chain lives in the
 * companyId, clientId and isVoucherValid fields, in UserSingleton, and in the
 * "VoucherAndCompanyIdPreferences" store, which seeds the voucher and company at start and is
 * cleared after login.
 */
package il.co.dorrivan.dorrivan.fragments.notRegistered

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.activities.registration.RegistrationActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.utils.DEFAULT_COMPANY_ID
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton

/**
 * Navigation and the update dialog act only when the host activity is a RegistrationActivity;
 * otherwise those steps do nothing.
 */
class NotRegisterNumberV2Fragment : BaseFragment() {

    override fun getLayout(): Int {
        // Layout inflated by onCreateView; the views looked up in initViews must exist in it.
        return R.layout.fragment_not_register_number_v2
    }

    private lateinit var etFirstName: EditText
    private lateinit var etLastName: EditText
    private lateinit var btnGender: Button
    private lateinit var etEmail: EditText
    private lateinit var etVoucher: EditText
    private lateinit var btnRegister: Button
    private lateinit var cloudBubbleV2: TextView
    private lateinit var cloudTaleV2: ImageView
    private lateinit var btnBack: ImageView

    /**
     * Written by every validateFields run; the register button's enabled state mirrors it.
     */
    private var isAllFieldsValid: Boolean = false
    /**
     * Null means the voucher field stays visible for manual entry.
     */
    private var voucherCode: String? = null // This will store the voucher code that the user already had if he came from voucher flow
    /**
     * Loaded from preferences in initViews and replaced by the company returned from a successful
     * voucher check. It is the value sent to createCompanyClient.
     */
    private var companyId: Int = DEFAULT_COMPANY_ID // This will store the company id
    /**
     * Set only by callCheckVoucherApi, so it stays false when the voucher field is empty; doLogin
     * copies it into userLoginData.hasVouchers.
     */
    private var isVoucherValid: Boolean = false
    /**
     * Stays 0 until createCompanyClient answers with code 0; doLogin uses it as the fallback
     * recordId.
     */
    private var clientId: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(getLayout(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run first: the other two calls use the lateinit views it assigns. The prefilled
        // voucher text is set before the watchers are attached, so the space-stripping watcher
        // does not run on it.
        initViews(view)
        setOnClickListeners()
        initTextChangedListeners()
    }

    // Inits all views
    private fun initViews(view: View) {
        etFirstName = view.findViewById(R.id.etFirstName)
        etLastName = view.findViewById(R.id.etLastName)
        btnGender = view.findViewById(R.id.btnGender)
        etEmail = view.findViewById(R.id.etEmail)
        etVoucher = view.findViewById(R.id.etVoucher)
        btnRegister = view.findViewById(R.id.btnRegister)
        cloudBubbleV2 = view.findViewById(R.id.cloud_bubble_v2)
        cloudTaleV2 = view.findViewById(R.id.cloud_tale_v2)
        btnBack = view.findViewById(R.id.btnBackV2)

        // INITIAL VIEWS VALUES:
        cloudBubbleV2.visibility = View.GONE
        // Both parts of the hint bubble start hidden; only a tap on the voucher field shows them.
        cloudTaleV2.visibility = View.GONE

        //--------------------------------------------------------------------------------------------
        val sharedPreferences = requireActivity().getSharedPreferences("VoucherAndCompanyIdPreferences", Context.MODE_PRIVATE)

        // Retrieve voucher code and company ID from SharedPreferences
        voucherCode = sharedPreferences.getString("VoucherCode", null)
        // Falls back to DEFAULT_COMPANY_ID when the key is missing, for example after
        // clearVoucherCodeFromSP removed it.
        companyId = sharedPreferences.getInt("CompanyId", DEFAULT_COMPANY_ID)

        // A stored voucher hides the field but still fills it, so the register click still sees
        // non-empty text. That text is checked with the server and sent in the update request.
        if(voucherCode != null) { // In case we received here from voucher flow
            // Set the voucher code and hide the field
            etVoucher.visibility = View.GONE // Since the user already has voucher code then we dont need to show the insert input field
            etVoucher.text = Editable.Factory.getInstance().newEditable(voucherCode)
            Log.d("NotRegisterNumberV2Frag", "DEBUG: GOT VOUCHER !")
            Log.d("NotRegisterNumberV2Frag", "DEBUG: SO I HAVE COMPANY ID $companyId !")
        } else {
            etVoucher.visibility = View.VISIBLE
            Log.e("NotRegisterNumberV2Frag", "DEBUG: NO VOUCHER!")
        }
        //--------------------------------------------------------------------------------------------
    }

    // Sets all onClickListeners
    private fun setOnClickListeners() {
        // When click gender button
        btnGender.setOnClickListener {
            showGenderPicker()
        }

        etVoucher.setOnClickListener {
            showCloudWithAnimation()
        }

        btnBack.setOnClickListener {
            // Finishes the whole hosting activity, not just this fragment.
            activity?.finish()
        }

        btnRegister.setOnClickListener() {
            // With any voucher text, client creation waits for the voucher check and happens only
            // if the check returns true. With an empty field the check is skipped and companyId
            // keeps its preference value.
            if(etVoucher.text.toString().length > 0) {
                callCheckVoucherApi(object : VoucherCheckCallback {
                    override fun onVoucherCheckComplete(isValid: Boolean) {
                        if (isValid) {
                            callCreateCompanyClientApi()
                        }
                    }
                })
            } else {
                callCreateCompanyClientApi()
            }
        }
    }

    /**
     * Sends the voucher as a one-item list and reads companyId and isPaymentRequired from a map
     * result, defaulting to -1 and false. A missing error code becomes -1, which
     * handleCheckVoucherApiResponse treats as invalid.
     */
    private fun callCheckVoucherApi(callback: VoucherCheckCallback) {
        mainActivity?.showProgressBar()
        Repository.checkVoucher(
            listVoucherCode = arrayListOf(etVoucher.text.toString()),
            onSuccess = { result, error, message ->
                if (result !is Map<*, *>) {
                    // Any result that is not a map ends here without calling the callback, so
                    // registration does not go on.
                    return@checkVoucher
                }
                val companyIdReturned = result["companyId"] as? Int ?: -1
                val isPaymentRequired = result["isPaymentRequired"] as? Boolean ?: false
                isVoucherValid = handleCheckVoucherApiResponse(error?.toInt() ?: -1, companyIdReturned, isPaymentRequired)
                callback.onVoucherCheckComplete(isVoucherValid)
            },
            onFailure = {
                mainActivity?.dismissProgressBar()
                Log.e("ERROR", "API Call Failed NotRegisterV2Frag in callCheckVoucherApi function")
                val dialog = OneButtonDialog(activity, OneButtonDialog.ERROR_OCCURED)
                etVoucher.text.clear()
                dialog.show()
            })
    }

    /**
     * Code 0 accepts the voucher, stores the returned company and payment flag, and returns true.
     * Codes 122 and 126 each show their own fixed message. Every other code, including -1, shows a
     * third message; all rejections return false in a dialog that cannot be cancelled.
     */
    private fun handleCheckVoucherApiResponse(error: Int, companyIdReturned: Int,isPaymentRequired: Boolean): Boolean {
        when (error) {
            0 -> {
                // May store -1 when the server map had no usable companyId; that value is what
                // createCompanyClient then receives.
                companyId = companyIdReturned
                UserSingleton.isVoucherPaymentRequired = isPaymentRequired
                return true
            }
            122 -> {
                val dialog = OneButtonDialog(
                    activity,
                    OneButtonDialog.ERROR_OCCURED,
                    null,
                    null,
                    "השובר כבר מומש"
                )
                dialog.show()
                dialog.setCancelable(false)
                return false
            }
            126 -> {
                val dialog = OneButtonDialog(
                    activity,
                    OneButtonDialog.ERROR_OCCURED,
                    null,
                    null,
                    "השובר לא בתוקף"
                )
                dialog.show()
                dialog.setCancelable(false)
                return false
            }
            else -> {
                val dialog = OneButtonDialog(
                    activity,
                    OneButtonDialog.ERROR_OCCURED,
                    null,
                    null,
                    "מספר שובר אינו תקין"
                )
                dialog.show()
                dialog.setCancelable(false)
                return false
            }
        }
    }

    /**
     * Registers UserSingleton.userPhone under the current companyId. A non-Int result becomes
     * clientId -1, a null error becomes -1, and a null message becomes an empty string before the
     * handler runs.
     */
    fun callCreateCompanyClientApi() {
        // Show the progress bar
        app.showProgressBar(activity)

        Repository.createCompanyClient(
            UserSingleton.userPhone,
            companyId,
            onSuccess = { result, error, message ->
                val clientId = (result as? Int) ?: -1
                handleCreateCompanyClientApiResponse(error?.toInt() ?: -1, message ?: "", clientId)
            },
            onFailure = {
                App.instance.dismissProgressBar()
                Log.e("NotRegisterNumberV2Frag", "createCompanyClient API Call Failed in NotRegisterNumberV2Frag")
                val dialog = OneButtonDialog(activity, OneButtonDialog.ERROR_OCCURED, null, null, "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט")
                dialog.show()
            })
    }

    /**
     * Hides the progress bar in both branches. Only code 0 keeps the client id and moves on to the
     * update; any other code shows the server's message, which may be empty.
     */
    private fun handleCreateCompanyClientApiResponse(error: Int, message: String, clientId: Int) {
        App.instance.dismissProgressBar()
        when (error) {
            0 -> { // Success
                // Stored on the field so doLogin can use it when the login data has no recordId.
                this.clientId = clientId
                callUpdateCompanyClientApi(clientId)
            }
            else -> { // Other errors
                Log.e("ERROR", "GOT ERROR = $error ON CREATE_COMPANY_CLIENT_API")
                val dialog = OneButtonDialog(activity, OneButtonDialog.ERROR_OCCURED, null, null, message)
                dialog.show()
            }
        }
    }

    /**
     * Reads every form field when called, so edits made while earlier calls were running are
     * included. The callback's result is used as the error code, with null mapped to -1.
     */
    private fun callUpdateCompanyClientApi(clientId: Int) {
        App.instance.showProgressBar(activity)
        // Example: names Dana and Levi, a picked second gender option and voucher ABC give
        // genderId 2 and listVoucherCode ["ABC"]; with an empty voucher the list is [""].
        val requestData = hashMapOf<String, Any>(
            "phone" to UserSingleton.userPhone,
            "clientId" to clientId,
            "firstName" to etFirstName.text.toString(),
            "lastName" to etLastName.text.toString(),
            "email" to etEmail.text.toString(),
            "genderId" to getGenderId(btnGender.text.toString()),
            "listVoucherCode" to getVoucherCode(etVoucher.text.toString())
        )
        Repository.updateCompanyClient(
            requestData,
            onSuccess = { result, message ->
                handleUpdateCompanyClientApiResponse(result?.toInt() ?: -1, clientId)
            },
            onFailure = {
                App.instance.dismissProgressBar()
                Log.e("ERROR", "UpdateCompanyClient API Call Failed in NotRegisterNumberV2Frag in callUpdateCompanyClientApi function")
                val dialog = OneButtonDialog(activity, OneButtonDialog.ERROR_OCCURED, null, null, "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט")
                dialog.show()
            }
        )
    }

    /**
     * Always returns a one-item list, so the request key is never missing; "ABC" gives ["ABC"] and
     * "" gives [""].
     */
    private fun getVoucherCode(voucherCode: String): ArrayList<String> {
        val listVoucherCode = arrayListOf<String>()
        if(voucherCode.length > 0) {
            listVoucherCode.add(voucherCode)
        } else {
            listVoucherCode.add("")
        }
        return listVoucherCode
    }

    // Helper function to map gender text to its ID.
    private fun getGenderId(gender: String): Int {
        // Only the first picker option maps to 1; the second option and any other text, the
        // placeholder included, map to 2. validateFields keeps the placeholder from reaching here.
        return if (gender == "זכר") 1 else 2
    }

    /**
     * On code 0 the progress bar shown by callUpdateCompanyClientApi is left up. The login steps
     * start only when the success dialog is dismissed, and the dialog cannot be cancelled by back
     * or outside taps.
     */
    private fun handleUpdateCompanyClientApiResponse(error: Int, clientId: Int) {
        when (error) {
            0 -> {
                val dialog = OneButtonDialog(
                    activity,
                    OneButtonDialog.REGISTER_SUCCESS,
                    "ברוכים הבאים!",
                    null,
                    "שמחים שהצטרפת למשפחת פריפיט 🥳"
                )
                dialog.setOnDismissListener {
                    // Runs before doSetupForLogin, so the member id, email and gender are already
                    // in UserSingleton and preferences when the verify and login calls start.
                    createUser(clientId.toString())
                    doSetupForLogin()
                }
                dialog.show()
                dialog.setCancelable(false)
            }
            else -> {
                Log.e("ERROR", "GOT ERROR = $error ON UPDATE_COMPANY_CLIENT_API")
                val dialog = OneButtonDialog(activity, OneButtonDialog.ERROR_OCCURED, null, null, "משהו ישתבש ביצירת המשתמש אנא פנה לתמיכה")
                App.instance.dismissProgressBar()
                dialog.show()
            }
        }
    }

    /**
     * Fills UserSingleton from the new client id, the app token and the form. It persists the
     * member id and the current time in milliseconds to the app preferences.
     */
    private fun createUser(id: String) {
        UserSingleton.userMemberId = id
        UserSingleton.oneSignalPlayerId = app.token
        UserSingleton.email = etEmail.text.toString()
        UserSingleton.gender = getGenderId(btnGender.text.toString())
        // Two separate editors, each applied asynchronously; neither write depends on the other.
        app.prefs.edit().putString("member_id", UserSingleton.userMemberId).apply()
        app.prefs.edit().putLong("user_demo_timestamp", System.currentTimeMillis()).apply()
    }

    /**
     * verifyRecievedCode is called with a fixed code. Only a "0" reply moves on to login. The
     * listed codes show the server text from message, the second callback argument.
     */
    private fun doSetupForLogin() {
        // An exception thrown while starting the call lands in the catch below, which shows the
        // same message as onFailure.
        try {
            app.hideKeyboard(activity)

            //--------------------------------------------
            Repository.verifyRecievedCode(
                true, "9999",
                onFailure = {
                    Log.e("NotRegisterNumberV2Frag", "DEBUG: inside doSetupForLogin -> ON_FAIL")
                    App.instance.dismissProgressBar()
                    val dialog = OneButtonDialog(
                        activity,
                        OneButtonDialog.ERROR_OCCURED,
                        null, null, "משהו קרה 😔\nלא ניתן לבצע הרשמה"
                    )
                    dialog.show()
                    dialog.setCancelable(false)
                    dialog.setOnDismissListener {
                        // Hides the progress bar again when the dialog is closed.
                        App.instance.dismissProgressBar()
                    }
                },
                onSuccess = { errorNumber, message ->
                    Log.d("NotRegisterNumberV2Frag", "DEBUG: inside doSetupForLogin -> ON_SUCCESS")
                    when (errorNumber) {
                        "0" -> {
                            //All is fine we can login
                            doLogin()
                        }
                        "1", "2", "3", "11", "12", "13", "14", "15", "100", "101", "102", "103",
                        "104",
                        "105", "106" -> {
                            // Shows the server's message; the progress bar stays up until the user
                            // closes the dialog.
                            Log.e("NotRegisterNumberV2Frag", "DEBUG: inside doSetupForLogin -> ON_SUCCESS")
                            val dialog = OneButtonDialog(
                                activity,
                                OneButtonDialog.ERROR_OCCURED,
                                null,
                                null,
                                message.toString()
                            )
                            dialog.show()
                            dialog.setCancelable(false)
                            dialog.setOnDismissListener {
                                App.instance.dismissProgressBar()
                            }
                        }
                    }
                })
            //--------------------------------------------
        } catch (e: Exception) { // In case we got error
            App.instance.dismissProgressBar()
            val dialog = OneButtonDialog(
                activity,
                OneButtonDialog.ERROR_OCCURED,
                null, null, "משהו קרה 😔\nלא ניתן לבצע הרשמה"
            )
            dialog.show()
            dialog.setCancelable(false)
            dialog.setOnDismissListener {
                App.instance.dismissProgressBar()
            }
            e.printStackTrace()
        }
    }

    /**
     * Login starts only when isNetworkAvailable returns true; the lambda passed to it dismisses
     * the progress bar. A "0" reply copies the login data into UserSingleton, clears the stored
     * voucher and opens the main screen; other replies show the server message.
     */
    private fun doLogin() {
        try {
            if (app.isNetworkAvailable(activity) {
                    app.dismissProgressBar()
                }) {
                Repository.login(
                    onSuccess = { errorNumber, message ->
                        Log.d("NotRegisterNumberV2Frag", "DEBUG: inside doLogin -> ON_SUCCESS")

                        when (errorNumber) {
                            "0" -> { // All is fine, we can go to main screen
                                // Copies from the login data only when it is non-null, with
                                // fallbacks for missing fields. For example, a null recordId with
                                // clientId 57 gives "57", and a null card number gives "".
                                UserSingleton.userLoginData?.let {
                                    UserSingleton.recordId = it.recordId ?: clientId.toString()
                                    UserSingleton.firstName = it.firstName ?: ""
                                    UserSingleton.lastName = it.lastName ?: ""
                                    UserSingleton.gender = it.genderId
                                    UserSingleton.email = it.email ?: ""
                                    // Taken from this screen's voucher check, not from the
                                    // server's login data.
                                    UserSingleton.userLoginData?.hasVouchers = isVoucherValid
                                    UserSingleton.cardNumber = it.cardNumber ?: ""
                                    UserSingleton.cardType = it.cardType ?: ""
                                    UserSingleton.binId = it.binId ?: ""
                                }

                                //  Clear voucher code and company ID after registration
                                val sharedPreferences =
                                    activity?.getSharedPreferences(
                                        "VoucherAndCompanyIdPreferences",
                                        Context.MODE_PRIVATE
                                    )
                                // Only when a voucher was stored; clearVoucherCodeFromSP then
                                // removes CompanyId as well.
                                if (sharedPreferences?.contains("VoucherCode") == true) {
                                    clearVoucherCodeFromSP()
                                }
                                goToMainScreen()
                            }
                            "1", "2", "3", "11", "12", "13", "14", "15", "100", "101", "102", "103",
                            "104",
                            "105", "106" -> {
                                // For the listed codes the progress bar is hidden when the dialog
                                // closes. The else branch shows the same kind of dialog without
                                // that listener.
                                val dialog = OneButtonDialog(
                                    activity,
                                    OneButtonDialog.ERROR_OCCURED,
                                    null,
                                    null,
                                    message.toString()
                                )
                                dialog.show()
                                dialog.setCancelable(false)
                                dialog.setOnDismissListener {
                                    App.instance.dismissProgressBar()
                                }
                            }
                            else -> {
                                val dialog = OneButtonDialog(
                                    activity,
                                    OneButtonDialog.ERROR_OCCURED,
                                    null,
                                    null,
                                    message.toString()
                                )
                                dialog.show()
                                dialog.setCancelable(false)
                            }
                        }
                    },
                    onFailure = {
                        Log.e("NotRegisterNumberV2Frag", "DEBUG: inside doLogin -> ON_FAIL")
                        App.instance.dismissProgressBar()
                        val dialog = OneButtonDialog(
                            activity,
                            OneButtonDialog.ERROR_OCCURED, null, null, "משהו קרה 😔\nלא ניתן לבצע הרשמה"
                        )
                        dialog.show()
                        dialog.setCancelable(false)
                        dialog.setOnDismissListener {
                            App.instance.dismissProgressBar()
                        }
                    },
                    onForceUpdate = {
                        Log.e("NotRegisterNumberV2Frag", "DEBUG: inside doLogin -> UPDATE_VERSION")
                        (activity as? RegistrationActivity)?.let { registrationActivity ->
                            val dialog = OneButtonDialog(registrationActivity, OneButtonDialog.UPDATE_VERSION, null, null, registrationActivity.getString(R.string.please_update_version))
                            // Shown only when the host is a RegistrationActivity and cannot be
                            // dismissed by back or outside taps.
                            dialog.setCancelable(false)
                            dialog.show()
                        }
                    })
            }
        } catch (e: Exception) {
            // Covers exceptions thrown while starting the network check or the login call; the
            // progress bar is hidden once the dialog is closed.
            val dialog = OneButtonDialog(
                activity,
                OneButtonDialog.ERROR_OCCURED,
                null,
                null,
                "שגיאת שרת\nלא ניתן לבצע התחברות"
            )
            dialog.show()
            dialog.setCancelable(false)
            dialog.setOnDismissListener {
                App.instance.dismissProgressBar()
            }
            e.printStackTrace()
        }
    }

    /**
     * Removes both keys in one editor; with no attached activity the safe calls make this a no-op
     * apart from the log line.
     */
    private fun clearVoucherCodeFromSP() {
        val sharedPreferences =
            activity?.getSharedPreferences("VoucherAndCompanyIdPreferences", Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        editor?.remove("VoucherCode")
        editor?.remove("CompanyId")
        editor?.apply()
        Log.d("NotRegisterNumberV2Frag", "Voucher code and Company ID cleared from SharedPreferences")
    }

    /**
     * Finishes the registration activity after starting MainActivity, so back does not return to
     * this form; any other host type leaves the screen as is.
     */
    private fun goToMainScreen() {
        // When function is completed , then go to main activity
        (activity as? RegistrationActivity)?.let {
            val intent = Intent(it, MainActivity::class.java)
            it.startActivity(intent)
            it.finish()
        }

    }

    // Initializes TextChangedListeners for validation
    private fun initTextChangedListeners() {
        // Listener for first name, last name and gender
        val nameWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every keystroke in either name field or a change of the gender button text re-runs
            // validateFields.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                validateFields()
            }
            override fun afterTextChanged(s: Editable?) {}
        }

        // Listener for email address validation, also on the voucher code (strips spaces in the
        // field typed in)
        val emailWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // One watcher serves both fields, so the Editable passed in is compared by
                // identity with the voucher's text to know which view to rewrite.
                val field = if (s === etVoucher.text) etVoucher else etEmail
                val email = s.toString().replace(" ", "")
                if (email != s.toString()) {
                    field.setText(email)
                    field.setSelection(email.length)
                }
                validateFields()
            }
            override fun afterTextChanged(s: Editable?) {}
        }

        etFirstName.addTextChangedListener(nameWatcher)
        etLastName.addTextChangedListener(nameWatcher)
        // The gender picker changes this button's text, so the form is re-validated after a
        // choice.
        btnGender.addTextChangedListener(nameWatcher)
        etEmail.addTextChangedListener(emailWatcher)
        etVoucher.addTextChangedListener(emailWatcher)

        // Initial validation
        validateFields()
    }

    // Gender picker dialog
    private fun showGenderPicker() {
        // The order matters: getGenderId maps only the first entry to 1.
        val genders = arrayOf("זכר", "נקבה")
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("בחר מגדר")
        builder.setItems(genders) { _, which ->
            btnGender.setText(genders[which])  // Update button text
        }
        builder.show()
    }

    // Function to show the cloud with animation
    private fun showCloudWithAnimation() {
        // Make the cloud visible
        cloudBubbleV2.visibility = View.VISIBLE
        cloudTaleV2.visibility = View.VISIBLE

        // Start animation: Fade in and then fade out after 1 second
        cloudBubbleV2.alpha = 0f
        // Fades in over 100 ms, waits 1000 ms, fades out over 300 ms, then hides, about 1.4 s in
        // all. A new tap resets alpha to 0 and starts the sequence again.
        cloudBubbleV2.animate()
            .alpha(1f)
            .setDuration(100)  // Fade-in duration
            .withEndAction {
                // After fade-in, fade-out after 1 second
                cloudBubbleV2.animate()
                    .alpha(0f)
                    .setDuration(300)  // Fade-out duration
                    .setStartDelay(1000)  // Delay before fade-out
                    .withEndAction {
                        // Hidden again so the bubble takes no space and receives no touches after
                        // fading.
                        cloudBubbleV2.visibility = View.GONE
                    }
            }

        // Start animation: Fade in and then fade out after 1 second
        cloudTaleV2.alpha = 0f
        // Same timings as the bubble, so both parts appear and disappear together.
        cloudTaleV2.animate()
            .alpha(1f)
            .setDuration(100)  // Fade-in duration
            .withEndAction {
                // After fade-in, fade-out after 1 second
                cloudTaleV2.animate()
                    .alpha(0f)
                    .setDuration(300)  // Fade-out duration
                    .setStartDelay(1000)  // Delay before fade-out
                    .withEndAction {
                        cloudTaleV2.visibility = View.GONE
                    }
            }
    }

    // Function to validate all fields
    private fun validateFields() {
        // Validate first name
        val isFirstNameValid = etFirstName.text.toString().trim().isNotEmpty()

        // Validate last name
        val isLastNameValid = etLastName.text.toString().trim().isNotEmpty()

        // Validate gender
        val isGenderValid = btnGender.text.toString() != "מגדר"

        // Validate email using regex pattern
        val isEmailValid = etEmail.text.toString().isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(etEmail.text.toString()).matches()

        // Update the button state and color based on validations
        isAllFieldsValid = isFirstNameValid && isLastNameValid && isGenderValid && isEmailValid
        // The voucher field is not part of this check, so an empty voucher still enables the
        // button. An email such as "a@b" fails the platform EMAIL_ADDRESS pattern and keeps the
        // button disabled.
        if (isAllFieldsValid) {
            btnRegister.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
            btnRegister.setTextColor(ContextCompat.getColor(requireContext(), R.color.white)) // Active button text color
            // A disabled button ignores clicks, so registration can only start from a complete
            // form.
            btnRegister.isEnabled = true
        } else {
            btnRegister.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.button_not_active_background)) // Inactive color
            btnRegister.setTextColor(ContextCompat.getColor(requireContext(), R.color.input_border)) // Inactive button text color
            btnRegister.isEnabled = false
        }
    }
}
