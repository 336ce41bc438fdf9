/*
 * Shows the user's orders in a RecyclerView, fed by the activity's shared view model, and handles
 * what happens to each order. onActivityCreated builds the adapter, whose callback reports an
 * order result as an order, an error code and a message. It then observes the orders and
 * error-message LiveData and fetches orders when the loaded list is empty. An error code of 0
 * counts as a cancellation: the order is removed from the view model's list, and the list is
 * handed back to the view model. Any other code shows an error dialog, and some codes reload the
 * orders when that dialog closes.
 */
package il.co.dorrivan.dorrivan.fragments.myOrdersFragment

import android.animation.LayoutTransition
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.classesFragment.ClassesFragment
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.models.MobileOrderData
import unnamed.delay
import unnamed.onSafeClickListener

class MyOrdersFragment : BaseFragment() {

    /**
     * Built once per view; the orders observer only creates one if this is still null.
     */
    private var adapter: MyOrdersAdapter? = null

    override fun getLayout(): Int {
        return R.layout.fragment_my_orders
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mainActivity?.showProgressBar()

        // Lets the root view animate when its children change size, not only when they are added
        // or removed.
        val layoutTransition = (view as ViewGroup).layoutTransition
        layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)

        adapter = mainActivity?.let {
            MyOrdersAdapter(
                it
            ) { orderData, errorCode, errorMessage ->
                it.dismissProgressBar()
                // Only an explicit 0 means success; a null code takes the error path, just as 148
                // does.
                if (errorCode == null || errorCode != 0) {
                    it.showErrorDialog(errorMessage) {
                        // Reload the orders for these error codes
                        if (errorCode == 148 || errorCode == 126 || errorCode == 171) {
                            it.mainActivityViewModel?.getOrdersFromList()
                        }
                    }
                } else {
                    // For these studio orders, any ClassesFragment already attached reloads its
                    // classes for the order's club; if none is attached, nothing happens.
                    if (orderData?.isStudioRBox == true ||
                        orderData?.isStudioFizikal == true ||
                        orderData?.isStudioLeap == true
                    ) {
                        val fragment =
                            mainActivity?.supportFragmentManager?.fragments?.firstOrNull { it is ClassesFragment } as? ClassesFragment
                        fragment?.classesViewModel?.getClassesFromList(orderData.clubId.toString())
                    }
                    onOrderCancelled(orderData)
                }
            }
        }

        mainActivity?.mainActivityViewModel?.orders?.observe(
            viewLifecycleOwner,
            Observer<List<MobileOrderData>> { list ->
                val orders = ArrayList<MobileOrderData>().apply {
                    this.addAll(list)
                }

                setViews(orders.isEmpty())

                // Reached only if the adapter could not be built earlier; this callback neither
                // dismisses the progress bar nor refreshes the classes.
                adapter = adapter ?: mainActivity?.let {
                    MyOrdersAdapter(
                        it
                    ) { orderData, errorCode, errorMessage ->
                        if (errorCode == null || errorCode != 0) {
                            mainActivity?.showErrorDialog(errorMessage) {
                                // Reload the orders for these error codes
                                if (errorCode == 148 || errorCode == 126 || errorCode == 171) {
                                    mainActivity?.mainActivityViewModel?.getOrdersFromList()
                                }
                            }
                        } else {
                            onOrderCancelled(orderData)
                        }
                    }
                }

                adapter?.submitList(orders)
                mainActivity?.dismissProgressBar()
            })
        mainActivity?.mainActivityViewModel?.errorMessage?.observe(
            viewLifecycleOwner,
            Observer<String> { msg ->
                if (msg.isNotEmpty()) {
                    mainActivity?.showErrorDialog(msg) {
                        // Clearing the message means the isNotEmpty check skips it on the next
                        // emission.
                        mainActivity?.mainActivityViewModel?.errorMessage?.postValue("")
                        // Orders are reloaded only when the message contains this fixed phrase.
                        if (msg.contains("המנוי בחסימה זמנית")) {
                            mainActivity?.mainActivityViewModel?.getOrdersFromList()
                        }
                    }
                }
            })

        // A null value has no size, so the fetch runs only for a list that is loaded but empty.
        if (mainActivity?.mainActivityViewModel?.orders?.value?.size == 0){
            mainActivity?.mainActivityViewModel?.getOrdersFromList()
        }

        view?.findViewById<RecyclerView>(R.id.my_orders_recyclerView)?.adapter = adapter

        setClicks()

    }


    fun onOrderCancelled(order: MobileOrderData?) {
        OneButtonDialog(
            mainActivity,
            OneButtonDialog.ORDER_WAS_CANCELED
        )
            .show()
        mainActivity?.mainActivityViewModel?.let {
            // Removes the order from the view model's current list in place, then passes that same
            // list back through setOrdersList.
            it.orders.value?.remove(order)
            it.setOrdersList(it.orders.value)
        }
    }


    /**
     * Shows either the not-found layout or the list, never both.
     */
    private fun setViews(isListEmpty: Boolean) {
        view?.findViewById<ConstraintLayout>(R.id.my_orders_not_found)?.visibility =
            if (isListEmpty) View.VISIBLE else View.GONE
        view?.findViewById<RecyclerView>(R.id.my_orders_recyclerView)?.visibility =
            if (isListEmpty) View.GONE else View.VISIBLE
    }

    private fun setClicks() {
        view?.findViewById<AppCompatTextView>(R.id.move_to_main_screen_btn)?.onSafeClickListener {
            // Opens the main screen through the delay helper with 100L rather than at once.
            100L.delay {
                MainScreenFragment.open()
            }
        }
    }

}
