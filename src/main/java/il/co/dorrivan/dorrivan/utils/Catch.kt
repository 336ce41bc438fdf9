/*
 * Runs an action inside try/catch and turns any thrown Throwable into a null result, printing the
 * stack trace unless silent is true.
 */
package il.co.dorrivan.dorrivan.utils

/**
 * Catches every Throwable and returns null, which is indistinguishable from an action that itself
 * returned null.
 */
fun <E, R> E.catch(
    silent: Boolean = false,
    action: E.() -> R
): R? {
    return try {
        action()
    } catch (e: Throwable) {
        if (!silent) e.printStackTrace()
        null
    }
}
/**
 * Same as the extension form, for code with no receiver to hand to action.
 */
fun <R> catch(
    silent: Boolean = false,
    action: () -> R
): R? {
    return try {
        action()
    } catch (e: Throwable) {
        if (!silent) e.printStackTrace()
        null
    }
}
