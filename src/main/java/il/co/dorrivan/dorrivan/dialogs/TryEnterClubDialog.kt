/*
 * Shows a full-screen confirmation dialog before a club entry. Its message and button labels come
 * from the constructor flags and from the user and club data held in UserSingleton. onCreate sets
 * up the window and stores itself in dialog, then runs initView before clickListeners. Both
 * methods test the same flags, so the buttons that initView shows or hides match the listeners
 * wired afterwards. On dismissal the result is left in isPositiveClicked, while a click on the
 * title calls extraInfoHandler instead.
 */
package il.co.dorrivan.dorrivan.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.utils.UserSingleton

import unnamed.gone
import unnamed.hide
import unnamed.onSafeClickListener
import unnamed.show

/**
 * A null isAllowEntry picks the message by the user's client type; a non-null value picks the
 * subscription and limit messages. thePrice is read only in the prepaid message.
 */
class TryEnterClubDialog(
    var thePrice: String?,
    context: Context,
    var clubName: String?, var messageTitle: String? = null, var isAllowEntry: Boolean? = null
    , var isOverLimitMessage: Boolean? = false,
    private val isSingleClubFragment: Boolean = false,
    private val extraInfoHandler: () -> Unit
) : Dialog(
    context, R.style.full_screen_dialog_fade_in){
    var dialog: Dialog? = null
    /**
     * Set to true by the left button and to false by cancel or close; it stays null when the
     * dialog is closed through the title or any other way.
     */
    var isPositiveClicked: Boolean? = null
    val app = App.instance


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.dialog_you_enter_club)
        // Called after setContentView so the window fills the screen in both directions.
        this.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
// Must be set before initView and clickListeners, since every view lookup there goes through
// dialog?. and would otherwise be skipped.
dialog = this
        initView()
        clickListeners()

    }

    private fun initView() {
        if (isAllowEntry != null) {
            val userLoginData = UserSingleton.userLoginData
            // Exact name match; the first matching club is used.
            val clubData = UserSingleton.clubsData?.clubList?.find {
                it.name == clubName
            }
            // "%.0f" rounds to a whole number in the default locale, so a price of 49.6 shows as
            // "50".
            val clubPrice = String.format("%.0f", clubData?.price!!.toFloat())

            dialog?.findViewById<TextView>(R.id.entering_club)
                ?.apply {
                    // The text is blank when isOverLimitMessage is false and the user has
                    // subscriptions, or true and has none. A null user or a null
                    // isOverLimitMessage falls through to the full notice.
                    text =
                        when {
                            // no message when the limit state matches the subscription state
                            isOverLimitMessage == false
                                    && userLoginData?.hasSubscriptions == true -> ""
                            isOverLimitMessage == true
                                    && userLoginData?.hasSubscriptions == false -> ""
                            else -> {
                                context.getString(R.string.notice_you_entering_club) + "\n" +
                                        "$clubName\n"+
                                "\u05d4\u05d6\u05de\u05e0\u05d4 \u05d6\u05d5 \u05ea\u05d7\u05d5\u05d9\u05d1 \u05d1\u05e1\u05da " +
                                        clubPrice + " \u05e9\"\u05d7"
                            }

                        }
                }

            // The left button is always the affirmative one and reports true unless it is
            // relabelled Close below.
            dialog?.findViewById<TextView>(R.id.r_left_btn)?.text =
                if (isOverLimitMessage == true) context.getString(R.string.confirm)
                else
                    context.getString(R.string.enter)


            dialog?.findViewById<TextView>(R.id.r_right_btn)?.text =
                context.getString(R.string.cancel)
            // When entry is refused and the user is not an over-limit retainer, only a Close
            // button remains, given the rounded-bottom background. A null user keeps both buttons.
            if (isAllowEntry == false) {
                val userLoginData = UserSingleton.userLoginData
                if (userLoginData != null) {
                    if (!userLoginData.isOverLimitRetainer) {
                        dialog?.findViewById<TextView>(R.id.r_right_btn)?.gone()

                        dialog?.findViewById<TextView>(R.id.r_left_btn)?.text =
                            context.getString(R.string.close)
                        findViewById<TextView>(R.id.r_left_btn)?.setBackgroundResource(R.drawable.ripple_effect_bottom_rounded_bg)

                    }
                }
            }
        }
        else {
            val userLoginData = UserSingleton.userLoginData
            // This check runs before isPrepaid, so a user with both flags gets this message.
            if (userLoginData?.isGoodiClient == true) {
                val clubData = UserSingleton.clubsData?.clubList?.find {
                    it.name == clubName
                }
                dialog?.findViewById<TextView>(R.id.entering_club)?.apply {
                    // This branch prices from the club list, while the prepaid branch shows
                    // thePrice as passed in.
                    val clubPrice = String.format("%.0f", clubData?.price!!.toFloat())
                    text = context.getString(
                        R.string.notice_you_entering_club_for_goody_client,
                        clubName,
                        clubPrice
                    )
                }
            } else if (userLoginData?.isPrepaid == true) {
                dialog?.findViewById<TextView>(R.id.entering_club)?.apply {
                    text =
                        context.getString(
                            R.string.notice_you_entering_club
                        ) + "\n" + clubName + "\n" + context.getString(R.string.and_will_be_charged) + "\n" +
                                "\u05d4\u05d6\u05de\u05e0\u05d4 \u05d6\u05d5 \u05ea\u05d7\u05d5\u05d9\u05d1 \u05d1\u05e1\u05da " +
                                thePrice + " \u05e9\"\u05d7"

                }
            } else {
                dialog?.findViewById<TextView>(R.id.entering_club)?.apply {
                    text = context.getString(
                        R.string.notice_you_entering_club
                    ) + "\n" + clubName
                }

            }

        }

        // Only one of the two title views is visible; only dialog_two_buttons_title gets a click
        // listener.
        if (isSingleClubFragment) {
            findViewById<AppCompatTextView>(R.id.dialog_two_buttons_title).hide()
            findViewById<AppCompatTextView>(R.id.enter_club_tv).show()
        } else {
            findViewById<AppCompatTextView>(R.id.dialog_two_buttons_title).show()
            findViewById<AppCompatTextView>(R.id.enter_club_tv).hide()

        }

    }

    private fun clickListeners() {
        // This mirrors the close-only layout from initView. Here the left button reports false and
        // the right button gets no listener, but this test also passes when the user is null.
        if ((isAllowEntry != null) && (isAllowEntry != true) && (UserSingleton.userLoginData?.isOverLimitRetainer != true)) {
            dialog?.findViewById<TextView>(R.id.r_left_btn)?.onSafeClickListener {
                isPositiveClicked = false
                dialog?.dismiss()
            }
        } else {
            dialog?.findViewById<TextView>(R.id.r_right_btn)?.onSafeClickListener {
                isPositiveClicked = false
                dialog?.dismiss()
            }
            dialog?.findViewById<TextView>(R.id.r_left_btn)?.onSafeClickListener {
                isPositiveClicked = true
                dialog?.dismiss()
            }
        }
        // The handler runs before dismissal and isPositiveClicked is left unchanged.
        dialog?.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_title)?.onSafeClickListener {
            extraInfoHandler.invoke()
            dialog?.dismiss()
        }

    }


}
