/*
 * Builds a horizontal row in code from two TextViews: a name label followed by a value label. The
 * name can come from the layout's android:text attribute or from setNameText. The value stays
 * empty until setValueText is called.
 */
package il.co.dorrivan.dorrivan.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One name/value row of a details screen (HistoryOrderFragment): a name label followed by its
 * value. In a layout the name is given as android:text; setNameText and setValueText set them
 * from code.
 */
class TextBlockWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Both labels are created here rather than inflated, so they have no ids and are reachable
     * only through the setters.
     */
    private val nameView = TextView(context)
    private val valueView = TextView(context)

    init {
        orientation = HORIZONTAL
        // Only android.R.attr.text is requested, so index 0 is that attribute; if it is absent,
        // getText returns null and the name stays empty.
        val values = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        nameView.text = values.getText(0)
        // The TypedArray must be recycled once it has been read, and nothing may read it
        // afterwards.
        values.recycle()
        // A small gap between the label and its value.
        valueView.setPaddingRelative((8 * resources.displayMetrics.density).toInt(), 0, 0, 0)
        // Adding the name first puts it on the start side of the row.
        addView(nameView)
        addView(valueView)
    }

    fun setNameText(text: String) {
        nameView.text = text
    }

    fun setValueText(text: String) {
        valueView.text = text
    }
}
