/*
 * Collects a signature for the chosen way type, builds a PDF agreement from it and the user's
 * details, and sends the PDF Base64-encoded to the repository. Arguments arrive through
 * onArguments, which stores the way type, title and back flag and then lays out the views.
 * onResume lays the views out again and wires the buttons. The signature pad's listener turns the
 * confirm and clear buttons on and off, and confirm is the only path that submits. The activity's
 * sign-form navigation flag is set in onViewCreated for premium users with no card who have not
 * filled one in yet, and it is cleared on stop or after a successful submit.
 */
package il.co.dorrivan.dorrivan.fragments.penaltyFragments

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.models.WayType
import il.co.dorrivan.dorrivan.utils.PDFFormUtils
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import il.co.dorrivan.dorrivan.utils.main
import com.github.gcacace.signaturepad.views.SignaturePad
import java.text.SimpleDateFormat
import java.util.Date
import unnamed.onSafeClickListener

class WaySignatureFragment: BaseFragment() {
    override var withBack = true
    private var wayType: WayType? = null
    private var title: String? = null
    private var signatureBitmap: Bitmap? = null
    private val description get() = requireView().findViewById<TextView>(R.id.text_description)
    private val userData get() = UserSingleton.userLoginData

    /**
     * Each key is applied only when it is present with the right type, so missing keys keep the
     * current values. initViews calls requireView, so this must run after the view exists.
     */
    override fun onArguments(bundle: Bundle) {
        super.onArguments(bundle)
        (bundle["WAY_TYPE"] as? WayType)?.let { wayType = it }
        (bundle[TITLE] as? String)?.let { title = it }
        (bundle["WITH_BACK"] as? Boolean)?.let { withBack = it }
        initViews()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        main {
            val user = UserSingleton.userLoginData
            // Matches only when the user is known to lack a card (a null user or a null flag does
            // not match), no card was filled in yet, and the way is premium. In that case the
            // toolbar is turned off and a web view is added.
            if(user?.hasCreditCard == false && !isFilledCreditCardOnce && wayType == WayType.PREMIUM) {
                getMainActivity()?.setDoNavigateToSingForm(true)
                getMainActivity()?.addWebView(false)
                setToolbar(false, false, requireView().findViewById(R.id.my_toolbar))
            }
        }
        // Keeps the side drawer shut while this screen is shown.
        getMainActivity()?.findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    override fun onResume() {
        super.onResume()
        initViews()
        setClickListeners()
        getMainActivity()?.dismissProgressBar()
    }

    override fun onStop() {
        super.onStop()
        // Clears the flag that onViewCreated may have set, so it does not stay on after this
        // screen stops.
        getMainActivity()?.setDoNavigateToSingForm(false)
    }

    private fun setClickListeners() {
        requireView().findViewById<TextView>(R.id.btn_confirm).onSafeClickListener {
            try {
                val signaturePad = requireView().findViewById<SignaturePad>(R.id.signaturePad)
                signatureBitmap = signaturePad?.signatureBitmap
                // Any missing input ends the click silently with nothing sent: a missing context,
                // mobile, signature or way type, or a null PDF. A missing passId becomes an empty
                // string, and the date is today's, formatted as day/month/year.
                val pdfFile =
                    PDFFormUtils.createPdfWayAgreementDorriVan(context ?: return@onSafeClickListener, userData?.passId ?: "",
                        userData?.mobile ?: return@onSafeClickListener, SimpleDateFormat("dd/MM/yyyy").format(Date()), signatureBitmap ?: return@onSafeClickListener
                        , wayType ?: return@onSafeClickListener)
                        ?: return@onSafeClickListener
                val pdfBase64 = PDFFormUtils.encodeFileToBase64String(pdfFile) ?: return@onSafeClickListener
                // Shown only once the request goes out, so a click that ends above leaves no
                // progress bar behind.
                getMainActivity()?.showProgressBar()
                // Both ids are the way type's ordinal plus one, so the first WayType constant is
                // sent as 1 and the second as 2.
                Repository.putClientWayChoice(wayType?.ordinal?.plus(1) ?: return@onSafeClickListener,
                    wayType?.ordinal?.plus(1) ?: return@onSafeClickListener, pdfBase64,
                    { errorCode, errorMessage ->
                        if(errorCode != "0" && !errorCode.isNullOrBlank())
                            // An error is shown only when the code is neither "0" nor null or
                            // blank; any of those counts as success.
                            OneButtonDialog(getMainActivity(), OneButtonDialog.ERROR_OCCURED, message = errorMessage.toString()).show()
                        else {
                            // On success the user record gets the same ordinal-plus-one id, the
                            // sign-form flag is cleared, the stack returns to the main screen and
                            // FIRST_REGISTER is stored as true.
                            userData?.clientWayChoiceTypeID = wayType?.ordinal?.plus(1)
                            getMainActivity()?.setDoNavigateToSingForm(false)
                            getMainActivity()?.popBackStack(MainScreenFragment())
                            app.prefs.edit().putBoolean(FIRST_REGISTER, true).apply()
                        }
                        // Runs after either branch, so the progress bar is dismissed whatever the
                        // response code.
                        getMainActivity()?.dismissProgressBar()
                    },
                    {
                        // The second callback is the failure path; it shows a fixed server-error
                        // message and also dismisses the progress bar.
                        OneButtonDialog(getMainActivity(), OneButtonDialog.ERROR_OCCURED, message = "שגיאת שרת, אנא פנה לfreefit").show()
                        getMainActivity()?.dismissProgressBar()
                    })
            } catch (e: Exception) {
                // Exceptions from the pad, the PDF steps or the request setup are only logged.
                e.printStackTrace()
            }
        }
        requireView().findViewById<TextView>(R.id.btn_clear).onSafeClickListener {
            requireView().findViewById<SignaturePad>(R.id.signaturePad)?.clear()
        }
        requireView().findViewById<View>(R.id.my_toolbar)?.findViewById<ImageView>(R.id.back_btn)?.onSafeClickListener {
            getMainActivity()?.onBackPressed()
        }
    }

    private fun initViews() {
        // The buttons start enabled only if the pad already holds a signature; a missing pad
        // counts as empty.
        setButtonsEnabled(requireView().findViewById<SignaturePad>(R.id.signaturePad)?.isEmpty == false)
        if(wayType == WayType.PREMIUM)
            description?.text = getString(R.string.way_signature_premium_description)
        else
            description?.text = getString(R.string.way_signature_basic_description)
        if (title != null) requireView().findViewById<View>(R.id.my_toolbar)
        .findViewById<TextView>(R.id.toolbar_tv)
        .text = title

        //Visibility
        if(((getMainActivity()?.supportFragmentManager?.fragments?.firstOrNull { it is QuestionChooseWay }) == null) && !isFilledCreditCardOnce) {
            // Both toolbar buttons hide when no QuestionChooseWay fragment is in the activity's
            // fragment manager and no card was filled in.
            requireView().findViewById<ImageView>(R.id.back_btn).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.navigation_btn).visibility = View.GONE
        } else {
            // Back shows whenever withBack is true; otherwise it shows only when exactly two
            // BaseFragments are present.
            requireView().findViewById<ImageView>(R.id.back_btn)?.visibility =
                if (!withBack) {
                    if ((getMainActivity()?.supportFragmentManager?.fragments?.filterIsInstance<BaseFragment>()?.size ?: 0) == 2) {
                        VISIBLE
                    } else GONE
                } else VISIBLE
            requireView().findViewById<ImageView>(R.id.navigation_btn)?.apply {
                // Navigation shows only when withBack is true and at least two BaseFragments are
                // present. For example, with withBack and a single BaseFragment it stays hidden.
                visibility = if (withBack) {
                    if ((getMainActivity()?.supportFragmentManager?.fragments?.filterIsInstance<BaseFragment>()?.size
                            ?: 0) >= 2
                    ) VISIBLE else GONE
                } else GONE
                // Restyled with the xx image at 0.7 by 0.6 scale and given the same back action as
                // the back button.
                setImageResource(R.drawable.xx)
                scaleX = 0.7f
                scaleY = 0.6f
                onSafeClickListener {
                    getMainActivity()?.onBackPressed()
                }
            }
        }
        // The title direction follows its first strong character.
        requireView().findViewById<View>(R.id.my_toolbar).findViewById<TextView>(R.id.toolbar_tv).textDirection = View.TEXT_DIRECTION_FIRST_STRONG

        // Prefills phone and id from the logged-in user; the passport row hides when passId is
        // null or blank.
        userData?.let {
            requireView().findViewById<EditText>(R.id.edit_text_phone)?.setText(it.mobile.toString())
            requireView().findViewById<EditText>(R.id.edit_text_id)?.setText(it.passId.toString())
            requireView().findViewById<LinearLayout>(R.id.layout_passport)?.visibility = if(it.passId.isNullOrBlank()) GONE else VISIBLE
        }
        // Set again on every initViews call. Starting a stroke enables the buttons and clearing
        // the pad disables them, so confirm is usable only with a drawn signature.
        requireView().findViewById<SignaturePad>(R.id.signaturePad)
            ?.setOnSignedListener(object : SignaturePad.OnSignedListener {
                override fun onStartSigning() {
                    setButtonsEnabled(true)
                }
                override fun onClear() {
                    setButtonsEnabled(false)
                }
                override fun onSigned() { }
            })
    }

    /**
     * Disabled buttons are also dimmed to 40% opacity.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        listOf<View>(
            requireView().findViewById<TextView>(R.id.btn_confirm),
            requireView().findViewById<TextView>(R.id.btn_clear)
        ).forEach {
            it.alpha = if(enabled) 1f else 0.4f
            it.isEnabled = enabled
        }
    }

    override fun getLayout(): Int = R.layout.fragment_way_signature

    companion object :
        BaseFragment.Comp(WaySignatureFragment::class.java) {
        val FIRST_REGISTER = "FirstRegister"
        /**
         * Shared by all instances. onViewCreated and initViews read it to decide whether to start
         * the card flow and whether to hide the toolbar buttons.
         */
        var isFilledCreditCardOnce = false
    }
}

/**
 * Bundle key for the toolbar title, read in onArguments.
 */
const val TITLE = "TITLE"
