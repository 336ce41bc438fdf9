/*
 * Builds a full-screen dialog with one button, whose look and behavior come from an integer type
 * code given at construction. onCreate inflates one of five layouts for that code and stretches
 * the window to fill the screen. It then calls initView to fill in titles, images, fonts, sizes
 * and padding, and wires click listeners for the same code. Most codes share the generic
 * one-button layout and differ only in how initView rewrites its views; a few codes have their own
 * layout. The button usually just dismisses, but some codes also run the noConnection callback,
 * open a fragment, call the number helper, or open the app store through loadAppStore.
 */
package il.co.dorrivan.dorrivan.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.ActivityLifecycleObserver
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.loadCard.LoadCardFragment
import il.co.dorrivan.dorrivan.utils.UserSingleton
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.verticalPadding
import unnamed.callNumber
import unnamed.gone
import unnamed.hide
import unnamed.loadFromUrlToGlide
import unnamed.onSafeClickListener
import unnamed.setHeight
import unnamed.setMargins
import unnamed.setWidth
import unnamed.show

/**
 * The Dialog is built on the activity reported by ActivityLifecycleObserver, or on App.instance
 * when none is current. The activity property is a separate reference, used for assets, for casts
 * to MainActivity and for starting the store, so the two may differ. All properties are read in
 * onCreate and its helpers, so set them before the dialog is created. noConnection is invoked only
 * for NO_INTERNET_CONNECTION and ANDROID_Q_LOCATION_PERMISSION, each time after dismissal.
 */
class OneButtonDialog(
    var activity: Activity?,
    var type: Int = MEDICAL_PROBLEM,
    var messageTitle: String? = "",
    var image: String? = "",
    var message: String = "",
    var url: String? = "",
    var noConnection: (() -> Unit)? = {}
) : Dialog(
    ActivityLifecycleObserver.getCurrentActivity() ?: App.instance,
    R.style.full_screen_dialog_fade_in
) {
    val app = App.instance

    // Each constant selects a layout in onCreate, a branch in initView and the click wiring. The
    // values must stay distinct: a `when` takes the first matching branch, so a duplicate value
    // would route both codes to whichever branch comes first.
    companion object {
        //Here we implement all type needed for this dialog.
        const val MEDICAL_PROBLEM = 0//Medical Problem
        const val NO_INTERNET_CONNECTION = 1//No Internet Connection
        const val WRONG_DETAILS = 2//Wrong Details
        const val ERROR_OCCURED = 3
        const val NEWS_VIEW = 4
        const val MESSAGE_VIEW = 5
        const val UPDATE_VERSION = 6
        const val VERIFY_ERROR_OCCURED = 7
        const val CLUB_ADDED = 8
        const val CLUB_DELETED = 9
        const val LOAD_CARD_SUCCESS = 10
        const val LOAD_CARD_FAILED = 11
        const val USER_DEMO_ENTER_CLUB = 12
        const val ENTER_CLUB = 13
        const val ORDER_WAS_CANCELED = 14
        const val CANCEL_CLUB = 15
        const val ANDROID_Q_LOCATION_PERMISSION = 16
        const val CLUB_WEB_URL = 17
        const val REGISTER_SUCCESS = 18
        const val CHANGE_VOUCHER = 19
        const val ENTRY_THROUGH_SUBSCRIPTION = 20
        const val ENTRY_THROUGH_PREPAID = 21
        const val ENTRY_THROUGH_VOUCHER = 22
        const val NO_PRODUCTS_FOUND = 23
        const val ENTRY_PAID_THROUGH_SUBSCRIPTION = 24
        const val ENTRY_PAID_THROUGH_PREPAID = 25
        const val ENTRY_PAID_THROUGH_VOUCHER = 26
        const val VOUCHER_LOADED_BUT_NOT_USED = 27
    }

    // The order matters. requestWindowFeature must come before setContentView, because the
    // platform rejects feature requests once content is added. setContentView must come before
    // initView and every findViewById here, since the ids are looked up in the inflated layout.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Only NEWS_VIEW, CLUB_ADDED, CLUB_DELETED, USER_DEMO_ENTER_CLUB and CLUB_WEB_URL get
        // their own layout, and every other code uses dialog_one_button. Each branch below and in
        // initView must look up only ids present in the layout chosen here: a missing id yields
        // null, and the non-null calls that follow would throw.
        when (type) {
            NEWS_VIEW -> setContentView(R.layout.dialog_whats_new)
            CLUB_ADDED, CLUB_DELETED -> setContentView(R.layout.dialog_favorites)
            USER_DEMO_ENTER_CLUB -> setContentView(R.layout.dialog_user_demo_enter_club)
            CLUB_WEB_URL -> setContentView(R.layout.dialog_one_club)
            else -> setContentView(R.layout.dialog_one_button)
        }
        // MATCH_PARENT in both directions plus FLAG_FULLSCREEN make the window cover the whole
        // screen and hide the status bar, on top of the full_screen_dialog_fade_in style passed to
        // the constructor.
        window?.run {
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // initView fills in content and appearance, and the second `when` below attaches the
        // button handlers. initView also wires the extra close icons of NEWS_VIEW and CLUB_WEB_URL
        // itself.
        initView()

        when (type) {
            NEWS_VIEW -> {
                findViewById<TextView>(R.id.news_confirm_btn).setOnClickListener {
                    // With a link, the button opens it through whatever app handles ACTION_VIEW
                    // for the parsed URI and leaves the dialog as it is. Without one, the button
                    // only dismisses. initView picks the button label using the same check.
                    if (!url.isNullOrEmpty())
                        // A link no installed app can open only closes the dialog.
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: ActivityNotFoundException) {
                            dismiss()
                        }
                    else
                        dismiss()
                }
            }

            // The favorites layout has one confirm view, and it only dismisses.
            CLUB_ADDED, CLUB_DELETED -> {
                findViewById<TextView>(R.id.favorite_confirm_tv).setOnClickListener {
                    dismiss()
                }
            }

            USER_DEMO_ENTER_CLUB -> {
                // The close icon is wired only when userPhone equals this fixed value; otherwise
                // initView removes it. For that value the button also dismisses and then calls
                // moveToRegistration, which needs activity to be a MainActivity: the cast fails if
                // activity is null or of any other type.
                if (UserSingleton.userPhone.equals("0500000000")) {
                    findViewById<ImageView>(R.id.close).onSafeClickListener {
                        dismiss()
                    }
                    findViewById<TextView>(R.id.close_btn).onSafeClickListener {
                        dismiss()
                        (activity as MainActivity).moveToRegistration()
                    }
                } else {
                    findViewById<TextView>(R.id.close_btn).onSafeClickListener {
                        dismiss()
                    }
                }
            }

            ANDROID_Q_LOCATION_PERMISSION -> {
                // Dismisses first and then hands control to the caller's noConnection callback, so
                // the caller's follow-up runs with the dialog already gone.
                findViewById<TextView>(R.id.dialog_text_button).onSafeClickListener {
                    dismiss()
                    noConnection?.invoke()
                }
            }

            CLUB_WEB_URL -> {
                findViewById<TextView>(R.id.close_dialog_web_url).setOnClickListener {
                    dismiss()
                }
            }
            else -> {
                // Only CANCEL_CLUB shows the one_button_dialog_number view (see initView), so only
                // that code makes it clickable. Tapping it calls callNumber on activity, which
                // must be a MainActivity.
                if (type == CANCEL_CLUB) {
                    findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.one_button_dialog_number).onSafeClickListener {
                        (activity as MainActivity).callNumber()
                    }
                }
                // One handler serves all remaining codes and branches on type inside it.
                // UPDATE_VERSION launches the store before dismissing. NO_INTERNET_CONNECTION runs
                // noConnection after dismissing. NO_PRODUCTS_FOUND asks ACTIVITY to open a fresh
                // LoadCardFragment with two null arguments after dismissing. Every other code just
                // dismisses. For example, type 6 runs loadAppStore then dismiss, and type 23 runs
                // dismiss then the fragment open.
                findViewById<TextView>(R.id.dialog_text_button).setOnClickListener {
                    if (type == UPDATE_VERSION) {
                        loadAppStore()
                    }
                    dismiss()
                    if (type == NO_INTERNET_CONNECTION) {
                        noConnection?.invoke()
                    }
                    if (type == OneButtonDialog.NO_PRODUCTS_FOUND) {
                        ACTIVITY?.open(LoadCardFragment::class.java.newInstance(), null, null)
                    }
                }
            }
        }
    }

    // Sets margins in raw pixels, and only when the view's layout params support margins; for any
    // other params type the call does nothing. requestLayout makes the new margins take effect if
    // the view was already laid out. The imported setMargins extension, called with a view as
    // receiver, is a different function.
    private fun setMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(left, top, right, bottom)
            view.requestLayout()
        }
    }

    // Fills the inflated layout for the current type from messageTitle, message, string resources
    // or fixed literals, and sets sizes, fonts and padding in code. setTextSize(float) takes sp,
    // while setPadding and layout-param widths take raw pixels, so the same number renders at
    // different physical sizes on screens of different density. Each branch assumes the layout
    // chosen in onCreate contains the ids it touches.
    private fun initView() {
        when (type) {
            MEDICAL_PROBLEM -> {
                // The medical-problem variant shows messageTitle in the body text view and leaves
                // the rest of the layout as inflated. A null title shows as empty text.
                findViewById<TextView>(R.id.messageText_tv).text = messageTitle
            }
            NO_INTERNET_CONNECTION -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).text =
                    context.getString(R.string.no_network_connection)
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title)?.setTextColor(
                    Color.parseColor("#000000")
                )
                findViewById<ImageView>(R.id.dialog_img).setImageResource(R.drawable.no_conection_icon)
                findViewById<TextView>(R.id.messageText_tv).text =
                    context.resources.getString(R.string.check_your_internet)
                // With add 1 and multiplier 1.2, each line's height becomes 1.2 times the font's
                // normal line height plus one pixel. For a 20-pixel line that gives 25 pixels.
                findViewById<TextView>(R.id.messageText_tv).setLineSpacing(1f, 1.2f)
                findViewById<TextView>(R.id.messageText_tv).setTextSize(16f)
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).setTextSize(
                    20f
                )

                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).typeface =
                    Typeface.DEFAULT_BOLD
                findViewById<TextView>(R.id.messageText_tv).typeface = Typeface.DEFAULT_BOLD

                // Margins are in pixels: 48 above the body text and above the image push them
                // down, with 16 elsewhere. The private setMargins helper is used here, so these
                // calls have no effect if the views' params are not MarginLayoutParams.
                setMargins(findViewById<TextView>(R.id.messageText_tv), 16, 48, 16, 16)

                setMargins(findViewById<ImageView>(R.id.dialog_img), 0, 48, 0, 16)

                findViewById<TextView>(R.id.secondMessageText_tv).gone()
            }//No Internet Connection

            // Shows the caller's message under a fixed resource title and removes the image, so
            // only text and the button remain.
            WRONG_DETAILS -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).text =
                    context.getString(R.string.incorrect_details)
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title)?.setTextColor(
                    Color.parseColor("#000000")
                )
                findViewById<ImageView>(R.id.dialog_img).gone()
                findViewById<TextView>(R.id.messageText_tv).text = message
                findViewById<TextView>(R.id.messageText_tv).setTextSize(16f)
                findViewById<TextView>(R.id.messageText_tv).typeface = Typeface.DEFAULT_BOLD
                findViewById<TextView>(R.id.secondMessageText_tv).gone()
            }//Wrong Details

            ERROR_OCCURED -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).hide()
                findViewById<ImageView>(R.id.dialog_img).setImageResource(R.drawable.verification_error_icon)
                findViewById<TextView>(R.id.secondMessageText_tv).gone()
                // setErrorViews restyles the body and writes message into it.
                setErrorViews()
                // When the message contains the exact phrase in this check, the button gets a
                // fixed label in place of the layout's default. The test is a plain substring
                // match, so any message that embeds the phrase triggers it.
                if (message.contains("המנוי בחסימה זמנית")) {
                    findViewById<TextView>(R.id.dialog_text_button).text = "סגור"
                }
            }//Error Occurred

            VERIFY_ERROR_OCCURED -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).hide()
                findViewById<ImageView>(R.id.dialog_img)
                    .setImageResource(R.drawable.verification_error_icon)
                // The body is made visible explicitly before the text is set; setErrorViews then
                // restyles it and writes message again.
                findViewById<TextView>(R.id.messageText_tv).show()
                findViewById<TextView>(R.id.messageText_tv).text = message
                findViewById<TextView>(R.id.secondMessageText_tv).gone()
                setErrorViews()
            }//Verify Error Occurred

            NEWS_VIEW -> {
                // NEWS_VIEW uses the dialog_whats_new layout: a title, a scrollable body, a remote
                // image and a confirm button. A null image is passed on as an empty string, so the
                // loader never receives null.
                findViewById<TextView>(R.id.news_title_text).text = messageTitle

                findViewById<ScrollView>(R.id.scroll).show()
                findViewById<TextView>(R.id.scroll_tv).text = message
                findViewById<ImageView>(R.id.news_image).loadFromUrlToGlide(image ?: "")
                // The label follows the click rule in onCreate: a non-empty url gives the locate
                // label, otherwise the close label.
                if (!url.isNullOrEmpty())
                    findViewById<TextView>(R.id.news_confirm_btn).text =
                        context.getString(R.string.locate)
                else
                    findViewById<TextView>(R.id.news_confirm_btn).text =
                        context.getString(R.string.close)
                // The separate close icon always dismisses, whatever url holds.
                findViewById<ImageView>(R.id.close_dialog_btn).show()
                findViewById<ImageView>(R.id.close_dialog_btn).onSafeClickListener {
                    dismiss()
                }
            }

            // MESSAGE_VIEW removes the title, image and second text, and shows message through
            // setErrorViews. It puts messageTitle into the message_date view rather than the
            // title.
            MESSAGE_VIEW -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).gone()
                findViewById<ImageView>(R.id.dialog_img).gone()
                findViewById<TextView>(R.id.secondMessageText_tv).gone()
                setErrorViews()
                findViewById<TextView>(R.id.message_date).show()
                findViewById<TextView>(R.id.message_date).text = messageTitle
                findViewById<TextView>(R.id.dialog_text_button).text =
                    context.getString(R.string.ok)
            }

            // The update variant loads its fonts from asset files through activity, and each
            // createFromAsset call builds a new Typeface. The click path in onCreate calls
            // loadAppStore for this type.
            UPDATE_VERSION -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).text =
                    context.getString(R.string.update_title_dialog)
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title)?.typeface =
                    Typeface.createFromAsset(
                        activity?.assets,
                        "fonts/almoni_bold.otf"
                    )
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).setTextSize(
                    28f
                )
                // Padding of 64 left, 90 top, 64 right and 0 bottom, in pixels, moves the enlarged
                // 28sp title down and in from the sides.
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).setPadding(
                    64,
                    90,
                    64,
                    0
                )
                findViewById<ImageView>(R.id.dialog_img)
                    .setImageResource(R.drawable.upgrade_icon)
                // Writing width and height straight into the existing layout params, without
                // reassigning them, works here because the views have not been laid out yet when
                // onCreate runs. The first layout pass reads 250 by 250 pixels.
                findViewById<ImageView>(R.id.dialog_img).layoutParams.width = 250
                findViewById<ImageView>(R.id.dialog_img).layoutParams.height = 250

                findViewById<TextView>(R.id.messageText_tv).text =
                    context.getString(R.string.update_message_dialog)
                findViewById<TextView>(R.id.messageText_tv)?.typeface = Typeface.createFromAsset(
                    activity?.assets,
                    "fonts/almoni_regular.otf"
                )
                findViewById<TextView>(R.id.messageText_tv).setTextSize(23f)
                findViewById<TextView>(R.id.messageText_tv).setPadding(13, 20, 13, 100)

                findViewById<TextView>(R.id.secondMessageText_tv).gone()

                findViewById<TextView>(R.id.dialog_text_button).text =
                    context.getString(R.string.update_button_dialog)
                findViewById<TextView>(R.id.dialog_text_button)?.typeface =
                    Typeface.createFromAsset(
                        activity?.assets,
                        "fonts/almoni_bold.otf"
                    )
            }//Update Version

            // Title and body use fixed literal strings rather than resources. The second text is
            // emptied rather than removed, and the image is removed.
            CHANGE_VOUCHER -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).text =
                    "ראינו שיש לך יותר משובר אחד"
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).textColor =
                    ContextCompat.getColor(context, R.color.black)

                findViewById<TextView>(R.id.messageText_tv).text =
                    "אם לא מצאת את המקום שחיפשת כדאי להחליף בין שוברים"
                findViewById<TextView>(R.id.secondMessageText_tv).text = ""

                findViewById<ImageView>(R.id.dialog_img).gone()
            }

            // The ENTRY_* and NO_PRODUCTS_FOUND variants share one pattern: hide the title and
            // image, show one large bold message from resources, and relabel the button. They
            // differ only in text, padding and the optional second image. Padding 13, 250, 13, 300
            // leaves 250 pixels above the text and 300 below it.
            ENTRY_THROUGH_SUBSCRIPTION -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).gone()
                findViewById<ImageView>(R.id.dialog_img).gone()

                findViewById<TextView>(R.id.messageText_tv).text =
                    context.getString(R.string.entry_through_subscription)
                findViewById<TextView>(R.id.messageText_tv)?.typeface = Typeface.createFromAsset(
                    activity?.assets,
                    "fonts/almoni_bold.otf"
                )
                findViewById<TextView>(R.id.messageText_tv).setTextSize(28f)
                findViewById<TextView>(R.id.messageText_tv).setPadding(13, 250, 13, 300)

                findViewById<TextView>(R.id.secondMessageText_tv).gone()

                findViewById<TextView>(R.id.dialog_text_button).text =
                    context.getString(R.string.ok)
                findViewById<TextView>(R.id.dialog_text_button)?.typeface =
                    Typeface.createFromAsset(
                        activity?.assets,
                        "fonts/almoni_bold.otf"
                    )
            }

            ENTRY_THROUGH_PREPAID -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).gone()
                findViewById<ImageView>(R.id.dialog_img).gone()

                findViewById<TextView>(R.id.messageText_tv).text =
                    context.getString(R.string.entry_through_prepaid)
                findViewById<TextView>(R.id.messageText_tv)?.typeface = Typeface.createFromAsset(
                    activity?.assets,
                    "fonts/almoni_bold.otf"
                )
                findViewById<TextView>(R.id.messageText_tv).setTextSize(28f)
                findViewById<TextView>(R.id.messageText_tv).setPadding(13, 150, 13, 0)

                findViewById<TextView>(R.id.secondMessageText_tv).gone()

                // The prepaid variants show dialog_second_img with the card icon. The imported
                // setMargins extension gives it margins of 50 pixels above and 200 below.
                findViewById<ImageView>(R.id.dialog_second_img).show()
                findViewById<ImageView>(R.id.dialog_second_img)
                    .setImageResource(R.drawable.grey_card_icon)
                findViewById<ImageView>(R.id.dialog_second_img).setMargins(0, 50, 0, 200)

                findViewById<TextView>(R.id.dialog_text_button).text =
                    context.getString(R.string.ok)
                findViewById<TextView>(R.id.dialog_text_button)?.typeface =
                    Typeface.createFromAsset(
                        activity?.assets,
                        "fonts/almoni_bold.otf"
                    )
            }

            ENTRY_THROUGH_VOUCHER -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).gone()
                findViewById<ImageView>(R.id.dialog_img).gone()

                findViewById<TextView>(R.id.messageText_tv).text =
                    context.getString(R.string.entry_through_voucher)
                findViewById<TextView>(R.id.messageText_tv)?.typeface = Typeface.createFromAsset(
                    activity?.assets,
                    "fonts/almoni_bold.otf"
                )
                findViewById<TextView>(R.id.messageText_tv).setTextSize(28f)
                findViewById<TextView>(R.id.messageText_tv).setPadding(13, 150, 13, 0)

                findViewById<TextView>(R.id.secondMessageText_tv).gone()

                findViewById<ImageView>(R.id.dialog_second_img).show()
                findViewById<ImageView>(R.id.dialog_second_img)
                    .setImageResource(R.drawable.grey_voucher_icon)
                findViewById<ImageView>(R.id.dialog_second_img).setMargins(0, 70, 0, 200)
                // The voucher icon is resized to 170 by 100 pixels. Reassigning layoutParams makes
                // the view request a new layout with the changed size.
                val layoutParams = findViewById<ImageView>(R.id.dialog_second_img).layoutParams
                layoutParams.width = 170
                layoutParams.height = 100
                findViewById<ImageView>(R.id.dialog_second_img).layoutParams = layoutParams

                findViewById<TextView>(R.id.dialog_text_button).text =
                    context.getString(R.string.ok)
                findViewById<TextView>(R.id.dialog_text_button)?.typeface =
                    Typeface.createFromAsset(
                        activity?.assets,
                        "fonts/almoni_bold.otf"
                    )
            }

            // The button is relabeled toward loading a card or voucher. This matches the onCreate
            // handler, which opens LoadCardFragment for this type after dismissing.
            NO_PRODUCTS_FOUND -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).gone()
                findViewById<ImageView>(R.id.dialog_img).gone()

                findViewById<TextView>(R.id.messageText_tv).text =
                    context.getString(R.string.to_entry_buy_voucher_or_card)
                findViewById<TextView>(R.id.messageText_tv)?.typeface = Typeface.createFromAsset(
                    activity?.assets,
                    "fonts/almoni_bold.otf"
                )
                findViewById<TextView>(R.id.messageText_tv).setTextSize(30f)
                findViewById<TextView>(R.id.messageText_tv).setPadding(50, 100, 50, 300)

                findViewById<TextView>(R.id.secondMessageText_tv).gone()

                // dialog_second_img is removed explicitly, so this variant shows only the text and
                // the button.
                findViewById<ImageView>(R.id.dialog_second_img).gone()

                findViewById<TextView>(R.id.dialog_text_button).text =
                    context.getString(R.string.load_card_or_voucher)
                findViewById<TextView>(R.id.dialog_text_button)?.typeface =
                    Typeface.createFromAsset(
                        activity?.assets,
                        "fonts/almoni_bold.otf"
                    )
            }

            // Same setup and spacing as ENTRY_THROUGH_SUBSCRIPTION, with the paid-entry message
            // resource.
            ENTRY_PAID_THROUGH_SUBSCRIPTION -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).gone()
                findViewById<ImageView>(R.id.dialog_img).gone()

                findViewById<TextView>(R.id.messageText_tv).text =
                    context.getString(R.string.entry_paid_through_subscription)
                findViewById<TextView>(R.id.messageText_tv)?.typeface = Typeface.createFromAsset(
                    activity?.assets,
                    "fonts/almoni_bold.otf"
                )
                findViewById<TextView>(R.id.messageText_tv).setTextSize(28f)
                findViewById<TextView>(R.id.messageText_tv).setPadding(13, 250, 13, 300)

                findViewById<TextView>(R.id.secondMessageText_tv).gone()

                findViewById<TextView>(R.id.dialog_text_button).text =
                    context.getString(R.string.ok)
                findViewById<TextView>(R.id.dialog_text_button)?.typeface =
                    Typeface.createFromAsset(
                        activity?.assets,
                        "fonts/almoni_bold.otf"
                    )
            }

            ENTRY_PAID_THROUGH_PREPAID -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).gone()
                findViewById<ImageView>(R.id.dialog_img).gone()

                findViewById<TextView>(R.id.messageText_tv).text =
                    context.getString(R.string.entry_paid_through_prepaid)
                findViewById<TextView>(R.id.messageText_tv)?.typeface = Typeface.createFromAsset(
                    activity?.assets,
                    "fonts/almoni_bold.otf"
                )
                findViewById<TextView>(R.id.messageText_tv).setTextSize(28f)
                findViewById<TextView>(R.id.messageText_tv).setPadding(13, 150, 13, 0)

                findViewById<TextView>(R.id.secondMessageText_tv).gone()

                findViewById<ImageView>(R.id.dialog_second_img).show()
                findViewById<ImageView>(R.id.dialog_second_img)
                    .setImageResource(R.drawable.grey_card_icon)
                findViewById<ImageView>(R.id.dialog_second_img).setMargins(0, 50, 0, 200)

                findViewById<TextView>(R.id.dialog_text_button).text =
                    context.getString(R.string.ok)
                findViewById<TextView>(R.id.dialog_text_button)?.typeface =
                    Typeface.createFromAsset(
                        activity?.assets,
                        "fonts/almoni_bold.otf"
                    )
            }

            // Mirrors ENTRY_THROUGH_VOUCHER, including the 170 by 100 pixel voucher icon, with the
            // paid-entry message.
            ENTRY_PAID_THROUGH_VOUCHER -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).gone()
                findViewById<ImageView>(R.id.dialog_img).gone()

                findViewById<TextView>(R.id.messageText_tv).text =
                    context.getString(R.string.entry_paid_through_voucher)
                findViewById<TextView>(R.id.messageText_tv)?.typeface = Typeface.createFromAsset(
                    activity?.assets,
                    "fonts/almoni_bold.otf"
                )
                findViewById<TextView>(R.id.messageText_tv).setTextSize(28f)
                findViewById<TextView>(R.id.messageText_tv).setPadding(13, 150, 13, 0)

                findViewById<TextView>(R.id.secondMessageText_tv).gone()

                findViewById<ImageView>(R.id.dialog_second_img).show()
                findViewById<ImageView>(R.id.dialog_second_img)
                    .setImageResource(R.drawable.grey_voucher_icon)
                findViewById<ImageView>(R.id.dialog_second_img).setMargins(0, 70, 0, 200)
                val layoutParams = findViewById<ImageView>(R.id.dialog_second_img).layoutParams
                layoutParams.width = 170
                layoutParams.height = 100
                findViewById<ImageView>(R.id.dialog_second_img).layoutParams = layoutParams

                findViewById<TextView>(R.id.dialog_text_button).text =
                    context.getString(R.string.ok)
                findViewById<TextView>(R.id.dialog_text_button)?.typeface =
                    Typeface.createFromAsset(
                        activity?.assets,
                        "fonts/almoni_bold.otf"
                    )
            }

            // Unlike the other entry variants, the body uses the regular font and the button gets
            // the close_u label.
            VOUCHER_LOADED_BUT_NOT_USED -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).gone()
                findViewById<ImageView>(R.id.dialog_img).gone()

                findViewById<TextView>(R.id.messageText_tv).text =
                    context.getString(R.string.voucher_already_loaded_and_ready)
                findViewById<TextView>(R.id.messageText_tv)?.typeface = Typeface.createFromAsset(
                    activity?.assets,
                    "fonts/almoni_regular.otf"
                )
                findViewById<TextView>(R.id.messageText_tv).setTextSize(28f)
                findViewById<TextView>(R.id.messageText_tv).setPadding(13, 100, 13, 300)

                findViewById<TextView>(R.id.secondMessageText_tv).gone()

                findViewById<TextView>(R.id.dialog_text_button).text =
                    context.getString(R.string.close_u)
                findViewById<TextView>(R.id.dialog_text_button)?.typeface =
                    Typeface.createFromAsset(
                        activity?.assets,
                        "fonts/almoni_bold.otf"
                    )
            }

            // The favorites layout has its own text view, looked up null-safely. messageTitle is
            // joined to a resource string with a space and a newline. A null messageTitle appears
            // as the text null, because concatenating a String? converts null that way.
            CLUB_ADDED -> {
                findViewById<TextView>(R.id.favorite_text)?.text =
                    messageTitle + " \n" + context.getString(R.string.appointments_successfully)
                findViewById<TextView>(R.id.favorite_text)?.typeface = Typeface.createFromAsset(
                    activity?.assets,
                    "fonts/almoni_light.otf"
                )
            }//Club Added
            CLUB_DELETED -> {
                findViewById<TextView>(R.id.favorite_text)?.text =
                    messageTitle + " \n" + context.getString(R.string.appointments_remove)
                findViewById<TextView>(R.id.favorite_text)?.typeface = Typeface.createFromAsset(
                    activity?.assets,
                    "fonts/almoni_light.otf"
                )
            }//Club Deleted

            // Success colors the title black before the shared setup; failure leaves the title
            // color as inflated.
            LOAD_CARD_SUCCESS -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).setTextColor(
                    Color.parseColor("#000000")
                )

                setLoadCardViews(R.drawable.card_success_icon)
            }//Success

            LOAD_CARD_FAILED -> {
                setLoadCardViews(R.drawable.card_fail_icon)
            }//Failed

            // The label and close icon follow the same userPhone check as the click wiring in
            // onCreate. For the fixed value, the button gets a fixed literal label and the icon
            // stays; for any other value, the button reads close and the icon is removed.
            USER_DEMO_ENTER_CLUB -> {
                if (UserSingleton.userPhone.equals("0500000000")) {
                    findViewById<TextView>(R.id.close_btn).text =
                        "התחבר"
                } else {
                    findViewById<TextView>(R.id.close_btn).text =
                        context.getString(R.string.close)
                    findViewById<ImageView>(R.id.close).gone()
                }
            }//User Demo enter Club

            // Uses literal title and body text and a drawable resource, and empties the second
            // text.
            REGISTER_SUCCESS -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).text =
                    "ברוכים הבאים!"
                findViewById<TextView>(R.id.messageText_tv).text = "איזה כיף שהצטרפת לפרויקט 🥳"
                findViewById<TextView>(R.id.secondMessageText_tv).text = ""
                findViewById<ImageView>(R.id.dialog_img).setImageResource(R.drawable.a31)
            }

            ENTER_CLUB -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).text =
                    context.getString(R.string.enter_club)
                findViewById<ImageView>(R.id.dialog_img).setImageResource(R.drawable.location)
                findViewById<TextView>(R.id.messageText_tv).text =
                    context.getString(R.string.entering_allow_if_you_arrived_at_location)
                // Lines are 1.5 times the normal height plus one pixel.
                findViewById<TextView>(R.id.messageText_tv).setLineSpacing(1f, 1.5f)
                findViewById<TextView>(R.id.secondMessageText_tv).gone()

                findViewById<TextView>(R.id.dialog_text_button).text =
                    context.getString(R.string.close_u)
            }//Enter Club

            // Inside `with`, context and setPadding resolve against the title view, so the string
            // and color come from the view's context. Padding is 32 pixels above and 8 below.
            ORDER_WAS_CANCELED -> {
                val orderWasCanceled =
                    findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title)
                with(orderWasCanceled) {
                    text = context.getString(R.string.your_order_was_canceled)
                    textColor = ContextCompat.getColor(context, R.color.black)
                    setPadding(0, 32, 0, 8)
                }

                val dialogImg = findViewById<ImageView>(R.id.dialog_img)
                // The block runs only when the image exists in the layout. It looks the image up
                // again through the dialog, then sizes it to 200 by 200 with 60 pixels of bottom
                // padding.
                dialogImg?.run {
                    this@OneButtonDialog.findViewById<ImageView>(R.id.dialog_img).setImageResource(R.drawable.club_icon)
                    setWidth(200)
                    setHeight(200)
                    setPadding(0, 0, 0, 60)
                }

                findViewById<TextView>(R.id.messageText_tv).gone()
                findViewById<TextView>(R.id.secondMessageText_tv).gone()

                findViewById<TextView>(R.id.dialog_text_button).text =
                    context.getString(R.string.close_u)
            }//Order was canceled

            // The second text is styled at 22sp with a 1.4 line multiplier, but then hidden. The
            // number view is shown, and the onCreate handler makes it clickable for this type
            // only.
            CANCEL_CLUB -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).text =
                    context.getString(R.string.cancel_a_club)
                findViewById<ImageView>(R.id.dialog_img).gone()

                findViewById<TextView>(R.id.messageText_tv).text =
                    context.getString(R.string.by_policy_u_cant_cancel_class)

                findViewById<TextView>(R.id.secondMessageText_tv).setTextSize(22f)
                findViewById<TextView>(R.id.secondMessageText_tv).setLineSpacing(1f, 1.4f)
                findViewById<TextView>(R.id.secondMessageText_tv).hide()

                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.one_button_dialog_number).show()

                findViewById<TextView>(R.id.dialog_text_button).text =
                    context.getString(R.string.close_u)
            }//Cancel a Club

            // Shows only message, with its paragraph direction chosen by the text itself.
            // TEXT_DIRECTION_ANY_RTL makes the paragraph right-to-left if it contains any strong
            // right-to-left character. The button, wired in onCreate, runs dismiss and then
            // noConnection.
            ANDROID_Q_LOCATION_PERMISSION -> {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).gone()
                findViewById<ImageView>(R.id.dialog_img).gone()

                findViewById<TextView>(R.id.message_date).gone()
                findViewById<TextView>(R.id.secondMessageText_tv).gone()

                findViewById<TextView>(R.id.message_date).gone()
                findViewById<TextView>(R.id.messageText_tv).run {
                    textDirection = View.TEXT_DIRECTION_ANY_RTL
                }
                findViewById<TextView>(R.id.messageText_tv).text = message

                findViewById<TextView>(R.id.dialog_text_button).text =
                    context.getString(R.string.close_msg)
            }

            // Uses dialog_one_club. Both this close icon and close_dialog_web_url, wired in
            // onCreate, only dismiss. The text is a fixed resource, so message and url are not
            // shown.
            CLUB_WEB_URL -> {
                findViewById<ImageView>(R.id.close_dialog).onSafeClickListener {
                    dismiss()
                }
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_text).text =
                    context.getString(R.string.web_url_not_found)
            }
        }
    }

    // Shared by LOAD_CARD_SUCCESS and LOAD_CARD_FAILED, which differ only in the drawable passed
    // in. The caller's message becomes the title, with uniform auto-size so a long message shrinks
    // to fit the title's bounds, and the body text is removed. The image is set to 200 by 200, and
    // the button gets the close_u label.
    private fun setLoadCardViews(draw: Int) {
        findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).show()
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
            findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title),
            androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
        )
        findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.dialog_one_buttons_title).text =
            message
        findViewById<TextView>(R.id.messageText_tv).gone()
        findViewById<ImageView>(R.id.dialog_img).setImageResource(draw)
        findViewById<ImageView>(R.id.dialog_img).setWidth(200)
        findViewById<ImageView>(R.id.dialog_img).setHeight(200)
        findViewById<TextView>(R.id.secondMessageText_tv).gone()

        findViewById<TextView>(R.id.dialog_text_button).text =
            context.getString(R.string.close_u)
    }

    // Common body styling for ERROR_OCCURED, VERIFY_ERROR_OCCURED and MESSAGE_VIEW: 18sp default
    // type, centered, with 40 pixels of padding left and right and 50 above and below, set through
    // Anko's horizontalPadding and verticalPadding. It overwrites the body text with message, so
    // any text set before the call is replaced.
    private fun setErrorViews() {
        findViewById<TextView>(R.id.messageText_tv).setTextSize(18f)
        findViewById<TextView>(R.id.messageText_tv).text = message
        findViewById<TextView>(R.id.messageText_tv).typeface = Typeface.DEFAULT
        findViewById<TextView>(R.id.messageText_tv).gravity = Gravity.CENTER
        findViewById<TextView>(R.id.messageText_tv).horizontalPadding = 40
        findViewById<TextView>(R.id.messageText_tv).verticalPadding = 50
    }

    // Opens this app's store page. The URL is resolved against installed activities, and the first
    // match whose package is com.android.vending becomes the explicit component, so the Play Store
    // app opens directly rather than another handler. If none matches, or activity is null, the
    // fallback path runs.
    fun loadAppStore() {
        val webIntent =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=il.co.dorrivan.dorrivan")
            )

        var appStoreFound = false

        val packs = activity?.packageManager?.queryIntentActivities(webIntent, 0)

        packs?.let {
            for (pack in packs) {
                val info = pack.activityInfo

                if (info.applicationInfo.packageName.equals("com.android.vending")) {
                    val storeComponent =
                        ComponentName(
                            info.applicationInfo.packageName,
                            info.name
                        )

                    // NEW_TASK, RESET_TASK_IF_NEEDED and CLEAR_TOP start the store in a task of
                    // its own. An existing store task is reset when brought forward, and any
                    // activities above an already running target are cleared.
                    webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    webIntent.component = storeComponent

                    activity?.startActivity(webIntent)

                    appStoreFound = true

                    // Stops at the first matching entry, so at most one activity is started on
                    // this path.
                    break
                }
            }
        }

        // The fallback sends the same URI without a component and lets the system pick any handler
        // for it. When activity is null, both paths do nothing: packs is null and the start call
        // is skipped.
        if (!appStoreFound) {
            val fallbackIntent =
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=il.co.dorrivan.dorrivan")
                )

            activity?.startActivity(fallbackIntent)
        }
    }
}
