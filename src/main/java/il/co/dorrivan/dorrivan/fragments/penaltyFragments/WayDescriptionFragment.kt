/*
 * Shows a screen that describes a basic and a premium plan in two collapsible sections and asks
 * the server which plan types the client may choose. A toolbar back button appears based on a
 * launch argument that is also kept in a static flag and reapplied on every resume. Tapping a
 * header expands its section and collapses the other one. The continue button starts a request
 * through Repository and, on success, opens QuestionChooseWay with the returned types.
 */
package il.co.dorrivan.dorrivan.fragments.penaltyFragments

import android.animation.LayoutTransition
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.LinearLayout

import androidx.core.os.bundleOf
import androidx.drawerlayout.widget.DrawerLayout

import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.main

import kotlinx.android.synthetic.main.fragment_way_description.*
import kotlinx.coroutines.delay

import unnamed.onSafeClickListener
import unnamed.underlineText

class WayDescriptionFragment : BaseFragment() {
    companion object {
        /**
         * This flag lives in the companion object, so every instance shares it and it keeps its
         * value when the fragment is recreated; onResume reads it instead of the instance field
         * withBack.
         */
        var withGlobalBack = true
    }

    override fun getLayout() = R.layout.fragment_way_description

    override fun onArguments(bundle: Bundle) {
        super.onArguments(bundle)
        // The back button is shown by default when the bundle has no WITH_BACK entry.
        withBack = bundle.getBoolean("WITH_BACK", true)
        withGlobalBack = withBack
        setToolbar(withBackButton = withBack, toolbar = my_toolbar)
    }

    override var withBack: Boolean = true
    override fun onResume() {
        super.onResume()
        // The back button is shown if the stored flag is true or the client's way-choice type is
        // not 0. With no login data, null != 0 is true, so the button is shown.
        setToolbar(
            withBackButton = withGlobalBack || getLoginData()?.clientWayChoiceTypeID != 0,
            toolbar = my_toolbar
        )
    }

    // Blocks repeated "continue" requests until the previous one has finished
    var canAction = true
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Locking the drawer closed stops the side menu from being swiped open on this screen.
        mainActivity?.findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // The CHANGING transition makes the height changes below animate instead of jumping.
        way_description_scroll_view.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        setClickListeners()
        setDescriptionText()
        mainActivity?.dismissProgressBar()
    }

    private fun setClickListeners() {
        way_description_toggle_basic.onSafeClickListener {
            // A height of 0 means the section is collapsed. Setting WRAP_CONTENT expands it, and
            // the arrow icon turns 180 degrees to match.
            when (way_description_basic.height) {
                0 -> {
                    basic_icon.animate().rotation(180.0f)
                    way_description_basic.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    if (way_description_toggle_premium.height != 0) {
                        premium_icon.animate().rotation(0.0f)
                        way_description_premium.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0
                        )
                    }
                }
                else -> {
                    basic_icon.animate().rotation(0.0f)
                    way_description_basic.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0
                    )
                }
            }
        }
        way_description_toggle_premium.onSafeClickListener {
            when (way_description_premium.height) {
                0 -> {
                    premium_icon.animate().rotation(180.0f)
                    way_description_premium.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // Expanding the premium section collapses the basic section if it is open, so
                    // only one is expanded at a time.
                    if (way_description_basic.height != 0) {
                        basic_icon.animate().rotation(0.0f)
                        way_description_basic.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0
                        )
                    }
                }
                else -> {
                    premium_icon.animate().rotation(0.0f)
                    way_description_premium.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0
                    )
                }
            }
        }
        way_description_continue.onSafeClickListener {
            try {
                // Taps that arrive before the previous request has returned are ignored.
                if (canAction) {
                    canAction = false
                    Repository.getClientChoiceWayTypes({ types, code, msg ->
                        main {
                            delay(200)
                            canAction = true
                        }
                        when {
                            // Any code other than "0" is treated as an error. A dialog is shown
                            // only when msg is not null.
                            code != "0" -> msg?.toString()?.let {
                                OneButtonDialog(
                                    mainActivity,
                                    OneButtonDialog.ERROR_OCCURED,
                                    message = it
                                ).show()
                            }
                            else -> mainActivity?.open(QuestionChooseWay(), bundleOf("TYPES" to types))
                        }
                    }, {
                        // This second callback handles a failed request: it shows a fixed error
                        // message and then clears the guard after the same 200 ms delay.
                        OneButtonDialog(
                            mainActivity,
                            OneButtonDialog.ERROR_OCCURED,
                            message = "שגיאת שרת, אנא פנה לfreefit"
                        ).show()
                        main {
                            delay(200)
                            canAction = true
                        }
                    })
                }
            } catch (e: Exception) {
                // Only exceptions thrown while the request is being started reach this handler.
                // Exceptions thrown inside the callbacks do not.
                e.printStackTrace()
            }
        }
    }

    private fun setDescriptionText() {
        tv_description_basic.text = getString(R.string.way_description_basic).underlineText(
            "מסלול זה לא כולל כניסה למועדונים\n מסוג סטודיו וללא אופציה להזמנת שיעורים\n מראש כגון יוגה, פילאטיס, פונקציונלי ועוד…")
        // The two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24, so
        // older devices use the one-argument form.
        way_description_hit.text = if (Build.VERSION.SDK_INT>=24)
            Html.fromHtml(getString(R.string.way_description_hint), Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(getString(R.string.way_description_hint))
    }
}
