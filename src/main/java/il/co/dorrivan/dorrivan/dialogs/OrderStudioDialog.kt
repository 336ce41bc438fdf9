/*
 * Shows a full-screen, title-less dialog that either presents studio details with a call option or
 * asks the user to confirm a class order. onCreate inflates the layout, stores itself in `dialog`,
 * binds the click handlers and then fills texts and button labels from the dialog type, the
 * constructor flags and the logged-in user's flags in UserSingleton. The handlers are bound before
 * the texts are set, so the right button decides at click time, from its current label, whether to
 * dial the club or just close. The left button runs `isConfirmed` and dismisses. The back key is
 * ignored.
 */
package il.co.dorrivan.dorrivan.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat

import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileRBoxLessonData
import il.co.dorrivan.dorrivan.utils.UserSingleton
import il.co.dorrivan.dorrivan.utils.delay

import kotlinx.coroutines.Dispatchers

import unnamed.callNumber
import unnamed.gone
import unnamed.hide
import unnamed.onSafeClickListener
import unnamed.show

/**
 * A full-screen dialog whose contents depend on `purchaseTypeDialogType`. `date` and `time` are inserted into the
 * confirmation texts as given. `isConfirmed` is the action run when the order is accepted.
 */
class OrderStudioDialog(
    val activity: MainActivity,
    context: Context,
    val club: Club? = null,
    val classItem: MobileRBoxLessonData? = null,
    val purchaseTypeDialogType: OrderStudioDialogType,
    val date: String? = "",
    val time: String? = "",
    val isAllowedEntry: Boolean? = null,
    val opportunityLeftMessage: String? = "",
    val isOverLimitMessage: Boolean = true,
    private val isConfirmed: () -> Unit
) : Dialog(context, R.style.full_screen_dialog_fade_in) {

    // Set to this dialog once it is created; the views are looked up through it
    var dialog: Dialog? = null

    val app = App.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before content is added; calling this after
        // setContentView makes Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_order_studio)
        // MATCH_PARENT in both directions stretches the dialog window over the whole screen,
        // together with the full-screen style passed to the constructor.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Must stay before clickListeners and initViews: both reach the views through `dialog?`,
        // so with `dialog` still null no listener would be attached and both confirmation branches
        // would be skipped.
        dialog = this
        // Listeners are bound before initViews sets any label; the right-button handler therefore
        // reads its label when clicked, not when bound.
        clickListeners()
        initViews()
    }

    private fun initViews() {
        // The two confirmation branches follow the same decision path. They differ only in which
        // sub-text view gets the message and in the autosizing that R_BOX_CONFIRMATION applies.
        when (purchaseTypeDialogType) {
            OrderStudioDialogType.ORDER_STUDIO -> {
                findViewById<TextView>(R.id.order_studio_dialog_title).text =
                    context.getString(R.string.the_title_will_be)
                findViewById<TextView>(R.id.order_studio_dialog_title).setTextColor(Color.BLACK)
                // setPadding takes pixels, so the 45 px top gap looks smaller on denser screens;
                // setTextSize(24f) below is in sp.
                findViewById<TextView>(R.id.order_studio_dialog_title).setPadding(0, 45, 0, 0)
                findViewById<TextView>(R.id.order_studio_dialog_title).setTextSize(24f)
                // Passing the view's current typeface keeps its font family and only adds the bold
                // style.
                findViewById<TextView>(R.id.order_studio_dialog_title).setTypeface(
                    findViewById<TextView>(R.id.order_studio_dialog_title).typeface,
                    Typeface.BOLD
                )
                findViewById<AppCompatTextView>(R.id.order_class_dialog_sub_texts).show()
                // Each <br> becomes a line break: an empty line first, a blank line between the
                // first and second strings, the second and third strings joined with no break, and
                // a trailing break.
                findViewById<AppCompatTextView>(R.id.order_class_dialog_sub_texts).setText(Html.fromHtml("""<br>${context.getString(R.string.the_first_title_will_be)}<br><br>${context.getString(R.string.the_second_title_will_be)}${context.getString(R.string.third_title)}<br>"""))
                // Adds 1 px of extra spacing with a multiplier of 1.0, so lines are barely spaced
                // apart.
                findViewById<AppCompatTextView>(R.id.order_class_dialog_sub_texts).setLineSpacing(
                    1f,
                    1f
                )
                findViewById<AppCompatTextView>(R.id.order_class_dialog_sub_texts).gravity =
                    Gravity.RIGHT
                findViewById<AppCompatTextView>(R.id.order_class_dialog_sub_texts).setTextColor(
                    Color.BLACK
                )
                findViewById<AppCompatTextView>(R.id.order_class_dialog_sub_texts).setTextSize(
                    20f
                )
                findViewById<AppCompatTextView>(R.id.order_class_dialog_sub_texts).setTypeface(
                    findViewById<AppCompatTextView>(R.id.order_class_dialog_sub_texts).typeface,
                    Typeface.BOLD
                )
                // clickListeners compares the right button's label with this exact string to
                // decide whether a click dials the club instead of closing.
                findViewById<TextView>(R.id.r_right_btn).text =
                    context.getString(R.string.call_venue)
                // Only this type shows the close icon; both confirmation types hide it.
                findViewById<ImageView>(R.id.close_btn).show()

            }
            OrderStudioDialogType.R_BOX_CONFIRMATION -> {
                // `dialog` is this same dialog, so findViewById and context inside the block refer
                // to it.
                dialog?.apply {
                    findViewById<TextView>(R.id.order_studio_dialog_title).gravity =
                        Gravity.CENTER
                    findViewById<TextView>(R.id.order_studio_dialog_title).text =
                        context.getString(R.string.order_confirmation)
                    // A default label; the isAllowedEntry branch below may replace it or hide the
                    // button.
                    findViewById<AppCompatTextView>(R.id.r_left_btn).text =
                        context.getString(R.string.order_u)
                    // The text uses the largest of the preset sizes 18 to 22 dp that fits the
                    // view's bounds.
                    TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(
                        findViewById<TextView>(R.id.order_studio_dialog_sub_text),
                        intArrayOf(18, 19, 20, 21, 22),
                        TypedValue.COMPLEX_UNIT_DIP
                    )
                    // Hiding the number view also makes its call listener unreachable in this
                    // type.
                    findViewById<AppCompatTextView>(R.id.order_studio_dialog_number).gone()
                    findViewById<ImageView>(R.id.close_btn).hide()
                    // A non-null isAllowedEntry selects the entry-check wording. Otherwise the
                    // client flags are tried in order: goodi, then prepaid, then a text without a
                    // price.
                    if (isAllowedEntry != null) {
                        findViewById<AppCompatTextView>(R.id.order_studio_dialog_sub_text).text =
                            if (isOverLimitMessage && UserSingleton.userLoginData?.hasSubscriptions == false)
                                context.getString(
                                    R.string.order_class_confirmation_with_limit,
                                    club?.name,
                                    this@OrderStudioDialog.date,
                                    this@OrderStudioDialog.time,
                                    String.format("%.0f", club!!.price!!.toFloat())
                                )
                            else
                                context.getString(
                                    R.string.order_class_confirmation_with_out_limit,
                                    club?.name,
                                    this@OrderStudioDialog.date,
                                    this@OrderStudioDialog.time
                                )
                        // Button labels depend only on isOverLimitMessage, not on the text chosen
                        // above.
                        if (isOverLimitMessage) {
                            findViewById<AppCompatTextView>(R.id.r_left_btn).text =
                                context.getString(R.string.order_u)
                            findViewById<TextView>(R.id.r_right_btn).text =
                                context.getString(R.string.close_u)
                        } else {
                            findViewById<AppCompatTextView>(R.id.r_left_btn).text =
                                context.getString(R.string.confirm)
                            findViewById<TextView>(R.id.r_right_btn).text =
                                context.getString(R.string.cancel)
                        }
                        // Entry is refused and the member is no over-limit retainer (a null flag
                        // counts as not, as in clickListeners), so ordering is removed and the
                        // right button becomes a plain close.
                        if (isAllowedEntry.not() && UserSingleton.userLoginData?.isOverLimitRetainer != true) {
                            findViewById<AppCompatTextView>(R.id.r_left_btn)?.gone()
                            findViewById<TextView>(R.id.r_right_btn)
                                ?.text =
                                context.getString(R.string.close)
                            findViewById<TextView>(R.id.r_right_btn)
                                ?.setBackgroundResource(R.drawable.ripple_effect_bottom_rounded_bg)
                        }
                    } else if (UserSingleton.userLoginData?.isGoodiClient == true) {
                        // A user flagged as both goodi and prepaid gets this wording, since it is
                        // checked first. Club and price must be non-null here because of `!!`.
                        findViewById<AppCompatTextView>(R.id.order_studio_dialog_sub_text).text =
                            context.getString(
                                R.string.order_class_confirmation_text_for_goody_client,
                                club?.name,
                                this@OrderStudioDialog.date,
                                this@OrderStudioDialog.time,
                                String.format(
                                    "%.0f",
                                    club!!.price!!.toFloat()
                                )
                            )
                    } else if (UserSingleton.userLoginData?.isPrepaid == true) {
                        // Same price precondition as the goodi branch, but with the prepaid
                        // wording.
                        findViewById<AppCompatTextView>(R.id.order_studio_dialog_sub_text).text =
                            context.getString(
                                R.string.order_class_confirmation_text,
                                club?.name,
                                this@OrderStudioDialog.date,
                                this@OrderStudioDialog.time,
                                String.format(
                                    "%.0f",
                                    club!!.price!!.toFloat()
                                )
                            )
                    } else {
                        // Needs no price, so this fallback formats without the `!!` and works when
                        // club is null.
                        findViewById<AppCompatTextView>(R.id.order_studio_dialog_sub_text).text =
                            context.getString(
                                R.string.order_class_confirmation_with_out_text,
                                club?.name,
                                this@OrderStudioDialog.date,
                                this@OrderStudioDialog.time
                            )
                    }

                }
            }

            // Mirrors R_BOX_CONFIRMATION step for step, but writes to order_class_dialog_sub_text
            // and applies no autosizing.
            OrderStudioDialogType.ORDER_CLASS_CONFIRMATION -> {
                dialog?.apply {
                    findViewById<TextView>(R.id.order_studio_dialog_title).gravity =
                        Gravity.CENTER
                    findViewById<TextView>(R.id.order_studio_dialog_title).text =
                        context.getString(R.string.order_confirmation)
                    findViewById<AppCompatTextView>(R.id.order_studio_dialog_number).gone()
                    findViewById<ImageView>(R.id.close_btn).hide()
                    findViewById<AppCompatTextView>(R.id.r_left_btn).text =
                        context.getString(R.string.order_u)
                    // Same rule as in R_BOX_CONFIRMATION: non-null isAllowedEntry picks the entry
                    // wording, and null falls through to goodi, prepaid, then the no-price text.
                    if (isAllowedEntry != null) {
                        findViewById<AppCompatTextView>(R.id.order_class_dialog_sub_text).text =
                            if (isOverLimitMessage && UserSingleton.userLoginData?.hasSubscriptions == false)
                                context.getString(
                                    R.string.order_class_confirmation_with_limit,
                                    club?.name,
                                    this@OrderStudioDialog.date,
                                    this@OrderStudioDialog.time,
                                    String.format("%.0f", club!!.price!!.toFloat())
                                )
                            else
                                context.getString(
                                    R.string.order_class_confirmation_with_out_limit,
                                    club?.name,
                                    this@OrderStudioDialog.date,
                                    this@OrderStudioDialog.time
                                )
                        // The labels chosen here are overwritten by the refusal case below when
                        // entry is denied.
                        if (isOverLimitMessage) {
                            findViewById<AppCompatTextView>(R.id.r_left_btn).text =
                                context.getString(R.string.order_u)
                            findViewById<TextView>(R.id.r_right_btn).text =
                                context.getString(R.string.close_u)
                        } else {
                            findViewById<AppCompatTextView>(R.id.r_left_btn).text =
                                context.getString(R.string.confirm)
                            findViewById<TextView>(R.id.r_right_btn).text =
                                context.getString(R.string.cancel)
                        }
                        // Matches the condition under which clickListeners binds only the right
                        // button, so the left button it hides also never gets a listener.
                        if (isAllowedEntry.not() && UserSingleton.userLoginData?.isOverLimitRetainer != true) {
                            findViewById<AppCompatTextView>(R.id.r_left_btn)?.gone()
                            findViewById<TextView>(R.id.r_right_btn)
                                ?.text =
                                context.getString(R.string.close)
                            findViewById<TextView>(R.id.r_right_btn)
                                ?.setBackgroundResource(R.drawable.ripple_effect_bottom_rounded_bg)
                        }
                    } else if (UserSingleton.userLoginData?.isGoodiClient == true) {
                        // Club and price must be non-null here because of `!!`; goodi wins over
                        // prepaid when both flags are set.
                        findViewById<AppCompatTextView>(R.id.order_class_dialog_sub_text).text =
                            context.getString(
                                R.string.order_class_confirmation_text_for_goody_client,
                                club?.name,
                                this@OrderStudioDialog.date,
                                this@OrderStudioDialog.time,
                                String.format(
                                    "%.0f",
                                    club!!.price!!.toFloat()
                                )
                            )
                    } else if (UserSingleton.userLoginData?.isPrepaid == true) {
                        findViewById<AppCompatTextView>(R.id.order_class_dialog_sub_text).text =
                            context.getString(
                                R.string.order_class_confirmation_text,
                                club?.name,
                                this@OrderStudioDialog.date,
                                this@OrderStudioDialog.time,
                                String.format(
                                    "%.0f",
                                    club!!.price!!.toFloat()
                                )
                            )
                    } else {
                        // The fallback without a price; it uses club only through `?.name`.
                        findViewById<AppCompatTextView>(R.id.order_class_dialog_sub_text).text =
                            context.getString(
                                R.string.order_class_confirmation_with_out_text,
                                club?.name,
                                this@OrderStudioDialog.date,
                                this@OrderStudioDialog.time
                            )
                    }

                }
            }
        }
    }

    /**
     * Depends on `dialog` having been set in onCreate; every lookup here goes through `dialog?`
     * and silently binds nothing when it is null.
     */
    private fun clickListeners() {
        // This branch is taken only when entry was explicitly refused (`isAllowedEntry == false`),
        // the dialog is a confirmation type, and `isOverLimitRetainer` is not true (null counts).
        // In that case only the right button gets a listener, and the left button never runs
        // `isConfirmed`.
        if (isAllowedEntry != null && isAllowedEntry != true && purchaseTypeDialogType != OrderStudioDialogType.ORDER_STUDIO && UserSingleton.userLoginData?.isOverLimitRetainer != true) {
            dialog?.findViewById<TextView>(R.id.r_right_btn)
                ?.onSafeClickListener {
                    dialog?.dismiss()
                    // The dialog closes at once, and the activity's dismissProgressBar call is
                    // scheduled 1000 ms later on the main dispatcher.
                    delay(1000L, Dispatchers.Main) {
                        activity.dismissProgressBar()
                    }
                }
        } else {
            dialog?.findViewById<TextView>(R.id.r_right_btn)?.onSafeClickListener {
                // The label is read at click time. In the shown code only ORDER_STUDIO sets it to
                // call_venue, so only that type dials; the other labels fall to the else branch.
                if (findViewById<TextView>(R.id.r_right_btn).getText() == context.getString(R.string.call_venue)) {
                    dialog?.dismiss()
                    // Dismisses first, then dials getClubPhone(), which is an empty string when
                    // the club or its phone is null.
                    activity.callNumber(getClubPhone())
                } else {
                    // Any other label, such as close, cancel or close_u, only dismisses and later
                    // asks the activity to hide its progress bar.
                    dialog?.dismiss()
                    delay(1000L, Dispatchers.Main) {
                        activity.dismissProgressBar()
                    }
                }
            }
            dialog?.findViewById<AppCompatTextView>(R.id.r_left_btn)?.onSafeClickListener {
                // `isConfirmed` runs before dismissal, so it executes while the dialog is still showing,
                // and only from the left button.
                isConfirmed()
                dialog?.dismiss()
            }
        }

        // Both confirmation types hide this number view, so in practice this dials only in
        // ORDER_STUDIO.
        dialog?.findViewById<AppCompatTextView>(R.id.order_studio_dialog_number)?.onSafeClickListener {
            activity.callNumber(getClubPhone())
        }
        // This icon is hidden in the confirmation types, so in practice it closes only
        // ORDER_STUDIO; it dismisses without the progress-bar call.
        dialog?.findViewById<ImageView>(R.id.close_btn)?.onSafeClickListener {
            dialog?.dismiss()
        }

    }

    /**
     * Falls back to an empty string when either club or its phone is null, so callers always get a
     * non-null String.
     */
    fun getClubPhone(): String {
        return club?.phone ?: ""
    }

    /**
     * Falls back to an empty string when either club or its name is null.
     */
    fun getClubName(): String {
        return club?.name ?: ""
    }

    /**
     * Overridden without calling super, so the back key does not dismiss the dialog. It closes
     * through its buttons or through dismiss().
     */
    override fun onBackPressed() {
    }

    /**
     * ORDER_STUDIO shows the studio info with a call-venue button and a close icon. The other two
     * types are order confirmations whose left button runs `isConfirmed`.
     */
    enum class OrderStudioDialogType {
        /**
         * The two confirmation types share the whole decision path in initViews. They differ only
         * in the target sub-text view and in R_BOX_CONFIRMATION's autosizing.
         */
        ORDER_STUDIO, R_BOX_CONFIRMATION, ORDER_CLASS_CONFIRMATION
    }

}
