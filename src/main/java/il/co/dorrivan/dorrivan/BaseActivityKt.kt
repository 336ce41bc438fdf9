/*
 * Top-level helpers that take the activity from `ActivityLifecycleObserver.getCurrentActivity()`
 * when it is a `BaseActivity`, and open a new fragment instance of type T through it; when there
 * is none, `navigate` does nothing.
 */
@file:JvmName("BaseActivityKt")

package il.co.dorrivan.dorrivan

import android.os.Bundle

import il.co.dorrivan.dorrivan.fragments.BaseFragment

val ACTIVITY: BaseActivity?
    get() = ActivityLifecycleObserver.getCurrentActivity() as? BaseActivity

inline fun <reified T : BaseFragment> navigate(args: Bundle? = null, addFragment: Boolean? = null) =
    ACTIVITY?.open(T::class.java.newInstance(), args, addFragment)
