/*
 * Small helpers for choosing the thread that code runs on, and for one-shot LiveData observation.
 * main, background and delay each launch in a fresh scope that nothing else cancels, so the
 * returned Job is the only handle for stopping the work.
 */
package il.co.dorrivan.dorrivan.utils

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs block on the main thread; block may call suspend functions. */
fun main(block: suspend CoroutineScope.() -> Unit): Job = CoroutineScope(Dispatchers.Main).launch(block = block)

/** Runs block off the main thread, on the IO dispatcher. */
fun background(block: suspend CoroutineScope.() -> Unit): Job = CoroutineScope(Dispatchers.IO).launch(block = block)

/** Runs block on dispatcher once ms milliseconds have passed. */
fun delay(ms: Long, dispatcher: CoroutineDispatcher, block: () -> Unit): Job =
    CoroutineScope(dispatcher).launch {
        // Fully qualified because this file's own delay takes the short name, and
        // kotlinx.coroutines.delay isn't imported.
        kotlinx.coroutines.delay(ms)
        block()
    }

/** Runs block on the main thread: now when already there, else posted to it. */
fun runOnUiThread(block: () -> Unit) {
    // Comparing loopers tells whether the current thread is the main one; a posted block runs
    // later, after the caller returns.
    if (Looper.myLooper() == Looper.getMainLooper()) block()
    else Handler(Looper.getMainLooper()).post(block)
}

/** Hands observer only the first value the LiveData delivers, then stops observing. */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: (T) -> Unit) {
    // The value held when the observer is attached is not news: callers wait for the next one.
    var held = value != null
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            // Example: attached while value is "A", the replayed "A" only clears held. A later "B"
            // removes the observer and is passed to observer.
            if (held) { held = false; return }
            removeObserver(this)
            observer(value)
        }
    })
}
