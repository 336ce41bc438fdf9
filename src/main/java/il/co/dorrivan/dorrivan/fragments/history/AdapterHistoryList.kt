/*
 * Fills a list of past orders: each row shows a club's name, time, optional image, price and a
 * status text and icon taken from the entry's order status. Tapping a row asks the MainActivity to
 * open a HistoryOrderFragment with that entry in its arguments. A flag in the companion object is
 * shared by every adapter instance and lets one open through until a delayed callback sets it
 * back.
 */
package il.co.dorrivan.dorrivan.fragments.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.models.HistoryEntry
import il.co.dorrivan.dorrivan.utils.GlideApp
import il.co.dorrivan.dorrivan.utils.main
import unnamed.delay
import unnamed.gone
import unnamed.loadFromUrlToGlide
import unnamed.onSafeClickListener

class AdapterHistoryList(private var activity: MainActivity, private var historyList: List<HistoryEntry>)
    : RecyclerView.Adapter<AdapterHistoryList.ViewHolder>() {

    companion object {
        // Blocks repeated opens until shortly after a click
        private var isCanAction = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.history_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry: HistoryEntry = historyList[position]

        holder.clubName?.text = entry.clubName
        holder.clubDate?.text = entry.getTime()
        // A null image skips loading and clears the picture a recycled row holds; only the load
        // callback hides the progress bar.
        entry.image?.let { image ->
            holder.clubImage?.loadFromUrlToGlide(image) {
                holder.clubImageProgressBar?.gone()
            }
        } ?: holder.clubImage?.let { GlideApp.with(it).clear(it) }
        // Only a literal true shows the price, so a null flag hides it; the text below is set
        // either way.
        holder.clubPrice?.visibility = if (entry.isShowPrice == true) View.VISIBLE else View.GONE
        holder.clubPrice?.text = "מחיר כניסה ${entry.price} ש״ח"

        val orderStatus = entry.getOrderStatus()
        holder.status?.text = orderStatus.text
        holder.statusIcon?.setImageResource(orderStatus.iconId)

        // Every tap, even a blocked one, clears the flag and schedules its own reset, so a quick
        // double tap opens the order only once.
        holder.itemView.onSafeClickListener {
            if (isCanAction) {
                // bundleOf accepts only values a Bundle can hold, so HistoryEntry must be such a
                // type or this call throws.
                activity.open(HistoryOrderFragment(), bundleOf(HistoryOrderFragment.ORDER to entry))
            }
            isCanAction = false
            main { delay(300) {
                isCanAction = true
            } }
        }
    }

    override fun getItemCount(): Int {
        return historyList.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each getter calls findViewById on every access instead of caching the view, and gives
         * null when the layout has no such id.
         */
        val clubImage: ImageView? get() = itemView.findViewById(R.id.history_club_icon)
        val clubImageProgressBar: ProgressBar?  get() = itemView.findViewById(R.id.history_club_progress_bar)
        val clubName: TextView? get() = itemView.findViewById(R.id.history_club_name)
        val clubDate: TextView? get() = itemView.findViewById(R.id.history_club_date)
        val clubPrice: TextView? get() = itemView.findViewById(R.id.history_club_price)
        val extraInfo: ImageView? get() = itemView.findViewById(R.id.history_club_extra)

        val status: TextView? get() = itemView.findViewById(R.id.history_club_status)
        val statusIcon: ImageView? get() = itemView.findViewById(R.id.history_club_status_icon)


    }
}
