/*
 * Provides fragment navigation for activities that show fragments in one container. `open` decides
 * whether to push a fragment or unwind to an earlier one. `add` and `replace` commit animated
 * transactions tagged with the fragment's simple class name, and the pop methods unwind by that
 * same name. Arguments given to `open` wait in `backstackArguments` under that tag until a back
 * stack listener registered in `onCreate` hands them to the `BaseFragment` that ends up on top.
 * `onResume` opens a starting fragment chosen by activity type when the container is empty.
 */
package il.co.dorrivan.dorrivan

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.BackStackEntry
import androidx.fragment.app.FragmentTransaction

import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.activities.registration.RegistrationActivity
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.fragments.mapFragment.MapFragment
import il.co.dorrivan.dorrivan.fragments.registerSendCode.RegisterSendFragment

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Resource id of the view that holds the fragments; every lookup and transaction in this class
     * targets it.
     */
    abstract fun getFragmentContainer(): Int

    /**
     * Bundles waiting for delivery, keyed by fragment simple class name; `open` fills it and the
     * back stack listener drains it.
     */
    val backstackArguments = mutableMapOf<String, Bundle>()

    /**
     * All instances of one fragment class share this tag, which also serves as their back stack
     * entry name.
     */
    fun getTAG(fragment: Fragment): String = fragment.javaClass.simpleName

    fun getCurrentFragment(): Fragment? {
        // Returns the fragment attached to the container right now, or null when it is empty.
        return supportFragmentManager.findFragmentById(getFragmentContainer())
    }
    /**
     * The `JvmName` is needed because a getter named `getCurrentFragment` would clash on the JVM
     * with the function above.
     */
    val currentFragment: Fragment? @JvmName("currentFragmentOrNull") get() = getCurrentFragment()

    /**
     * Rebuilt on every read, so it is a snapshot of the back stack at that moment, with the oldest
     * entry first.
     */
    val backstack get() = getBackstackEntries()
    private fun getBackstackEntries(): MutableList<BackStackEntry> {
        val entries: MutableList<BackStackEntry> = ArrayList()
        var i = 0
        while (i < supportFragmentManager
                .backStackEntryCount
        ) {
            entries.add(supportFragmentManager.getBackStackEntryAt(i))
            i++
        }
        return entries
    }

    /**
     * Matches entry names against T's simple class name, which is the name `add` and `replace`
     * record.
     */
    public inline fun <reified T> isInStack(): Boolean {
        return backstack.mapNotNull { it.name }.contains(T::class.java.simpleName)
    }

    /**
     * `addFragment` true always pushes, while false and null behave alike. Otherwise an empty
     * stack pushes. The call unwinds through `popBackStack(fragment)` when the stack already holds
     * `MainScreenFragment` and this is one, likewise for `MapFragment`, or whenever
     * `WaySignatureFragment` or `QuestionChooseWay` is on the stack. For example, stack
     * [MainScreenFragment, X] with a new `MainScreenFragment` unwinds.
     */
    fun open(fragment: Fragment, args: Bundle? = null, addFragment: Boolean? = null) {
        try {
            // Runs before any transaction so the listener finds the bundle once the fragment
            // reaches the top; null args clear a bundle left from an earlier call.
            setBackstackArguments(getTAG(fragment), args)
            when (addFragment) {
                true -> add(fragment)
                else -> if (backstack.isEmpty()) {
                    add(fragment)
                } else if (((backstack.map { it.name }
                        .contains("MainScreenFragment") && fragment is MainScreenFragment)) ||
                    ((backstack.map { it.name }
                        .contains("MapFragment") && fragment is MapFragment)) ||
                    backstack.map { it.name }.contains("WaySignatureFragment") ||
                    backstack.map { it.name }.contains("QuestionChooseWay")
                ) {
                    popBackStack(fragment)
                } else {
                    add(fragment)
                }
            }
        } catch (ex: Exception) {
            Log.e("Fragments: ", ex.message.toString())
        }
    }


    private fun setBackstackArguments(name: String, bundle: Bundle?) {
        if (bundle != null)
            backstackArguments[name] = bundle
        else backstackArguments.remove(name)
    }

    /**
     * Puts the fragment on top of whatever the container holds and records a back stack entry
     * under its tag, so pops by name can find it.
     */
    private fun add(fragment: Fragment) {
        try {
            val fm: FragmentManager = supportFragmentManager
            val ft: FragmentTransaction = fm.beginTransaction()
            val tag = getTAG(fragment)
            ft.setCustomAnimations(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left,
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left
            )
            ft.addToBackStack(tag)
            ft.add(getFragmentContainer(), fragment, tag)
            // Does not throw after the activity state is saved, but such a transaction is not part
            // of the saved state.
            ft.commitAllowingStateLoss()
        } catch (ex: Exception) {
            Log.e("Fragments: ", ex.message.toString())
        }
    }

    /**
     * Like `add`, except existing fragments in the container are removed first.
     */
    fun replace(fragment: Fragment) {
        try {
            val fm: FragmentManager = supportFragmentManager
            val ft: FragmentTransaction = fm.beginTransaction()
            val tag = getTAG(fragment)
            ft.setCustomAnimations(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left,
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left
            )
            ft.addToBackStack(tag)
            ft.replace(getFragmentContainer(), fragment, tag)
            ft.commitAllowingStateLoss()
        } catch (ex: Exception) {
            Log.e("Fragments: ", ex.message.toString())
        }
    }

    /**
     * Pops the fragment's named entry and everything above it, then shows the given instance. If
     * its class differs from the current fragment's and is not `MainScreenFragment`, the instance
     * is added on top. Otherwise `replace` clears the container first; for example, current
     * `MapFragment` opened again goes through `replace`.
     */
    fun popBackStack(fragment: Fragment) {
        try {
            if (fragment.javaClass != getCurrentFragment()?.javaClass &&
                fragment.javaClass != MainScreenFragment().javaClass
            ) {
                // `popBackStackImmediate` finishes synchronously, so the pop completes before the
                // next transaction begins.
                supportFragmentManager.popBackStackImmediate(
                    getTAG(fragment),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
                add(fragment)
            } else {
                supportFragmentManager.popBackStackImmediate(
                    getTAG(fragment),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
                replace(fragment)
            }
        } catch (ex: Exception) {
            Log.e("PopBackstack", ex.message.toString())
        }
    }

    /**
     * Removes the named entry and all entries above it without showing anything new.
     */
    fun popFragmentImmediate(fragment: Fragment) {
        try {
            supportFragmentManager.popBackStackImmediate(
                getTAG(fragment),
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        } catch (ex: Exception) {
            Log.e("Fragments: ", ex.message.toString())
        }
    }

    fun popBackStack() {
        try {
            // Pops only the top entry; on an empty stack nothing changes.
            supportFragmentManager.popBackStackImmediate()
        } catch (ex: Exception) {
            Log.e("Fragments: ", ex.message.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Fires after every back stack change and inspects whichever fragment is now in the
            // container.
            supportFragmentManager.addOnBackStackChangedListener {
                getCurrentFragment()?.let { fragment ->
                    val tag = getTAG(fragment)
                    // `remove` delivers each bundle once; a fragment that is not a `BaseFragment`
                    // leaves its bundle waiting.
                    if (backstackArguments.containsKey(tag) && fragment is BaseFragment) {
                        backstackArguments.remove(tag)?.let(fragment::onArguments)
                    }
                }

            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // When the container is empty, or holds a fragment of the class name checked here, a start
        // fragment is opened for the two known activity types; other activities get nothing.
        if(getCurrentFragment() == null || getCurrentFragment()?.javaClass?.simpleName=="zzcc") {
            when (this) {
                is RegistrationActivity -> open( RegisterSendFragment() )
                is MainActivity -> open( MainScreenFragment() )
            }
        }
    }
}
