package il.co.dorrivan.dorrivan.activities.main

import unnamed.ExtensionsUtils

object OnBackPressedDelay {
  suspend fun run() {
    // The 800 ms value and the re-post lambda go to the helper. Callers need a coroutine.
    ExtensionsUtils.delay(800L, OnBackPressedFragmentTypeLambda)
  }
}
