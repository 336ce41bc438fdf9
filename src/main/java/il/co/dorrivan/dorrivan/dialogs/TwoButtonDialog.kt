/*
 * Builds a full-screen dialog with two buttons on one shared layout and restyles it by a type
 * chosen at construction. On first creation, onCreate sets up the window, stores the instance in
 * the dialog field and runs initViews. initViews writes stringData into the sub-text, then
 * branches on type to set titles, images, button labels, tints, text sizes and margins; two card
 * types share setLoadCardViews. clickListeners then binds left_btn to onPositiveButtonClick and
 * right_btn to onNegativeButtonClick, and each button dismisses the dialog after its callback. All
 * view setup reads the dialog field, so that field must be assigned before initViews and
 * setLoadCardViews run.
 */
package il.co.dorrivan.dorrivan.dialogs

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.utils.UserSingleton
import unnamed.dpToPx
import unnamed.gone
import unnamed.hide
import unnamed.onSafeClickListener
import unnamed.setHeight
import unnamed.setMargins
import unnamed.setWidth
import unnamed.show

/**
 * A Dialog using the full_screen_dialog_fade_in style, whose whole look is chosen by type and
 * stringData. The default stringData is read from UserSingleton.userPhone once, at construction.
 * Both values are applied only from onCreate, so changing the var type after the dialog was first
 * created does not restyle it.
 */
class TwoButtonDialog
/**
 * @param context                   the context of the dialog
 * @param type                      represents the type of views to set on the dialog
 * @param stringData                text data shown on the dialog, depending on [type]
 * @param onNegativeButtonClick     called when the right button is clicked
 * @param onPositiveButtonClick     called when the left button is clicked
 */
    (context: Context, var type: TwoButtonDialogType = TwoButtonDialogType.EXIT_DIALOG,
     private var stringData: String? = UserSingleton.userPhone,
     val onNegativeButtonClick: ((Dialog) -> Unit)? = null,
     val onPositiveButtonClick: ((Dialog) -> Unit)? = null) : Dialog(context, R.style.full_screen_dialog_fade_in) {

    // Holds this same instance once onCreate has run and is null before then. initViews,
    // setLoadCardViews and the LOGOUT close button all go through dialog?.let or
    // dialog?.dismiss(), so before assignment they silently do nothing.
    var dialog: Dialog? = null

    // Selects the branch of initViews that customizes the shared layout. Every constant has its
    // own branch there. A new constant added without a branch would show the layout's defaults,
    // with stringData as the sub-text.
    enum class TwoButtonDialogType {
        CANCEL_ORDER,
        PHONE_VERIFICATION_DIALOG,
        CODE_VERIFICATION_DIALOG,
        EXIT_DIALOG,
        CALL_NUMBER,
        LOAD_CARD_FAILED,
        ASK_FOR_CREDIT_CARD_USE,
        REQUEST_CREDIT_CARD,
        NEED_LOCATION_PERMISSION,
        DID_ENJOY_CLUB_LESSON,
        NOT_ENOUGH_MONEY,
        GOING_TO_CHOOSE_WAY,
        ORDER_STUDIO_WITH_BASIC_WAY,
        LOGOUT
    }


    // requestWindowFeature must come before setContentView, because Android rejects window
    // features requested after content is added. The window is then stretched to MATCH_PARENT in
    // both directions and flagged fullscreen, so the layout itself positions the visible card.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_two_buttons)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Must run before initViews; otherwise every dialog?.let block below is skipped and the
        // layout keeps its XML defaults.
        dialog = this

        initViews()
        clickListeners()
    }

    // The left button is the positive action and the right button the negative one, whatever
    // labels a type gives them. Each callback receives this dialog, and dismiss() runs right after
    // it, so a callback does not need to close the dialog itself. With a null callback, the button
    // only dismisses.
    private fun clickListeners() {
        findViewById<TextView>(R.id.left_btn).onSafeClickListener {
            onPositiveButtonClick?.invoke(this)
            dismiss()
        }
        findViewById<TextView>(R.id.right_btn).onSafeClickListener {
            onNegativeButtonClick?.invoke(this)
            dismiss()
        }
    }

    /**
     * initView of two buttons dialog with param dependence
     */
    private fun initViews() {
        dialog?.let {
            // Default sub-text for every type, taken from stringData; a null stringData sets empty
            // text. Branches below may overwrite it, hide it or leave it as is.
            it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text)?.text = stringData
            // With cancelable off, back press and outside touches do not close the dialog, so only
            // the two buttons, or the close icon in LOGOUT, dismiss it.
            it.setCancelable(false)

            // Each branch only changes views of the already inflated layout. Anything a branch
            // does not touch keeps its XML value or the stringData sub-text set above.
            when (type) {

                // A fixed literal title with the error icon. The sub-text is hidden, so stringData
                // does not appear for this type.
                TwoButtonDialogType.CANCEL_ORDER -> {
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        text = "האם ברצונך לבטל את ההזמנה?"
                    }
                    it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                        setImageResource(R.drawable.verification_error_icon)
                    }
                    // Right-to-left direction on the button row mirrors the horizontal order of
                    // its children, so left_btn and right_btn trade screen sides. That is why
                    // left_btn gets the right-bottom rounded background here.
                    it.findViewById<LinearLayout>(R.id.buttons_linear)?.apply {
                        this.layoutDirection = View.LAYOUT_DIRECTION_RTL
                    }
                    it.findViewById<TextView>(R.id.left_btn)?.apply {
                        text = it.context.getString(R.string.close_u)
                        background = it.context.getDrawable(R.drawable.right_bottom_rounded_corners_background_blue)
                        backgroundTintList =                     ColorStateList.valueOf(
                                ContextCompat.getColor(it.context, R.color.colorPrimary)
                        )
                    }
                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        background = it.context.getDrawable(R.drawable.left_bottom_rounded_corners_background_red)
                        backgroundTintList =                     ColorStateList.valueOf(
                                ContextCompat.getColor(it.context, R.color.colorAccent)
                        )
                    }
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text)?.apply {
                        this.hide()
                    }

                }
                // Only relabels and tints the buttons. The title and image stay as in the layout,
                // and the sub-text keeps stringData, which by default is the user phone.
                TwoButtonDialogType.PHONE_VERIFICATION_DIALOG -> {
                    it.findViewById<TextView>(R.id.left_btn)?.apply {
                        text = it.context.getString(R.string.copy_will_be)
                    }
                    it.findViewById<TextView>(R.id.left_btn)?.apply {
                        backgroundTintList =                     ColorStateList.valueOf(
                                ContextCompat.getColor(it.context, R.color.colorAccent)
                        )
                    }
                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        text = it.context.getString(R.string.edit)
                    }
                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        backgroundTintList =                     ColorStateList.valueOf(
                                ContextCompat.getColor(it.context, R.color.colorPrimary)
                        )
                    }
                }
                // Error icon with stringData as bold 16sp sub-text. right_btn, labelled try_again,
                // fires onNegativeButtonClick, and left_btn, labelled change_number, fires
                // onPositiveButtonClick.
                TwoButtonDialogType.CODE_VERIFICATION_DIALOG -> {
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        this.hide()
                    }
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        setTextColor(Color.parseColor("#cd043a"))
                    }
                    it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                        setImageResource(R.drawable.verification_error_icon)
                    }
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text)?.apply {
                        text = stringData
                    }
                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        text = it.context.getString(R.string.try_again)
                    }
                    it.findViewById<TextView>(R.id.left_btn)?.apply {
                        text = it.context.getString(R.string.change_number)
                    }
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text)?.apply {
                        setTextSize(16.0f)
                    }
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text)?.apply {
                        setTypeface(Typeface.DEFAULT_BOLD)
                    }
                }
                // Exit confirmation: the title comes from the exit_app resource and the sub-text
                // is hidden. The accent tint marks left_btn, the positive action, and the primary
                // tint marks right_btn, the cancel action.
                TwoButtonDialogType.EXIT_DIALOG -> {
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        text = it.context.getString(R.string.exit_app)
                    }
                    it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                        setImageResource(R.drawable.verification_error_icon)
                    }
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text)?.apply {
                        this.hide()
                    }
                    it.findViewById<TextView>(R.id.left_btn)?.apply {
                        text = it.context.getString(R.string.copy_will_be)
                    }
                    it.findViewById<TextView>(R.id.left_btn)?.apply {
                        backgroundTintList =                     ColorStateList.valueOf(
                                ContextCompat.getColor(it.context, R.color.colorAccent)
                        )
                    }
                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        text = it.context.getString(R.string.cancel)
                    }
                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        backgroundTintList =                     ColorStateList.valueOf(
                                ContextCompat.getColor(it.context, R.color.colorPrimary)
                        )
                    }
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text)?.apply {
                        setTypeface(Typeface.DEFAULT_BOLD)
                    }
                }
                // Literal question title over stringData as sub-text, so the caller passes the
                // number to show, or gets the user phone by default. Tints follow the same pattern
                // as EXIT_DIALOG.
                TwoButtonDialogType.CALL_NUMBER -> {
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        text = "האם לחייג למספר זה?"
                    }
                    it.findViewById<TextView>(R.id.left_btn)?.apply {
                        text = it.context.getString(R.string.copy_will_be)
                    }
                    it.findViewById<TextView>(R.id.left_btn)?.apply {
                        backgroundTintList =                     ColorStateList.valueOf(
                                ContextCompat.getColor(it.context, R.color.colorAccent)
                        )
                    }
                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        text = it.context.getString(R.string.cancel)
                    }
                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        backgroundTintList =                     ColorStateList.valueOf(
                                ContextCompat.getColor(it.context, R.color.colorPrimary)
                        )
                    }
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text)?.apply {
                        text = stringData
                    }
                }
                // Title and image are hidden, leaving only the sub-text and buttons. left_btn
                // carries the "no" label yet still fires onPositiveButtonClick, and right_btn with
                // "yes" fires onNegativeButtonClick, so callers must map the callbacks
                // accordingly.
                TwoButtonDialogType.DID_ENJOY_CLUB_LESSON -> {
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        visibility = View.GONE
                    }
                    it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                        visibility = View.GONE
                    }
                    it.findViewById<TextView>(R.id.left_btn)?.apply {
                        text = it.context.getString(R.string.no)
                    }
                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        text = it.context.getString(R.string.yes)
                    }
                    // setMargins is an extension from the unnamed package; here it is called with
                    // all zeros on the button row.
                    it.findViewById<LinearLayout>(R.id.buttons_linear)?.apply {
                        setMargins(0, 0, 0, 0)
                    }
                }
                // Everything for this type comes from setLoadCardViews, so stringData becomes the
                // large title instead of the sub-text.
                TwoButtonDialogType.LOAD_CARD_FAILED -> {
                    setLoadCardViews(R.drawable.card_fail_icon)
                }
                TwoButtonDialogType.ASK_FOR_CREDIT_CARD_USE -> {
                    // Order matters: setLoadCardViews labels right_btn try_again, and this
                    // override must come after it to show confirm instead.
                    setLoadCardViews(R.drawable.card_fail_icon)
                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        text = it.context.getString(R.string.confirm)
                    }
                }
                // Location prompt built from resources, with a font loaded from the app assets by
                // path. Unlike most types, left_btn (continue) takes the primary tint and
                // right_btn (close) the accent tint.
                TwoButtonDialogType.NEED_LOCATION_PERMISSION -> {
                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        text = it.context.getString(R.string.close_u)
                    }
                    it.findViewById<TextView>(R.id.left_btn)?.apply {
                        text = it.context.getString(R.string.continue_)
                    }
                    it.findViewById<TextView>(R.id.left_btn)?.apply {
                        backgroundTintList = ContextCompat.getColorStateList(it.context, R.color.colorPrimary)
                    }
                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        backgroundTintList = ContextCompat.getColorStateList(it.context, R.color.colorAccent)
                    }
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        setTextColor(ContextCompat.getColor(it.context, R.color.colorAccent))
                    }
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        textSize = 32f
                    }
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        text = it.context.getString(R.string.location_service)
                    }
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        // Typeface.createFromAsset loads the file from assets on each call. A
                        // missing or unreadable file makes Android throw here, while the dialog is
                        // being created.
                        typeface = Typeface.createFromAsset(it.context.assets, "fonts/almoni_light.otf")
                    }
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        setMargins(0, 4.dpToPx(it.context), 0, 0)
                    }
                    it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                        setMargins(0, 8.dpToPx(it.context), 0, 0)
                    }
                    it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                        setImageResource(R.drawable.location)
                    }
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text).apply {
                        // Shows the caller's message only when stringData differs from the current
                        // userPhone. Example: constructed without stringData, the default equals
                        // userPhone, so the dorrivan_need_your_location resource is shown instead;
                        // passing any other string shows that string.
                        text = if (stringData != UserSingleton.userPhone) stringData else it.context.getString(R.string.dorrivan_need_your_location)
                    }
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text).apply {
                        // Setting both maxLines and minLines to 3 fixes the sub-text at exactly
                        // three lines tall, whatever the message length.
                        maxLines = 3
                    }
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text).apply {
                        minLines = 3
                    }
                    // The later setMargins call replaces this one, so the sub-text ends with 8dp
                    // side margins converted to pixels and no top or bottom margin.
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text)?.apply {
                        setMargins(0, 0, 0, 0)
                    }
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text)?.apply {
                        setMargins(8.dpToPx(it.context), 0, 8.dpToPx(it.context), 0)
                    }
                    it.findViewById<LinearLayout>(R.id.buttons_linear)?.apply {
                        setMargins(0, 0, 0, 0)
                    }


                }
                // Title and sub-text sizes here use setTextSize with TypedValue.COMPLEX_UNIT_DIP,
                // so 26 and 20 are dp, not the sp used by textSize elsewhere. These calls are not
                // null-safe, unlike the ?.apply blocks.
                TwoButtonDialogType.REQUEST_CREDIT_CARD -> {
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title).setText(it.context.getString(R.string.enter_credit_card_now))
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26F)

                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text).setText(it.context.getString(R.string.need_credit_card_to_use_prepaid_card))
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F)

                    it.findViewById<TextView>(R.id.left_btn).setText(it.context.getString(R.string.to_enter_credit_card))
                    it.findViewById<TextView>(R.id.right_btn).setText(it.context.getString(R.string.cancel))

                    it.findViewById<TextView>(R.id.left_btn)?.apply {
                        backgroundTintList = ContextCompat.getColorStateList(it.context, R.color.colorAccent)
                    }

                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        backgroundTintList = ContextCompat.getColorStateList(it.context, R.color.colorPrimary)
                    }

                    // The image is removed with gone(), another extension from the unnamed
                    // package.
                    it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                        this.gone()
                    }
                }
                // The title and image are removed, and the sub-text is a composed message that
                // embeds a name and an amount parsed from stringData.
                TwoButtonDialogType.NOT_ENOUGH_MONEY -> {
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        this.hide()
                    }
                    it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                        this.gone()
                    }
                    var userCardName = ""
                    var requestedAmount = ""

                    // stringData holds "<name>_<amount>"
                    if (!stringData.isNullOrBlank()) {
                        // split("_") must yield exactly two parts; otherwise both values stay
                        // empty. Example: "a_b_30" splits into three parts, so name and amount
                        // stay blank in the message.
                        val splitData = stringData.orEmpty().split("_")
                        if (splitData.size == 2) {
                            userCardName = if (splitData[0].isNotBlank()) splitData[0] else ""
                            // A dotted amount is truncated toward zero. "name_12.50" gives name
                            // "name", and "12.50" becomes 12.5f, then 12, then "12". A dotted part
                            // that is not a valid float makes toFloat throw NumberFormatException;
                            // a part without a dot is used verbatim.
                            requestedAmount = if (splitData[1].isNotBlank()) {
                                if (splitData[1].contains(".")) {
                                    splitData[1].toFloat().toInt().toString()
                                } else {
                                    splitData[1]
                                }
                            } else ""
                        }
                    }
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text)?.apply {
                        // Literal text with both parsed values interpolated plus the smiley_text
                        // resource. Empty values leave gaps in the message rather than failing.
                        setText("היי $userCardName, יתרת חשבון הפריפיט שלך עומדת על $requestedAmount ש״ח ועל כן אינה מספקת לכניסה לאימון. יש באפשרותך להטעין את חשבונך ישירות באפליקציה ע״י הכנסת פרטי אשראי באזור האישי שלך." + "\n" + "תן בראש${it.context.getString(R.string.smiley_text)}" + "\n\nצוות פריפיט")
                    }

                    // right_btn shows the charge label and so fires onNegativeButtonClick, while
                    // left_btn shows cancel2 and fires onPositiveButtonClick.
                    it.findViewById<TextView>(R.id.right_btn)?.text = it.context.getString(R.string.click_fo_to_charge)
                    it.findViewById<TextView>(R.id.left_btn)?.text = it.context.getString(R.string.cancel2)
                }

                TwoButtonDialogType.GOING_TO_CHOOSE_WAY -> {

                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        this.gone()
                    }

                    it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                        this.gone()
                    }

                    // These sub-text calls are not null-safe; a layout without this view would
                    // throw here.
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text).setText(
                            "לתשומת לבך\nהינך מבצע שינוי מסלול."
                    )
                    // Only the top and bottom margins change, to 50dp converted to pixels; the
                    // left and right margins are kept. The cast requires the parent to supply
                    // MarginLayoutParams. Assigning layoutParams back makes the view take up the
                    // new margins.
                    val params = it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text).layoutParams as ViewGroup.MarginLayoutParams
                    params.setMargins(params.leftMargin, 50.dpToPx(it.context), params.rightMargin, 50.dpToPx(it.context))
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text).layoutParams = params

                    it.findViewById<TextView>(R.id.right_btn)?.text = it.context.getString(R.string.cancel)
                    it.findViewById<TextView>(R.id.left_btn)?.text = it.context.getString(R.string.confirm)
                    // The buttons swap their usual backgrounds here: left_btn, the confirm action,
                    // gets the red left-rounded shape with the accent tint, and right_btn, the
                    // cancel action, gets the blue right-rounded shape with the primary tint.
                    it.findViewById<TextView>(R.id.left_btn)?.background = it.context.getDrawable(R.drawable.left_bottom_rounded_corners_background_red)
                    it.findViewById<TextView>(R.id.left_btn)?.backgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(it.context, R.color.colorAccent))


                    it.findViewById<TextView>(R.id.right_btn)?.background = it.context.getDrawable(R.drawable.right_bottom_rounded_corners_background_blue)
                    it.findViewById<TextView>(R.id.right_btn)?.backgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(it.context, R.color.colorPrimary))
                }

                // Without the image, the title uses the oops resource at 28sp and a literal
                // multi-line sub-text at 23sp. left_btn, labelled change_way, is the positive
                // action.
                TwoButtonDialogType.ORDER_STUDIO_WITH_BASIC_WAY -> {

                    it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                        this.gone()
                    }
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title).setText(it.context.getString(R.string.oops))
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title).textSize = 28f
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text).setTextSize(23f)
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text).setText("הינך נמצא במסלול Basic.\n" +
                            "מועדוני הסטודיו והזמנות שיעורים\nמראש אינם כוללים במסלול זה.\n" +
                            "אם ברצונך להירשם למועדון זה -\n" +
                            "שנה/י את בחירתך למסלול Premium!")
                    it.findViewById<TextView>(R.id.right_btn)?.text = it.context.getString(R.string.cancel)
                    it.findViewById<TextView>(R.id.left_btn)?.text = it.context.getString(R.string.change_way)
                }

                // The only type that shows close_btn, an extra way out beside the two buttons.
                // Title and sub-text are right-aligned and given padding in raw pixels.
                TwoButtonDialogType.LOGOUT -> {
                    it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                        this.gone()
                    }
                    // close_btn is shown through the show() extension from the unnamed package.
                    it.findViewById<ImageView>(R.id.close_btn).show()
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title).textSize = 20f
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title).gravity = Gravity.RIGHT
                    // These padding values are raw pixels, not dp, so the visible spacing varies
                    // with screen density.
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title).setPadding(0, 40, 55, 0)
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        // Passing the view's current typeface with Typeface.BOLD keeps the font
                        // family and only adds bold weight.
                        setTypeface(it.findViewById<TextView>(R.id.dialog_two_buttons_title).typeface, Typeface.BOLD)
                    }
                    it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                        text = "בטוח להתנתק? \uD83E\uDDD0"
                    }
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text).textSize = 20f
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text).gravity = Gravity.RIGHT
                    // The negative top value is passed to setPadding in raw pixels, like the other
                    // padding here.
                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text).setPadding(0, -20, 45, 0)


                    it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text).setText("בטוח להתנתק מהאפליקציה?")

                    // Literal labels replace the string resources here: left_btn is the logout
                    // action with the accent tint, and right_btn is the stay action with the
                    // primary tint.
                    it.findViewById<TextView>(R.id.left_btn)?.apply {
                        text = "להתנתק"
                    }
                    it.findViewById<TextView>(R.id.left_btn)?.apply {
                        backgroundTintList =                     ColorStateList.valueOf(
                                ContextCompat.getColor(it.context, R.color.colorAccent)
                        )
                    }
                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        text = "להישאר"
                    }
                    it.findViewById<TextView>(R.id.right_btn)?.apply {
                        backgroundTintList =                     ColorStateList.valueOf(
                                ContextCompat.getColor(it.context, R.color.colorPrimary)
                        )
                    }
                    // The close icon dismisses through the dialog field without invoking either
                    // callback, so callers get no notice of this way out.
                    it.findViewById<ImageView>(R.id.close_btn)?.apply {
                        onSafeClickListener {
                            dialog?.dismiss()
                        }
                    }
                }
            }

        }
    }

    // Shared by the two card types: stringData becomes a 30sp accent-colored title, the given
    // drawable is sized to 100dp by 100dp, and the sub-text is removed. The buttons default to
    // cancel2 and try_again, and a caller may override them after this runs. draw must be a
    // drawable resource id.
    private fun setLoadCardViews(draw: Int) {
        dialog?.let {
            it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                text = stringData
            }
            it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                setTextColor(ContextCompat.getColor(it.context, R.color.colorAccent))
            }
            it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                textSize = 30f
            }

            it.findViewById<TextView>(R.id.dialog_two_buttons_title)?.apply {
                // The left and right padding are converted from dp, while the top value of 18 is
                // passed as pixels.
                setPadding(18.dpToPx(it.context), 18, 18.dpToPx(it.context), 0)
            }
            it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                setImageResource(draw)
            }
            it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                // setWidth and setHeight are extensions from the unnamed package; both receive
                // 100dp converted to pixels for the given context.
                setWidth(100.dpToPx(it.context))
            }
            it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                setHeight(100.dpToPx(it.context))
            }
            it.findViewById<ImageView>(R.id.dialog_img)?.apply {
                setMargins(18.dpToPx(it.context), 0, 18.dpToPx(it.context), 0)
            }
            it.findViewById<LinearLayout>(R.id.buttons_linear)?.apply {
                setMargins(0, 0, 0, 0)
            }
            it.findViewById<AppCompatTextView>(R.id.dialog_two_buttons_sub_text)?.apply {
                this.gone()
            }
            // left_btn fires onPositiveButtonClick and right_btn fires onNegativeButtonClick, so
            // with these labels the try-again action goes to the negative callback.
            it.findViewById<TextView>(R.id.left_btn)?.apply {
                text = it.context.getString(R.string.cancel2)
            }
            it.findViewById<TextView>(R.id.right_btn)?.apply {
                text = it.context.getString(R.string.try_again)
            }
        }
    }
}
