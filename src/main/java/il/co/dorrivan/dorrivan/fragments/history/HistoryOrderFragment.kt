/*
 * Shows the details of one history entry passed in the fragment arguments. onArguments posts the
 * entry into a LiveData and onViewCreated observes it, so setUi runs once the fragment is started,
 * whichever of the two runs first. setUi switches its title and fields between the order layout
 * and the entry layout depending on isOrder.
 */
package il.co.dorrivan.dorrivan.fragments.history

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.models.HistoryEntry
import il.co.dorrivan.dorrivan.widgets.TextBlockWidget

import unnamed.gone

class HistoryOrderFragment : BaseFragment(){

    /**
     * Holds the latest entry. LiveData replays it to the observer added in onViewCreated, and
     * postValue hands it over on the main thread.
     */
    private val order = MutableLiveData<HistoryEntry>()

    /**
     * Each getter calls requireView, so reading any of them before the view exists, or after it is
     * destroyed, throws IllegalStateException.
     */
    private val title: TextView?
        get() = requireView().findViewById(R.id.history_order_title)
    private val status: TextView?
        get() = requireView().findViewById(R.id.history_order_status)
    private val statusIcon: ImageView?
        get() = requireView().findViewById(R.id.history_order_status_icon)
    private val name: TextBlockWidget?
        get() = requireView().findViewById(R.id.history_club_name_block)
    private val city: TextBlockWidget?
        get() = requireView().findViewById(R.id.history_club_city_block)
    private val type: TextBlockWidget?
        get() = requireView().findViewById(R.id.history_club_type_block)
    private val orderFromTime: TextBlockWidget?
        get() = requireView().findViewById(R.id.history_club_order_from_time_block)
    private val orderForTime: TextBlockWidget?
        get() = requireView().findViewById(R.id.history_club_order_for_time_block)
    private val price: TextBlockWidget?
        get() = requireView().findViewById(R.id.history_club_price_block)
    private val priceCC: TextBlockWidget?
        get() = requireView().findViewById(R.id.history_club_price_cc_block)
    private val checkedIn: TextBlockWidget?
        get() = requireView().findViewById(R.id.history_club_is_checked_in_block)
    private val cancelled: TextBlockWidget?
        get() = requireView().findViewById(R.id.history_club_canceled_block)

    companion object{
        // This is the argument key. A value stored under it that is not a HistoryEntry is skipped
        // by the safe cast, and the screen is then never filled.
        val ORDER = "ORDER"
    }

    override fun getLayout() = R.layout.fragment_history_order

    override fun onArguments(bundle: Bundle) {
        super.onArguments(bundle)
        (bundle.get(ORDER) as? HistoryEntry)?.let {
            order.postValue(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbar()
        // The observer is bound to the fragment's own lifecycle, not the view's, and receives each
        // posted entry while that lifecycle is at least started.
        order.observe(LifecycleOwner { lifecycle }) { order -> setUi(order) }
    }

    private fun setUi(order: HistoryEntry) {

        // A null flag counts as false and hides both prices. When prices are shown, each value
        // gets a space and a fixed Hebrew suffix, so 25 becomes "25 ש״ח", and a null price prints
        // as null.
        if (order.isShowPrice == true) {
            price?.setValueText(order.price.toString() + " " + "ש״ח")
            priceCC?.setValueText(order.priceCC.toString() + " " + "ש״ח")
        } else {
            price?.visibility = View.GONE
            priceCC?.visibility = View.GONE
        }

        if (order.isOrder == true) {
            title?.text = getString(R.string.order_details)
            checkedIn?.setValueText(if (order.isOrderConfirmed == true) getString(R.string.yes) else getString(
                R.string.no))
            orderFromTime?.setValueText(order.transactionDate.toString())
            orderForTime?.setValueText(order.supplyDate.toString())
        } else {
            title?.text = getString(R.string.entry_details)
            // Entries reuse the from-time block with a new label and hide the blocks that apply
            // only to orders.
            orderFromTime?.setNameText("תאריך ושעת כניסה:")
            orderFromTime?.setValueText(order.transactionDate.toString())
            orderForTime?.gone()
            checkedIn?.gone()
        }

        val status = order.getOrderStatus()
        this.status?.text = status.text
        this.statusIcon?.setImageResource(status.iconId)
        name?.setValueText(order.clubName.toString())
        city?.setValueText(order.clubCity.toString())
        type?.setValueText(order.clubTypeName.toString())
        // This reads yes only when isRefund is true; null or false shows no.
        cancelled?.setValueText(if (order.isRefund == true) getString(R.string.yes) else getString(
            R.string.no))
    }
}
