/*
 * Callback that refreshes the current ListFragment, reached through the global ACTIVITY reference.
 */
package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.fragments.listFragment.ListFragment

internal object OnBackPressedFragmentTypeLambda : () -> Unit {
  /**
   * A null ACTIVITY, view model or type value ends the call without posting, via the elvis return.
   */
  override fun invoke() {
    // Re-posts the current list fragment type so its observers refresh
    if (ACTIVITY?.currentFragment is ListFragment) (ACTIVITY?.currentFragment as? ListFragment)?.listFragmentViewModel?.fragmentType?.postValue((ACTIVITY?.currentFragment as? ListFragment)?.listFragmentViewModel?.fragmentType?.value ?: return)
  }
}
