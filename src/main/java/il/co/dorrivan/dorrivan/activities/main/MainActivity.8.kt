package il.co.dorrivan.dorrivan.activities.main

import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.BaseActivity
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.QuestionChooseWay
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WaySignatureFragment
import il.co.dorrivan.dorrivan.utils.CrashliticsAnswers
import il.co.dorrivan.dorrivan.utils.NoSuggestionsWebView
import il.co.dorrivan.dorrivan.utils.UserSingleton
import org.json.JSONObject
import unnamed.delay
import unnamed.gone
import unnamed.onSafeClickListener
import unnamed.show

class MainActivity : BaseActivity() {

    private var doNavigateToLoadCardFragment = false
    private var doNavigateToSingForm = false
    private var webView: NoSuggestionsWebView? = null
    private var webViewHaveBackOption = true

    private val app = App.instance

    // Bridge exposed to the page's JavaScript as "Android"
    inner class WebAppInterface(
        private val onFailed: (String) -> Unit,
        private val onSuccess: () -> Unit
    ) {

        @JavascriptInterface
        fun doNativeFunction(toast: String) {
            // This runs on the WebView's own background thread, not the UI thread, and so do both
            // callbacks. Malformed JSON, or a missing "Message" or "Error" key, throws a
            // JSONException back into the bridge call.
            val jsonObject = JSONObject(toast)
            val message = jsonObject["Message"]
            val error = jsonObject["Error"].toString()

            // Only an Error whose string form is exactly "0" counts as success, so {"Error":0} and
            // {"Error":"0"} both succeed, while "00" or 0.0 fail.
            if (error != "0") {
                onFailed.invoke(message.toString())
            } else {
                onSuccess.invoke()
            }
        }
    }


    private fun onClickMainScreen() {
        if (webView != null) {
            closeWebView()
        }
        if (app.isNetworkAvailable(this) {
                dismissProgressBar()
            }) {
            Log.i("", ":::MainScreen clicked")
            open(MainScreenFragment())
            sharedViewModel.setIsEnterClubDialogOpened(false)
            delay(100) { findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END) }
        }
    }

    public fun onClickCreditCard() {
        if (webView != null) {
            closeWebView()
        }
        if (app.isNetworkAvailable(this) {
                dismissProgressBar()
            }) {
            Log.i("", ":::PersonalDetails clicked")
            sharedViewModel.setIsEnterClubDialogOpened(false)
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
            // This is true only when login data exists, hasCreditCard is explicitly false and
            // isPrepaid is explicitly true. Null login data gives false.
            doNavigateToLoadCardFragment = UserSingleton.userLoginData?.hasCreditCard == false && UserSingleton.userLoginData?.isPrepaid == true
            doNavigateToSingForm = false
            addWebView()
        }
    }

    fun addWebView(withBackOption: Boolean = true) {
        showProgressBar()
        try {
            var id = UserSingleton.userLoginData?.recordId
            var phone = UserSingleton.userLoginData?.mobile
            // Only one web view exists at a time. Later calls reuse it and skip the toolbar setup
            // and page load.
            if (webView == null) {
                findViewById<View>(R.id.toolbar_container).show()
                findViewById<Group>(R.id.toolbar_group).show()
                findViewById<TextView>(R.id.toolbar_tv).text = getString(R.string.credit_card_info)
                // While a penalty flow fragment is shown the button closes the web view, otherwise it opens the drawer
                if ((supportFragmentManager.fragments.find { it is QuestionChooseWay }) == null
                    && supportFragmentManager.fragments.none { it is WaySignatureFragment }
                ) {
                    findViewById<View>(R.id.toolbar_container).findViewById<ImageView>(R.id.navigation_btn).apply {
                        setImageResource(R.drawable.side_nav_icon)
                        scaleX = 1.0f
                        scaleY = 1.0f
                        onSafeClickListener { checkDrawer() }
                    }
                } else {
                    findViewById<View>(R.id.toolbar_container).findViewById<ImageView>(R.id.navigation_btn).apply {
                        setImageResource(R.drawable.xx)
                        scaleX = 0.7f
                        scaleY = 0.6f
                        onSafeClickListener { closeWebView() }
                    }
                }
                // The flag is only ever lowered here. A later call with the default argument does
                // not set it back to true.
                if (!withBackOption) {
                    webViewHaveBackOption = withBackOption
                    findViewById<View>(R.id.toolbar_container).findViewById<ImageView>(R.id.navigation_btn).visibility = View.GONE
                    findViewById<View>(R.id.toolbar_container).findViewById<ImageView>(R.id.back_btn).visibility = View.GONE
                }
                val newWebView = NoSuggestionsWebView(this)
                webView = newWebView
                val webSettings = newWebView.settings
                // Stored form data is cleared, and saving is disabled below, so card entries are
                // not offered back as suggestions.
                WebViewDatabase.getInstance(this)?.clearFormData()
                webSettings?.javaScriptEnabled = true
                webSettings?.savePassword = false
                webSettings?.saveFormData = false
                webView?.setBackgroundColor(Color.parseColor("#061a3e"))
                webView?.addJavascriptInterface(WebAppInterface({ result ->
                    onWebAppInterfaceFailed(result)
                }) {
                    onWebAppInterfaceSuccess()
                }, "Android")
                webView?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
                webView?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                findViewById<FrameLayout>(R.id.fragment_container).addView(newWebView)
                // If neither the login data nor the prefs hold a value, the empty string is sent
                // in the URL.
                if (id.isNullOrEmpty()) {
                    id = app.prefs.getString("member_id", "")
                }
                if (phone.isNullOrEmpty()) {
                    phone = app.prefs.getString("phone_number", "")
                }

                CrashliticsAnswers.webViewCall(id, phone, app.token)

                webView?.loadUrl("https://gym-portal.example/Mobile/AppClientCard.aspx?ID=$id&Phone=$phone&Token=${app.token}")
            }
            // The client is assigned on every call, including when a web view already exists and
            // nothing new is loaded. The progress bar shown at the start is dismissed only here,
            // once a page finishes, or in the catch block.
            webView?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    dismissProgressBar()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            dismissProgressBar()
            Toast.makeText(this, "קרתה תקלה, נסה שנית", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The reference is cleared after removal so the next addWebView builds a fresh view and
     * reloads the page.
     */
    fun closeWebView() {
        webView?.gone()
        webView?.let { findViewById<FrameLayout>(R.id.fragment_container).removeView(it) }
        webView = null
        findViewById<TextView>(R.id.toolbar_tv).text = ""
        findViewById<TextView>(R.id.toolbar_tv).gone()
        findViewById<View>(R.id.toolbar_container).gone()
        findViewById<Group>(R.id.toolbar_group).gone()
    }
}
