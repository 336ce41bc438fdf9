/*
 * Shows a list of integer amounts as clickable text items in a RecyclerView and reports the tapped
 * amount through sumClickListener. Each bind sets the text and fixed padding, adds an 8 dp end
 * margin when a context is available, and attaches a new click listener that reads feeList at the
 * bound position. The list is private and nothing here changes it, so its contents come only from
 * the constructor.
 */
package il.co.dorrivan.dorrivan.fragments.loadCard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
import unnamed.dpToPx
import unnamed.setMargins

class SumAdapter(
    var context: Context?,
    private val feeList: ArrayList<Int> = ArrayList(),
    var sumClickListener: (Int) -> Unit
) : RecyclerView.Adapter<SumAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_main_screen_dropdown, parent, false)
        )

    override fun getItemCount(): Int = feeList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.container.text = feeList[position].toString()
        // setPadding takes pixels, so these are raw pixels, unlike the margin below, which is
        // converted from dp.
        holder.container.setPadding(8, 8, 8, 8)
        // With a null context no margin is set, so a recycled holder keeps whatever margin it had
        // before.
        context?.let { ctx ->
            holder.container.setMargins(0, 0, 8.dpToPx(ctx), 0)
        }
        onSumClickListener(holder = holder, position = position )
    }

    private fun onSumClickListener(holder: ViewHolder?, position: Int) {
        holder?.container?.setOnClickListener {
            // The position is captured at bind time; for example, binding position 2 of [10, 20,
            // 50] makes a tap report 50.
            sumClickListener.invoke(feeList[position])
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The item layout must contain a TextView with id item_main_screen for this non-null field
         * to hold.
         */
        val container: TextView = itemView.findViewById(R.id.item_main_screen)
    }
}
