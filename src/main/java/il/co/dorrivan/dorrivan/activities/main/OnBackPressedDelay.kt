/*
 * Hands delay the value 800L and the callback that refreshes the list fragment type.
 */
package il.co.dorrivan.dorrivan.activities.main

import unnamed.delay

object OnBackPressedDelay {
  suspend fun run() {
    delay(800L, OnBackPressedFragmentTypeLambda)
  }
}
