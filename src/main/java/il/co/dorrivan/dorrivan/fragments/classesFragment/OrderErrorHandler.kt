/*
 * Resets the UI after an error: it makes the row's holder actionable again, hides the progress bar
 * and shows a short toast with a fixed message.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.widget.Toast
import il.co.dorrivan.dorrivan.activities.main.MainActivity

class OrderErrorHandler(
    private val holder: ClassesAdapter.ClassesViewHolder,
    private val mainActivity: MainActivity
) : () -> Unit {

    override fun invoke() {
        holder.canAction = true
        mainActivity.dismissProgressBar()
        Toast.makeText(mainActivity, "התרחשה שגיאה, אנא נסה שנית", Toast.LENGTH_SHORT)
            .show()
    }
}
