/*
 * Callback holding one ClassesViewHolder; calling it clears that holder's canAction flag and
 * nothing else.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

class BlockOrderButtonAction(
    private val holder: ClassesAdapter.ClassesViewHolder
) : () -> Unit {

    /**
     * Blocks the holder's actions until canAction is set true again.
     */
    override fun invoke() {
        holder.canAction = false
    }
}
