package il.co.dorrivan.dorrivan.activities.main

import kotlin.jvm.internal.Ref

import unnamed.delay

// Allows the list to be opened again after a short delay.
suspend fun allowListOpenAfterDelay(listDoubleOpenPrevent: Ref.BooleanRef) {
    // The reset goes through the shared Ref, so the caller sees it.
    delay(300L) { listDoubleOpenPrevent.element = false }
}
