// Stand-in for the parts of org.jetbrains.anko (Anko commons/sdk, not served here) that the app calls:
// startActivity<T>(), horizontalPadding, verticalPadding, textColor, lines, setTextColorResource.
// Written from the callers.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.jetbrains.anko.internals.AnkoInternals

/** Starts activity [T] with the given pairs as intent extras. */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

/** Left and right padding; setting it keeps top and bottom. */
var View.horizontalPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, value, paddingBottom)

/** Top and bottom padding; setting it keeps left and right. */
var View.verticalPadding: Int
    get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, value)

/** The text colour as a colour int. */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/** Makes the TextView exactly this many lines tall. */
var TextView.lines: Int
    get() = maxLines
    set(value) = setLines(value)

/** Sets the text colour from a colour resource. */
fun TextView.setTextColorResource(colorId: Int) = setTextColor(ContextCompat.getColor(context, colorId))
