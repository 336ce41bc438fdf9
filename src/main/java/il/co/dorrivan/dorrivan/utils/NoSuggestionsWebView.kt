/*
 * Changes only the keyboard flags of the page's text fields; page loading stays as WebView does
 * it.
 */
package il.co.dorrivan.dorrivan.utils

import android.content.Context
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView

/**
 * A WebView whose text fields get no keyboard suggestions: every input connection it opens
 * carries TYPE_TEXT_FLAG_NO_SUGGESTIONS (used for the card and club web pages).
 */
class NoSuggestionsWebView(context: Context) : WebView(context) {

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs)
        // Added after super has filled outAttrs, since super sets inputType and would overwrite
        // the flag; the or keeps the other bits.
        outAttrs.inputType = outAttrs.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        return connection
    }
}
