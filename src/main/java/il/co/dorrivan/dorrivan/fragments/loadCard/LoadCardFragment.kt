/*
 * Runs a screen for adding money to a prepaid card: the user picks an amount and charges a stored
 * credit card, or redeems a voucher code. A chosen amount goes from SumAdapter into onSumClicked,
 * which writes it into the choose_amount text and enables load_card_btn. The load button later
 * reads that same text back as the amount to charge. Users without a stored card get a WebView
 * from addWebView, and its page reports back through the WebAppInterface bridge. Voucher
 * redemption runs checkVoucher, then updateCompanyClient, then login, each started from the
 * previous response handler, while webView and the navigation flags carry state between button
 * handlers and bridge callbacks.
 */
package il.co.dorrivan.dorrivan.fragments.loadCard

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.SharedViewModel
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.activities.registration.RegistrationActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.QuestionChooseWay
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WaySignatureFragment
import il.co.dorrivan.dorrivan.utils.CrashliticsAnswers
import il.co.dorrivan.dorrivan.utils.KeyboardEvents
import il.co.dorrivan.dorrivan.utils.NoSuggestionsWebView
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import il.co.dorrivan.dorrivan.utils.main

import net.cachapa.expandablelayout.ExpandableLayout

import org.json.JSONObject

import unnamed.gone
import unnamed.onSafeClickListener
import unnamed.show

class LoadCardFragment : BaseFragment() {
    /**
     * Set only when the credit-card WebView is opened from the load button's card-request dialog;
     * onWebAppInterfaceSuccess reads it to open a fresh LoadCardFragment, then clears it.
     */
    private var doNavigateToLoadCardFragment = false
    /**
     * Checked together with doNavigateToLoadCardFragment in onWebAppInterfaceSuccess; the two
     * signature-form branches there reset it to false.
     */
    private var doNavigateToSingForm = false

    /**
     * Bridge exposed to the card page's JavaScript; it only parses the page's message and hands
     * off to the two lambdas that addWebView supplies.
     */
    inner class WebAppInterface(
            private val onFailed: (String) -> Unit,
            private val onSuccess: () -> Unit,
    ) {
        /**
         * Without this annotation the method is not callable from page JavaScript. Such calls
         * arrive on a WebView background thread, not the UI thread, which is why both paths do
         * their view work inside main { }.
         */
        @JavascriptInterface
        @Suppress("unused")
        fun doNativeFunction(toast: String) {
            // The page must send a JSON object text; org.json throws on malformed text or when
            // "Message" or "Error" is missing, and then neither callback runs.
            val json = JSONObject(toast)
            val msg = json.get("Message")
            // Error is compared as text, so a numeric 0 and a string "0" both count as success:
            // {"Error":0,"Message":"x"} calls onSuccess, while {"Error":3,"Message":"x"} calls
            // onFailed("x").
            if (json.get("Error").toString() != "0") {
                onFailed(msg.toString())
            } else {
                onSuccess()
            }
        }
    }

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var sumAdapter: SumAdapter
    /**
     * Assigned in onViewCreated; most lookups here go through it with ?., so they quietly do
     * nothing if it is still null.
     */
    var rootView:ViewGroup?=null

    /**
     * Non-null only while the card page is attached to the activity's fragment_container;
     * addWebView builds it once, and closeWebView detaches it and sets it back to null so the next
     * call builds a new one.
     */
    private var webView: NoSuggestionsWebView? = null
    /**
     * When the keyboard hides while the activity's current fragment has a tag containing
     * "LoadCard", shared loadCardState moves from ENABLED to DISABLED; any other state is left as
     * it is.
     */
    private val keyboardEvents = object : KeyboardEvents() {
        override fun onKeyboardVisibility(isVisible: Boolean, keyboardHeight: Int) {
            ACTIVITY?.let { activity ->
                activity.currentFragment?.let {fragment ->
                    fragment.tag?.let { fragmentTag ->
                        if (fragmentTag.contains("LoadCard") && !isVisible) {
                            if (viewModel.loadCardState.value == SharedViewModel.LoadCardState.ENABLED) {
                                viewModel.setState(SharedViewModel.LoadCardState.DISABLED)
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Cleared when addWebView is called with withBackOption false, and set back to true on bridge
     * success.
     */
    private var webViewHaveBackOption: Boolean = true
    /**
     * Obtained with the activity as owner, so other fragments of the same activity share this
     * loadCardState.
     */
    lateinit var viewModel: SharedViewModel

    override fun getLayout(): Int {
        return R.layout.fragment_load_card
    }

    /**
     * rootView is assigned first because the init helpers look views up through it, and viewModel
     * is assigned before the keyboard listener starts because that callback reads it; without an
     * activity this throws.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rootView= view as ViewGroup

        activity?.let { activity ->
            ViewModelProvider(activity).get(SharedViewModel::class.java)?.let { viewModel ->
                this.viewModel = viewModel

                getMainActivity()?.addFragmentToList("load card")
                initViews(view)
                clickListeners()
                initToolbar()
                initAdapter()
                initVoucherTextWatcher()
                keyboardEvents.setKeyboardListener(view)
                view.onSafeClickListener { }
            } ?: throw Exception("Invalid Activity")
        } ?: throw Exception("Invalid Activity")
    }

    private fun initVoucherTextWatcher() {
        // Rejects any input that contains whitespace
        val inputFilter = InputFilter { source, start, end, dest, dstart, dend ->
            for (i in start until end) {
                if (Character.isWhitespace(source[i]))
                    // Returning "" drops the whole inserted chunk, not just its spaces, so pasting
                    // "AB 12" inserts nothing; returning null keeps the input as typed.
                    return@InputFilter ""
            }

            null
        }
        requireView().findViewById<EditText>(R.id.etVoucher)?.filters = arrayOf(inputFilter)

        val afterTextEvent = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Send is enabled only while the field holds at least one character; since the
                // filter blocks whitespace, spaces alone cannot enable it.
                rootView?.findViewById<TextView>(R.id.btnSendVoucher)?.isEnabled = !(s == null || s.isEmpty())
            }
        }
        rootView?.findViewById<EditText>(R.id.etVoucher)?.addTextChangedListener(afterTextEvent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with setKeyboardListener in onViewCreated, so the listener lives only as long as
        // this fragment's view.
        keyboardEvents.removeKeyboardListener(view)
    }

    /**
     * Shows the credit-card group only for a logged-in user and hides it otherwise; the load
     * button starts disabled until onSumClicked enables it.
     */
    private fun initViews(view: View) {

        if (UserSingleton.userLoginData == null) {
            // unregistered user
            try {
                rootView?.findViewById<Group>(R.id.creditCardGroup)?.gone()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (UserSingleton.userLoginData != null) {
            // registered user
            try {
                rootView?.findViewById<Group>(R.id.creditCardGroup)?.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        rootView?.findViewById<TextView>(R.id.load_card_btn)?.let {(changeButtonState(it, false)) }
    }

    private fun initAdapter() {
        val sumsList = ArrayList<Int>()
        // until 601 stops before 601, so the list is 200, 250, … 600: nine amounts in steps of 50.
        for (sum in 200 until 601 step 50) {
            sumsList.add(sum)
        }
        linearLayoutManager = LinearLayoutManager(activity)
        rootView?.findViewById<RecyclerView>(R.id.sumRecyclerView)?.layoutManager =linearLayoutManager

        // The adapter reports the tapped amount, which onSumClicked turns into the selected value.
        sumAdapter =
            SumAdapter(activity, sumsList) {
                onSumClicked(it)
            }
        rootView?.findViewById<RecyclerView>(R.id.sumRecyclerView)?.adapter =  sumAdapter
    }

    private fun initToolbar() {
        requireView().findViewById<ImageView>(R.id.back_btn)?.show()
        requireView().findViewById<ImageView>(R.id.navigation_btn)?.show()
        requireView().findViewById<TextView>(R.id.toolbar_tv)?.text = getString(R.string.self_lad_card)
    }

    private fun clickListeners() {
        rootView?.findViewById<TextView>(R.id.load_credit_card)?.let {
            it.onSafeClickListener(400) {
                rootView?.findViewById<ExpandableLayout>(R.id.Load_creditCard_expandable)?.let { expandBodyView ->
                    rootView?.findViewById<ImageView>(R.id.creditCard_arrow)?.let { expandArrowView ->
                        changeExpandedLayout(expandBodyView, expandArrowView)
                    }
                }
            }
        }

        rootView?.findViewById<TextView>(R.id.choose_amount)?.let {
            it.onSafeClickListener(400) {
                rootView?.findViewById<ExpandableLayout>(R.id.choose_amount_expandable)?.let { expandBodyView ->
                    rootView?.findViewById<ImageView>(R.id.choose_sum_arrow)?.let { expandArrowView ->
                        changeExpandedLayout(expandBodyView, expandArrowView)
                    }
                }
            }
        }

        rootView?.findViewById<TextView>(R.id.btnSendVoucher)?.let {
            it.onSafeClickListener(millis = 1000) {
                callCheckVoucherApi() // CheckVoucher API Call
            }
        }

        // Does nothing when there is no login data. With a stored card it confirms the amount
        // taken from the choose_amount text and then charges. Without one, it offers to open the
        // card-entry WebView.
        rootView?.findViewById<TextView>(R.id.load_card_btn)?.let {
            it.onSafeClickListener(millis = 1000) { clickedView ->
                if (UserSingleton.userLoginData != null) {
                    UserSingleton.userLoginData?.let { loginData ->
                        if (loginData.hasCreditCard == true) {
                            // The amount comes from the choose_amount text that onSumClicked set,
                            // e.g. 350, followed by the shekel symbol resource.
                            val message = "לתשומת לבך, פעולת ההטענה תחייבת אותך ב-" + rootView?.findViewById<TextView>(R.id.choose_amount)?.text + " " + context?.resources?.getString(R.string.shekel_symbol) + " באמצעות כרטיס האשראי."
                            context?.let { context ->
                                TwoButtonDialog(
                                    context,
                                    TwoButtonDialog.TwoButtonDialogType.ASK_FOR_CREDIT_CARD_USE,
                                    message,
                                    { dialog ->
                                        dialog.dismiss()
                                        // The first lambda is the confirm action and charges the
                                        // card; the second only dismisses.
                                        onLoadCardClicked(clickedView)
                                    },
                                    { dialog -> dialog.dismiss() }
                                ).show()
                            }
                        } else {
                            context?.let { context ->
                                TwoButtonDialog(
                                    context,
                                    TwoButtonDialog.TwoButtonDialogType.REQUEST_CREDIT_CARD,
                                    "אליך להזין כרטיס אשראי על מנת להטעין באמצעות כרטיס אשראי",
                                    { dialog -> dialog.dismiss() },
                                    { dialog ->
                                        dialog.dismiss()
                                        // In this dialog the button roles are reversed: the second
                                        // lambda opens the WebView and sets the flag, so bridge
                                        // success reopens this screen.
                                        doNavigateToLoadCardFragment = true
                                        addWebView()
                                    }
                                ).show()
                            }
                        }
                    }
                }
            }
        }

        rootView?.findViewById<ImageView>(R.id.navigation_btn)?.let {
            it.onSafeClickListener {
                getMainActivity()?.checkDrawer()
            }
        }

        rootView?.findViewById<ImageView>(R.id.back_btn)?.let {
            it.onSafeClickListener {
                getMainActivity()?.onBackPressed()
            }
        }
    }

    /**
     * Toggles the activity drawer on the END side, hiding the keyboard before opening; the
     * WebView's navigation button uses it.
     */
    private fun checkDrawer() {
        (activity as MainActivity).let {
            val drawerLayout: DrawerLayout? = it.findViewById(R.id.drawer_layout)
            drawerLayout?.let { drawer ->
                if (drawer.isDrawerOpen(Gravity.END)) {
                    drawer.closeDrawer(Gravity.END)
                } else {
                    app.hideKeyboard(it)
                    drawer.openDrawer(Gravity.END)
                }
            }
        }
    }

    /**
     * Shows the progress bar, and on the first call builds the WebView over the fragment container
     * and loads the card page with id, phone and app.token as query values; the page-finished
     * callback hides the progress bar again.
     */
    private fun addWebView(withBackOption: Boolean = true) {
        getMainActivity()?.showProgressBar()
        try {
            // Taken from login data first; the prefs fallback below runs when a value is null or
            // empty, and an absent pref gives "".
            var id: String? = UserSingleton.userLoginData?.recordId
            var phone: String? = UserSingleton.userLoginData?.mobile

            if (webView == null) {
                getMainActivity()?.findViewById<View>(R.id.toolbar_container)?.show()
                getMainActivity()?.findViewById<Group>(R.id.toolbar_group)?.show()
                requireView().findViewById<TextView>(R.id.toolbar_tv).text = getString(R.string.credit_card_info)

                val navigateButton = getMainActivity()?.findViewById<View>(R.id.toolbar_container)?.findViewById<ImageView>(R.id.navigation_btn)


                // When the activity holds a QuestionChooseWay or a WaySignatureFragment, the
                // navigation button becomes a smaller close icon that runs closeWebView; otherwise
                // it keeps the side-nav icon and toggles the drawer.
                if (getMainActivity()?.supportFragmentManager?.fragments?.firstOrNull { frag -> frag is QuestionChooseWay } != null || getMainActivity()?.supportFragmentManager?.fragments?.firstOrNull { frag -> frag is WaySignatureFragment } != null) {
                    navigateButton?.setImageResource(R.drawable.xx)
                    navigateButton?.scaleX = 0.7f
                    navigateButton?.scaleY = 0.6f
                    navigateButton?.onSafeClickListener {
                        closeWebView()
                    }
                } else {
                    navigateButton?.setImageResource(R.drawable.side_nav_icon)
                    navigateButton?.scaleX =1f
                    navigateButton?.scaleY =1f
                    navigateButton?.onSafeClickListener {
                        checkDrawer()
                    }
                }

                // With withBackOption false, both toolbar buttons are hidden and
                // webViewHaveBackOption stays false until bridge success resets it.
                if (!withBackOption) {
                    webViewHaveBackOption = withBackOption
                    navigateButton?.visibility = View.GONE
                    getMainActivity()?.findViewById<View>(R.id.toolbar_container)?.findViewById<ImageView>(R.id.back_btn)?.visibility = View.GONE
                }
                // The view is added to the activity's fragment_container, not to this fragment's
                // layout, so closeWebView has to remove it from that container.
                webView = NoSuggestionsWebView(requireContext()).apply {
                    with(settings) {
                        javaScriptEnabled = true
                        // Stored form data is cleared, and password and form saving are turned
                        // off, so card fields typed on the page are not kept by the WebView.
                        WebViewDatabase.getInstance(requireContext())?.clearFormData()
                        savePassword = false
                        saveFormData = false
                    }
                    setBackgroundColor(Color.parseColor("#061a3e"))
                    // "Android" is the name the page's JavaScript uses to call doNativeFunction.
                    addJavascriptInterface(WebAppInterface({
                        onWebAppInterfaceFailed(it)
                    }, {
                        onWebAppInterfaceSuccess()
                    }), "Android")
                    layoutParams?.height = FrameLayout.LayoutParams.MATCH_PARENT
                    layoutParams?.width = FrameLayout.LayoutParams.MATCH_PARENT
                    getMainActivity()?.findViewById<FrameLayout>(R.id.fragment_container)?.addView(this)
                }


                if (id.isNullOrEmpty()) {
                    id = app.prefs?.getString("member_id", "")
                }

                if (phone.isNullOrEmpty()) {
                    phone = app.prefs?.getString("phone_number", "")
                }

                CrashliticsAnswers.webViewCall(id, phone, app.token)
                @Suppress("SpellCheckingInspection")
                webView?.loadUrl("https://dev.gymportal.example/Mobile/AppClientCard.aspx?ID=${id}&Phone=${phone}&Token=${app.token}")
            }

            // Assigned after loadUrl on every call, which replaces the client when the WebView
            // already exists; its onPageFinished is what hides the progress bar.
            webView?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    getMainActivity()?.dismissProgressBar()
                }
            }


        } catch (ex: Exception) {
            // Any failure while building or loading hides the progress bar and shows a short
            // Hebrew toast.
            ex.printStackTrace()
            getMainActivity()?.dismissProgressBar()
            Toast.makeText(requireActivity(), "קרתה תקלה, נסה שנית", Toast.LENGTH_SHORT).show()

        }

    }

    /**
     * Records in session state that a card now exists and sets
     * WaySignatureFragment.isFilledCreditCardOnce. Then, if the WebView is on screen, it picks one
     * branch in order: reopen LoadCardFragment, open a WaySignatureFragment for the latest
     * QuestionChooseWay, or refresh an existing WaySignatureFragment.
     */
    private fun onWebAppInterfaceSuccess() {
        UserSingleton.userLoginData?.hasCreditCard = true
        webViewHaveBackOption = true
        WaySignatureFragment.isFilledCreditCardOnce = true

        if (webView != null && webView?.isShown!!) {
            main {
                if (doNavigateToLoadCardFragment && !doNavigateToSingForm) {
                    closeWebView()
                    ACTIVITY?.open(LoadCardFragment::class.java.newInstance(), null, null)
                    doNavigateToLoadCardFragment = false

                } else if (getMainActivity()?.supportFragmentManager?.fragments?.findLast { it -> it is QuestionChooseWay } != null) {
                    closeWebView()
                    doNavigateToSingForm = false

                    val fragment = getMainActivity()?.supportFragmentManager?.fragments?.findLast{ it -> it is QuestionChooseWay } as? QuestionChooseWay

                    // The type is matched by clientAgreementTypeID equal to wayType's ordinal plus
                    // one: ordinal 0 matches id 1, and ordinal 2 matches id 3.
                    val type = QuestionChooseWay.types.findLast { it.clientAgreementTypeID ==  fragment?.wayType?.ordinal?.let { ordinal -> ordinal + 1 } }

                    // WITH_BACK, WAY_TYPE and TITLE are the bundle keys the signature fragment
                    // receives; TITLE is null when no type matched.
                    ACTIVITY?.open(
                        WaySignatureFragment::class.java.newInstance(),
                        bundleOf("WITH_BACK" to true,
                            "WAY_TYPE" to  fragment?.wayType, "TITLE" to type?.name),
                        null
                    )
                } else if (getMainActivity()?.supportFragmentManager?.fragments?.findLast { it is WaySignatureFragment } != null) {
                    closeWebView()
                    doNavigateToSingForm = false
                    val fragment = getMainActivity()?.supportFragmentManager?.fragments?.findLast { it is WaySignatureFragment }
                    (fragment as? WaySignatureFragment)?.withBack = true
                    fragment?.onResume()
                }
            }
        }
    }

    /**
     * Shows the page's Message text in a LOAD_CARD_FAILED dialog, posted through main because
     * bridge calls do not arrive on the UI thread.
     */
    private fun onWebAppInterfaceFailed(result: String) {
        main {
            OneButtonDialog(
                getMainActivity(),
                OneButtonDialog.LOAD_CARD_FAILED,
                null,
                null,
                result,
                null,
                null
            ).show()
        }
    }

    /**
     * Hides and detaches the WebView, then clears and hides the toolbar title, container and
     * group. It uses requireActivity and requireView, so it throws if the fragment is no longer
     * attached.
     */
    private fun closeWebView() {
        webView?.gone()
        (requireActivity().findViewById<FrameLayout>(R.id.fragment_container)).removeView(webView)
        webView = null

        requireView().findViewById<TextView>(R.id.toolbar_tv).text = ""
        requireView().findViewById<TextView>(R.id.toolbar_tv).gone()
        requireActivity().findViewById<View>(R.id.toolbar_container).gone()
        requireActivity().findViewById<Group>(R.id.toolbar_group).gone()
    }

    /**
     * Sends the user's phone and a one-element list holding the typed code. A Map result is
     * unpacked and passed on; on request failure the code is cleared and a generic error dialog is
     * shown.
     */
    private fun callCheckVoucherApi() {
        getMainActivity()?.showProgressBar()
        Repository.checkVoucher(
            UserSingleton.userPhone,
            arrayListOf(requireView().findViewById<EditText>(R.id.etVoucher).text.toString()),
            { result, error, message ->
                result?.let { it ->
                    if (it is Map<*, *>) {
                        // A companyId that is not an Int, such as a Double, falls back to -1, and
                        // a missing isPaymentRequired falls back to false.
                        val companyId = it["companyId"] as? Int ?: -1
                        val isPaymentRequired = it["isPaymentRequired"] as? Boolean ?: false
                        // A null error becomes -1, which lands in the else branch of the handler.
                        handleCheckVoucherApiResponse(error?.toInt() ?: -1, companyId.toString(), requireView().findViewById<EditText>(R.id.etVoucher).text.toString(), isPaymentRequired)
                    }
                }
            },
            {
                getMainActivity()?.dismissProgressBar()
                Log.e("ERROR", "CheckVoucher API Call Failed in LoadCardFrag on callCheckVoucherApi")
                OneButtonDialog(getMainActivity(), OneButtonDialog.ERROR_OCCURED).run {
                    requireView().findViewById<EditText>(R.id.etVoucher).text.clear()
                    show()
                }
            }
        )
    }

    /**
     * A response of 0 stores the payment flag and continues to updateCompanyClient, 122 runs
     * checkVoucherLoaded, and 126 shows voucher_expired. Any other code, including -1, shows
     * voucher_code_invalid. Both dialogs are non-cancelable.
     */
    private fun handleCheckVoucherApiResponse(error: Int, companyId: String, voucherCode: String, isVoucherPaymentRequired: Boolean) {
        getMainActivity()?.dismissProgressBar()
        when (error) {
            0 -> {
                UserSingleton.isVoucherPaymentRequired = isVoucherPaymentRequired
                callUpdateCompanyClientAPI(voucherCode, companyId)
            }
            122 -> {
                checkVoucherLoaded(voucherCode)
            }
            126 -> {
                OneButtonDialog(activity, OneButtonDialog.ERROR_OCCURED, null, null, getString(R.string.voucher_expired), null, null).apply {
                    show()
                    setCancelable(false)
                }
            }
            else -> {
                OneButtonDialog(activity, OneButtonDialog.ERROR_OCCURED, null, null, getString(R.string.voucher_code_invalid), null, null).apply {
                    show()
                    setCancelable(false)
                }
            }
        }
    }

    /**
     * Requests the product list; on success it only hides the progress bar and clears the voucher
     * field, and on failure it shows a Hebrew server-error dialog.
     */
    private fun checkVoucherLoaded(voucherCode: String) {
        Repository.getAllProductsList(
            true,
            null,
            { _, _ ->
                App.instance.dismissProgressBar()
                requireView().findViewById<EditText>(R.id.etVoucher).text.clear()
            },
            {
                App.instance.dismissProgressBar()
                Log.e("ERROR", "getAllProductsList API Call Failed in LoadCardFragment on handleCheckVoucherApiResponse function")
                OneButtonDialog(activity, OneButtonDialog.ERROR_OCCURED, null, null, "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של ספורטיקו", null, null).show()
            }
        )
    }

    /**
     * Missing profile fields are sent as "NO DATA", genderId defaults to 1, and the voucher is
     * wrapped in a one-element list.
     */
    private fun callUpdateCompanyClientAPI(voucherCode: String, companyId: String) {
        App.instance.showProgressBar(activity)
        val hashMap = hashMapOf(
            "phone" to UserSingleton.userPhone,
            "clientId" to (UserSingleton.userLoginData?.recordId ?: ("NO DATA")),
            "firstName" to (UserSingleton.userLoginData?.firstName ?: ("NO DATA")),
            "lastName" to (UserSingleton.userLoginData?.lastName ?: ("NO DATA")),
            "email" to (UserSingleton.userLoginData?.email ?: ("NO DATA")),
            "genderId" to (UserSingleton.userLoginData?.genderId ?: 1),
            "listVoucherCode" to arrayListOf(voucherCode)
        )

        Repository.updateCompanyClient(
            hashMap,
            { result, message ->
                handleUpdateCompanyClientApiResponse(result?.toInt() ?: -1, message ?: ("NO DATA"), companyId)
            },
            {
                App.instance.dismissProgressBar()
                Log.e("ERROR", "UpdateCompanyClient API Call Failed in LoadCardFragment on callUpdateCompanyClientApi function")
                OneButtonDialog(activity, OneButtonDialog.ERROR_OCCURED, null, null, "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של ספורטיקו", null, null).show()
            }
        )
    }

    /**
     * Zero shows a non-cancelable success dialog whose dismissal clears the voucher field and runs
     * doLogin; any other code shows the server message.
     */
    private fun handleUpdateCompanyClientApiResponse(error: Int, message: String, companyId: String) {
        App.instance.dismissProgressBar()
        when (error) {
            0 -> {
                OneButtonDialog(activity, OneButtonDialog.LOAD_CARD_SUCCESS, null, null, "הזנת שובר בוצעה בהצלחה", null, null).apply {
                    setOnDismissListener {
                        requireView().findViewById<EditText>(R.id.etVoucher).text.clear()
                        doLogin(companyId)
                    }
                }.also {
                    it.show()
                    it.setCancelable(false)
                }
            }
            else -> {
                OneButtonDialog(activity, OneButtonDialog.ERROR_OCCURED, null, null, message, null, null).show()
            }
        }
    }

    private fun doLogin(companyId: String) {
        try {
            // Returns early without a network, and the lambda passed here hides the progress bar
            // in that case.
            if (!app.isNetworkAvailable(activity) { app.dismissProgressBar() }) return

            // On success it only hides the progress bar; on failure it shows a non-cancelable
            // Hebrew error dialog. The third callback shows the update dialog only when the host
            // is a RegistrationActivity.
            Repository.login(
                { _, _ ->
                    App.instance.dismissProgressBar()
                },
                {
                    Log.e("LoadCardFrag", "DEBUG: inside doLogin -> ON_FAIL")
                    App.instance.dismissProgressBar()
                    OneButtonDialog(activity, OneButtonDialog.ERROR_OCCURED, null, null, "משהו קרה 😔\nלא ניתן לבצע הזנת שובר", null, null).run {
                        show()
                        setCancelable(false)
                        setOnDismissListener {
                            App.instance.dismissProgressBar()
                        }
                    }
                },
                {
                    Log.e("LoadCardFrag", "DEBUG: inside doLogin -> UPDATE_VERSION")
                    (activity as? RegistrationActivity)?.let {
                        OneButtonDialog(it, OneButtonDialog.UPDATE_VERSION, null, null, it.getString(R.string.please_update_version), null, null).run {
                            setCancelable(false)
                            show()
                        }
                    }
                }
            )
        } catch (e: Exception) {
            // An exception thrown while starting the login call shows the same dialog the failure
            // callback uses.
            OneButtonDialog(activity, OneButtonDialog.ERROR_OCCURED, null, null, "משהו קרה 😔\nלא ניתן לבצע הזנת שובר", null, null).run {
                show()
                setCancelable(false)
                setOnDismissListener {
                    App.instance.dismissProgressBar()
                }
            }
            e.printStackTrace()
        }
    }

    /**
     * Acts only inside RegistrationActivity: it starts MainActivity and finishes the registration
     * activity.
     */
    fun goToMainScreen() {
        (activity as? RegistrationActivity)?.let {
            it.startActivity(Intent(it, MainActivity::class.java))
            it.finish()
        }
    }


    /**
     * The amount is sent as the choose_amount text. When the callback's error is null, blank or
     * "0", the amount is added to the cached prePaidAmount: "100" plus "250" is stored as "350.0".
     * The load button is re-enabled after either outcome.
     */
    fun onLoadCardClicked(view: View) {
        try {
            getMainActivity()?.showProgressBar()
            Repository.chargeClientCard(
                rootView?.findViewById<TextView>(R.id.choose_amount)?.text.toString(),
                { result, error, message ->
                    if ((error.isNullOrEmpty() && error.isNullOrBlank()) || error == "0") {
                        // Update prePaidAmount in UserSingleton
                        if (UserSingleton.userLoginData != null) {
                            (UserSingleton.userLoginData) ?.prePaidAmount =
                            (((UserSingleton.userLoginData)?.prePaidAmount?.toDouble()
                                ?: null)?.plus(rootView?.findViewById<TextView>(R.id.choose_amount)?.text.toString()
                                .toDouble())).toString()
                        }
                    }

                    // Arguments shift here: the callback's result becomes onLoadCardSuccess's
                    // errorNumber, and message becomes the dialog text.
                    onLoadCardSuccess(view, result, error, message)
                    rootView?.findViewById<TextView>(R.id.load_card_btn)?.let {(changeButtonState( it, true)) }
                },
                {
                    getMainActivity()?.dismissProgressBar()
                    rootView?.findViewById<TextView>(R.id.load_card_btn)?.let {(changeButtonState( it, true)) }
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the keyboard, then toggles the section and rotates its arrow to 0° or 180° over 200
     * ms. Opening the amount section resets the label to its hint and disables the load button, so
     * an amount must be picked again.
     */
    private fun changeExpandedLayout(expandedView: ExpandableLayout, arrow: ImageView) {
        app.hideKeyboard(activity)
        if (expandedView.isExpanded) {
            expandedView.collapse()
            arrow.animate().apply {
                rotation(0f)
                duration = 200L
            }.start()
        } else {
            if (expandedView == rootView?.findViewById<ExpandableLayout>(R.id.choose_amount_expandable)) {
                // Reset sum to be loaded to hint
                rootView?.findViewById<TextView>(R.id.choose_amount)?.text = context?.getString(R.string.choose_load_amount)
                // Reset load to card button
                rootView?.findViewById<TextView>(R.id.load_card_btn)?.let {(changeButtonState( it, false)) }
            }

            expandedView.expand()
            arrow.animate().apply {
                rotation(180f)
                duration = 200L
            }.start()
        }
    }

    private fun changeButtonState(btn: TextView, isClickable: Boolean) {
        btn.isEnabled = isClickable
    }

    /**
     * An errorNumber of "0" shows the data text in a success dialog. Anything else shows the error
     * text with a retry button that calls onLoadCardClicked again, which re-reads the current
     * amount.
     */
    private fun onLoadCardSuccess(view: View, errorNumber: String?, error: String?, data: String?) {
        getMainActivity()?.dismissProgressBar()
        if (errorNumber == "0") {
            // success
            val oneButtonDialog = OneButtonDialog(activity, OneButtonDialog.LOAD_CARD_SUCCESS,null,null, data.toString(), null, null)
            oneButtonDialog.show()
            oneButtonDialog.setOnDismissListener {
                oneButtonDialog.dismiss()
            }
        } else {
            activity?.let {
                val twoButtonDialog = TwoButtonDialog(
                    it,
                    TwoButtonDialog.TwoButtonDialogType.LOAD_CARD_FAILED,
                    error.toString(),
                    { dialog ->
                        dialog.dismiss()
                        onLoadCardClicked(view)
                    })
                twoButtonDialog.show()

                twoButtonDialog.setOnDismissListener {
                    twoButtonDialog.dismiss()
                }
            }
        }
    }

    /**
     * Collapses the list, writes the amount, e.g. 350, as the choose_amount text that the confirm
     * dialog and onLoadCardClicked read, and enables the load button.
     */
    private fun onSumClicked(sum: Int) {
        rootView?.findViewById<ExpandableLayout>(R.id.choose_amount_expandable)?.collapse()
        rootView?.findViewById<TextView>(R.id.choose_amount)?.text = sum.toString()
        rootView?.findViewById<TextView>(R.id.load_card_btn)?.let {(changeButtonState( it,true)) }
    }
}
