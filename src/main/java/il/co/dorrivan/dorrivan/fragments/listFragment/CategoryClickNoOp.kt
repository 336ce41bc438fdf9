/*
 * A shared empty no-argument lambda; invoking it has no effect.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

internal val categoryClickNoOp: () -> Unit = {

}
