/*
 * Wraps a TextWatcher around one callback; only afterTextChanged acts, so onChanged runs once per
 * edit whatever changed.
 */
package il.co.dorrivan.dorrivan.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Calls onChanged after each change of editText's text. It adds itself to editText when made.
 * pause(true) mutes it while the screen sets the text itself, pause(false) unmutes it, and
 * destroy() takes it off editText before a new watcher replaces it.
 */
class GenericTextWatcher(private val editText: EditText?, private val onChanged: () -> Unit) : TextWatcher {

    private var paused = false

    /**
     * With a null editText nothing is attached, and onChanged never runs.
     */
    init {
        editText?.addTextChangedListener(this)
    }

    fun pause(pause: Boolean) {
        paused = pause
    }

    fun destroy() {
        // Leaves paused as it is; a watcher removed here gets no further calls.
        editText?.removeTextChangedListener(this)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (!paused) onChanged()
    }
}
