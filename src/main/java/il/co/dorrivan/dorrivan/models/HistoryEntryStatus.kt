/*
 * Pairs each status that HistoryEntry.getOrderStatus can return with a display text and a drawable
 * resource id.
 */
package il.co.dorrivan.dorrivan.models

import il.co.dorrivan.dorrivan.R

enum class HistoryEntryStatus(val text: String, val iconId: Int) {
    DONE("בוצעה", R.drawable.icon_done),
    REFOUND("בוטלה", R.drawable.icon_x),
    IN_PROGRESS("הוזמנה", R.drawable.icon_clock),
    USED("מומשה", R.drawable.icon_done),
    NOT_USED("לא מומשה", R.drawable.icon_x)
}
