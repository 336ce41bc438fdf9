/*
 * Shows a locally bundled terms page in a WebView and, once the user ticks the agreement box and
 * confirms, sends the terms statement and then logs the user in. The checkbox click flips
 * isTermsAccepted and enables or disables the confirm button to match. Confirming runs a callback
 * chain: sendTermsStatement leads to onSendTermsSuccess, which calls Repository.login, which leads
 * to onLoginSuccess and then moveToMain, or to updateVersion. The host HealthActivity's progress
 * bar is shown at the start of this chain and dismissed at each of its exits.
 */
package il.co.dorrivan.dorrivan.fragments.termsForm

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.health.HealthActivity
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.activities.registration.RegistrationActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.utils.CrashliticsAnswers
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton

import org.jetbrains.anko.internals.AnkoInternals

import unnamed.onSafeClickListener

class TermsFragment : BaseFragment() {

    /**
     * Safe cast: if the host is not a HealthActivity this is null, and every progress-bar or
     * finish call made through it does nothing.
     */
    val healthActivity: HealthActivity?
        get() = activity as? HealthActivity

    /**
     * Not written to savedInstanceState, so a newly created fragment starts unticked, which
     * matches the disabled button set in onViewCreated.
     */
    private var isTermsAccepted: Boolean = false

    override fun getLayout(): Int {
        return R.layout.fragment_terms
    }

    /**
     * Each of these getters looks the view up again on every access and is null before the view
     * exists or after it is destroyed, hence the ?. on every use.
     */
    private val editDetailsButton: TextView?
        get() = view?.findViewById(R.id.r_edit_details_btn)

    private val agreeToTerms: ImageView?
        get() = view?.findViewById(R.id.checkbox_i_agree_to_declaration)

    private val termsWebView: WebView?
        get() = view?.findViewById(R.id.terms1)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        healthActivity?.dismissProgressBar()

        // Confirming stays impossible until the checkbox handler sets isTermsAccepted to true.
        editDetailsButton?.isEnabled = false

        setClickListeners()

        // Both settings are applied before loadUrl so they are in effect for the asset page.
        termsWebView?.settings?.javaScriptEnabled = true

        termsWebView?.settings?.allowFileAccess = true

        termsWebView?.loadUrl("file:///android_asset/terms_2021.html")
    }

    //------------------------------------------------------------------------------------------------

    private fun setClickListeners() {

        // Each tap toggles the drawable, the flag and the confirm button together, so the three
        // always agree.
        agreeToTerms?.onSafeClickListener {

            if (!isTermsAccepted) {

                agreeToTerms?.setBackgroundResource(R.drawable.checkbox2)

                isTermsAccepted = true

                editDetailsButton?.isEnabled = true

            } else if (isTermsAccepted) {

                agreeToTerms?.setBackgroundResource(R.drawable.checkbox1)

                isTermsAccepted = false

                editDetailsButton?.isEnabled = false
            }
        }

        editDetailsButton?.onSafeClickListener {

            try {

                healthActivity?.showProgressBar()

                // Offline, closing the no-network message hides the progress bar.
                if (app.isNetworkAvailable(activity) { healthActivity?.dismissProgressBar() }) {

                    // The first callback only hides the progress bar; the result is handled by
                    // onSendTermsSuccess.
                    Repository.sendTermsStatement(
                        {
                            healthActivity?.dismissProgressBar()
                        }, ::onSendTermsSuccess
                    )
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    //------------------------------------------------------------------------------------------------

    private fun moveToMain() {

        // requireActivity would throw once the fragment is detached, so navigation is skipped if a
        // callback arrives late.
        if (isAdded) {

            healthActivity?.dismissProgressBar()

            AnkoInternals.internalStartActivity(requireActivity(), MainActivity::class.java, emptyArray<Pair<String, Any?>>())

            activity?.finish()
        }
    }

    /**
     * An errorNumber of "0" counts as success; any other value, including null, shows an error
     * dialog, using a fixed fallback text when error is null.
     */
    fun onSendTermsSuccess(errorNumber: String?, error: String?) {

        try {
            healthActivity?.dismissProgressBar()

            if (errorNumber == "0") {

                // Offline, no login starts, but the progress bar was already dismissed and the
                // flag below is still cleared.
                if (app.isNetworkAvailable(activity)) {

                    Repository.login(
                        ::onLoginSuccess,
                        { healthActivity?.dismissProgressBar() },
                        ::updateVersion
                    )
                }

                // Make sure the terms of use statement form is not shown to the user again
                UserSingleton.userLoginData?.showTermOfUseConditionStatementForm = false


            } else {
                OneButtonDialog(
                    activity = activity,
                    type = OneButtonDialog.ERROR_OCCURED,
                    message = error ?: "אירעה שגיאה"
                ).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //------------------------------------------------------------------------------------------------

    private fun onLoginSuccess(errorNumber: String?, message: String?) {

        healthActivity?.dismissProgressBar()

        // Copies the login data into the singleton before errorNumber is checked; any null field
        // becomes the text "null" through toString.
        UserSingleton.userLoginData?.let { userData ->
            UserSingleton.recordId = userData.recordId.toString()
            UserSingleton.firstName = userData.firstName.toString()
            UserSingleton.lastName = userData.lastName.toString()
            UserSingleton.cardNumber = userData.cardNumber.toString()
            UserSingleton.cardType = userData.cardType.toString()
            UserSingleton.binId = userData.binId.toString()
        }

        if (errorNumber == "0") {

            // Both events are recorded before leaving the screen, since moveToMain finishes the
            // activity.
            CrashliticsAnswers.signUpFabricCall()

            CrashliticsAnswers.loginFabricCall()

            moveToMain()

        } else {

            OneButtonDialog(
                activity = activity,
                type = OneButtonDialog.ERROR_OCCURED,
                message = message ?: "אירעה שגיאה"
            ).apply {
                show()
                // Made non-cancellable right after showing, so the user has to use the dialog's
                // own button.
                setCancelable(false)
            }
        }
    }

    //------------------------------------------------------------------------------------------------

    private fun updateVersion() {

        healthActivity?.dismissProgressBar()

        context?.let { safeContext ->
            OneButtonDialog(
                activity = activity,
                type = OneButtonDialog.UPDATE_VERSION,
                message = safeContext.getString(R.string.please_update_version)
            ).apply {
                // The only route from the update prompt: registration is started and the health
                // activity is closed.
                setOnCancelListener {
                    AnkoInternals.internalStartActivity(requireActivity(), RegistrationActivity::class.java, emptyArray<Pair<String, Any?>>())
                    healthActivity?.finish() // Here we finish the current health activity
                }
                setCancelable(false)
            }.show()
        }
    }

}
