/*
 * Collects stateless Kotlin extension helpers for Android views, edit fields, text spans, dates,
 * JSON, delayed work, phone calls and image loading. Each helper works on its receiver alone, so
 * they can be called in any order. The date helpers build a new SimpleDateFormat on every call,
 * using the device's default locale and time zone. Click helpers and delay both run their
 * callbacks on the main thread. The global App instance supplies a context where no caller context
 * is passed.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.DisplayMetrics
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.utils.GlideApp
import il.co.dorrivan.dorrivan.utils.PermissionActivity

import java.sql.Time
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun ViewGroup.inflate(
    layoutId: Int,
    attachToRoot: Boolean = false
) = LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)

/**
 * Strips every plain space and moves the cursor to the end. The text is set only when something
 * was removed, so a call made from a text-change listener finds nothing to change on the second
 * pass and stops instead of looping.
 */
fun EditText.removeSpaces() {
    val text = text.toString().replace(" ", "")
    if (text != this.text.toString()) {
        setText(text)
        setSelection(text.length)
    }
}

/**
 * A null field or null text both give an empty string, so callers never have to handle null.
 */
val EditText?.valueOrEmpty: String
    get() {
        return this?.text?.toString() ?: ""
    }

fun EditText.disableCopyPaste() {
    // onCreateActionMode returns false, so the selection action mode never starts.
    // onPrepareActionMode also clears the menu in case it is ever prepared. Turning off long-click
    // and selectability removes the other ways to reach copy and paste.
    customSelectionActionModeCallback = object : ActionMode.Callback {
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu): Boolean {
            menu.clear()
            return false
        }

        override fun onActionItemClicked(
            mode: ActionMode?,
            item: MenuItem
        ): Boolean {
            return false
        }

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {}
    }
    setLongClickable(false)
    setTextIsSelectable(false)
}

/**
 * Drops all spaces, strips one leading "[" and one trailing "]", then splits on commas. For
 * example "[a, b]" gives ["a","b"], while "" or "[]" gives a single-element list [""].
 */
val String.splitList: MutableList<String>
    get() {
        return this.replace(" ", "")
            .removePrefix("[")
            .removeSuffix("]")
            .split(",").toMutableList()
    }


fun Int.dpToPx(context: Context = App.instance.applicationContext): Int {
    // Scales by the horizontal xdpi divided by the default density of 160, then rounds. For
    // example, 10 with an xdpi of 320 gives 20.
    return Math.round(this * (context.resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
}

/**
 * Multiplies this value by the display density
 */
fun Float.dpFToPx(context: Context): Float {
    return this * context.resources.displayMetrics.density
}

/**
 * The visibility is written only when it differs from the current one, and the view is returned so
 * calls can be chained. gone and hide below follow the same pattern.
 */
fun View.show(): View {
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
    return this
}

fun View.gone(): View {
    if (visibility != View.GONE) {
        visibility = View.GONE
    }
    return this
}

fun View.hide(): View {
    if (visibility != View.INVISIBLE) {
        visibility = View.INVISIBLE
    }
    return this
}

fun View.onSafeClickListener(
    millis: Int = 1500,
    onSafeClick: (View) -> Unit
) {
    val safeClickListener = SafeClickListener(millis) {
        onSafeClick(it)
    }
    setOnClickListener(safeClickListener)
}

fun View.onClick(ms: Long = 1000, action: ((View) -> Unit)? = null) {
    if (action != null)
        // Each click makes the view unclickable at once, then a main-thread coroutine makes it
        // clickable again after ms. Taps that arrive in between are ignored. Passing a null action
        // removes the listener.
        setOnClickListener { view ->
            view.isClickable = false
            CoroutineScope(Dispatchers.Main).launch {
                delay(ms)
                view.isClickable = true
            }
            action.invoke(this)
        }
    else
        setOnClickListener(null)
}

/**
 * The block is posted to the main looper, so it runs on the main thread after the delay whichever
 * thread calls this.
 */
fun delay(delayInMilli: Long, whatToDo: () -> Unit) {
    Handler(Looper.getMainLooper()).apply {
        postDelayed({
            whatToDo()
        }, delayInMilli)
    }
}

/**
 * The JVM name keeps this from clashing with the top-level delay, since both would otherwise
 * compile to a static delay(long, Function0). The qualified call picks that top-level function
 * over the imported coroutine delay.
 */
@JvmName("delayThis")
fun Long.delay(whatToDo: () -> Unit) = unnamed.delay(this, whatToDo)

/**
 * The reified T lets the anonymous TypeToken capture the full generic type, for example List<Foo>,
 * so Gson builds the declared element type. The String overload below does the same with a fresh
 * Gson.
 */
inline fun <reified T> Gson.fromJsonToList(json: String): T {
    return  this.fromJson<T>(json, object : TypeToken<T>() {}.type)
}

inline fun <reified T> String.fromJsonToList(): T {
    val gson = Gson()
    return gson.fromJson<T>(this, object : TypeToken<T>() {}.type)
}

fun String.toDateAndTime(): Date {
    // The parse helpers throw ParseException when the text does not match their pattern, and the
    // formats are read in the default time zone.
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(this)
}

fun String.toDateFromFormattedString(): Date {
    return SimpleDateFormat("dd.MM.yyyy HH:mm").parse(this)
}

@Throws(ParseException::class)
fun String.toDateAndTimeWithMillis(): Date {
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(this)
}

fun Date.toDate(): String {
    return SimpleDateFormat("dd/MM/yy").format(this)
}

fun Date.toDateAndTimeWithRowBreak(): String {
    return SimpleDateFormat("dd/MM/yy\n HH:mm").format(this)
}

/**
 * Subtracts one calendar day from now and compares year, month and day with the receiver, which is
 * read as epoch milliseconds in the default time zone. The time of day is ignored.
 */
fun Long.isYesterday(): Boolean{
    val today = Calendar.getInstance()
    val date =  Calendar.getInstance().apply { timeInMillis = this@isYesterday }
    today.add(Calendar.DAY_OF_MONTH, -1)
    return ((today[Calendar.YEAR] == date[Calendar.YEAR]
            &&  today[Calendar.MONTH] == date[Calendar.MONTH]
            && today[Calendar.DAY_OF_MONTH] == date[Calendar.DAY_OF_MONTH]))
}

fun Long.toDate(): String {
    return SimpleDateFormat("dd/MM/yy").format(Date( this * 1000))
}

fun Long.toLongDate(): String {
    return SimpleDateFormat("dd/MM/yyyy").format(Date( this * 1000))
}

fun Date.dayOfMonth(): String{
    return SimpleDateFormat("dd").format(this)
}

fun Date.toTime(): String {
    return SimpleDateFormat("HH:mm").format(this)
}

fun Long.toDottedDate(): String {
    return SimpleDateFormat("dd.MM.yy").format(Date( this))
}

fun Long.toFullDottedDate(): String {
    return SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date( this))
}

fun Long.toShortenedTime(): String {
    return SimpleDateFormat("HH:mm").format(Time( this))
}

fun Date.toShortenedTime(): String {
    return SimpleDateFormat("HH:mm").format(this)
}

fun String.toMessageDate(): Date {
    return SimpleDateFormat("dd/MM/yyyy HH:mm").parse(this)
}

fun String.historyDateStringToDate(): Date {
    return SimpleDateFormat("dd/MM/yy HH:mm").parse(this)
}

fun String.fromDateAndHourStringToTimeStamp(): Long {
    return SimpleDateFormat("dd/MM/yyyy HH:mm").parse(this).time
}

fun String.fromDottedDateAndHourStringToTimeStamp(): Long {
    return SimpleDateFormat("dd.MM.yyyy HH:mm").parse(this).time
}

fun Date.toCostumDate(): String {
    return SimpleDateFormat("HH:mm dd.MM.yy").format(this)
}
fun Activity.callNumber(phoneNumber: String = "035550000") {
    // The call starts only when the permission callback reports true and the number is not empty.
    // ACTION_CALL places the call directly, which is why CALL_PHONE is requested first.
    PermissionActivity.startPermissionsForResult(this,
        arrayOf(Manifest.permission.CALL_PHONE)) {
        if (it && phoneNumber.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_CALL)
            intent.data = Uri.parse("tel:$phoneNumber")
            startActivity(intent)
        }
    }
}

fun ImageView.loadFromUrlToGlide(imageUrl: String, onResourceReady: () -> Unit = {}) {
    try {
        GlideApp.with(this)
            .asBitmap()
            .load(imageUrl)
            .listener(object : RequestListener<Bitmap> {
                // The callback runs on failure as well as on success, so callers can use it to end
                // a loading state either way. Returning false leaves Glide's own handling of the
                // target in place.
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    onResourceReady.invoke()
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    onResourceReady.invoke()
                    return false
                }
            }).into(this)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun View.setMargins(
    left: Int,
    top: Int,
    right: Int,
    bottom: Int
) {
    // Views whose params do not support margins are left unchanged. requestLayout makes the new
    // margins take effect.
    if (layoutParams is MarginLayoutParams) {
        val p = layoutParams as MarginLayoutParams
        p.setMargins(
            left,
            top,
            right,
            bottom
        )
        requestLayout()
    }
}

fun View.setWidth(width: Int) {
    val layoutParams = layoutParams
    layoutParams.width = width
    // Reassigning the same params object is what makes the view re-lay out with the new size.
    this.layoutParams = layoutParams
}

fun View.setHeight(height: Int) {
    val layoutParams = layoutParams
    layoutParams.height = height
    this.layoutParams = layoutParams
}

// Tries several ways to hide the soft keyboard
fun Context.hideKeyboard() {
    // Each attempt sits in its own try, so a failing cast from a non-Activity context or any other
    // error does not stop the attempts after it. The third attempt needs no Activity.
    try {
        val view = (this as Activity).getCurrentFocus()
        if (view != null) {
            val imm = getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
        }
    } catch (e: java.lang.Exception) {
        // Ignore exceptions if any
    }
    try {
        (((this as Activity).getApplicationContext().getSystemService(
            Context.INPUT_METHOD_SERVICE
        )) as InputMethodManager).hideSoftInputFromWindow(
            View(this).windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    } catch (e: java.lang.Exception) {
        // Ignore exceptions if any
    }
    try {
        (((this.getApplicationContext().getSystemService(
            Context.INPUT_METHOD_SERVICE
        )) as InputMethodManager).hideSoftInputFromWindow(
            View(this).windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        ))
    } catch (e: java.lang.Exception) {
        // Ignore exceptions if any
    }
    try {
        (this as Activity).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        if (getCurrentFocus() != null) {
            if (getCurrentFocus()?.getWindowToken() != null) {
                (this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(
                        getCurrentFocus()?.getWindowToken(),
                        0
                    )
                (this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(
                        if (getCurrentFocus() != null) getCurrentFocus()?.getWindowToken() else null,
                        0
                    )
            }
        }
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
    }
}


fun String.colorSubstringBetween(
    start: String,
    end: String,
    @ColorRes colorRes: Int
): Spannable {
    // If either marker is missing, the text is returned unstyled. The span indices come from the
    // original string, and both markers are then replaced with newlines. For example, "a[b]c" with
    // "[" and "]" gives start 1 and end 3 on "a\nb\nc", so "\nb" is coloured.
    return if (contains(start) && contains(end)) {
        val span: Any = ForegroundColorSpan(ContextCompat.getColor(App.instance, colorRes))
        val spanStart = indexOf(start) + start.length - 1
        val spanEnd = indexOf(end)
        val inner = replace(start, "\n").replace(end, "\n")
        val spannable = SpannableString(inner)
        spannable.setSpan(
            span,
            spanStart,
            spanEnd,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannable
    } else SpannableString(this)
}

fun String.underlineText(
    text: String
): SpannableString {
    // Only the first match is underlined, and text that is not found leaves the string unstyled.
    // For example, "Read terms" with "terms" underlines indices 5 to 10.
    val spanString = SpannableString(this)
    val indexOf = indexOf(text)
    if (indexOf == -1) return spanString
    spanString.setSpan(
        UnderlineSpan(), indexOf,
        indexOf + text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
    )
    return spanString
}

fun Int.toHebrewDay(): String =
    when (this) {
        1 -> "יום א'"
        2 -> "יום ב'"
        3 -> "יום ג'"
        4 -> "יום ד'"
        5 -> "יום ה'"
        6 -> "יום ו'"
        7 -> "יום ש'"
        else -> ""
    }
