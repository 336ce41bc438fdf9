// Stand-in for net.cachapa.expandablelayout.ExpandableLayout (library not served here): a FrameLayout that
// shows its content when expanded and hides it when collapsed, with the members the app calls
// (expand, collapse, toggle, isExpanded). It starts collapsed. No animation.
package net.cachapa.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * XML attributes such as el_expanded are ignored, where the real layout reads them.
 */
open class ExpandableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var isExpanded: Boolean = false
        private set

    init {
        visibility = GONE
    }

    fun expand() = expandTo(true)

    fun collapse() = expandTo(false)

    fun toggle() = expandTo(!isExpanded)

    private fun expandTo(expand: Boolean) {
        isExpanded = expand
        visibility = if (expand) VISIBLE else GONE
    }
}
