/*
 * A singleton that does nothing, for places that need a date picker action with no effect.
 */
package il.co.dorrivan.dorrivan.activities.main

internal object EmptyDatePickerCallback : () -> Unit {
    override fun invoke() {

    }
}
