/*
 * Shows a nullable list of Club objects as drop-down rows and forwards taps to a
 * ClubsClickListener. It uses the same row layout and placeholder rule as the city list: a row
 * named with the no_data_found string is centred and cannot be clicked. setClubsList stores a copy
 * of the list sorted by name and redraws every row. The list passed to the constructor is used in
 * its given order.
 */
package il.co.dorrivan.dorrivan.adapters

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.Club

class ClubsAdapter (
    var context: Context?,
    private var clubs: List<Club>?,
    val height: Int,
    var listener: ClubsClickListener
) : RecyclerView.Adapter<ClubsAdapter.ViewHolder>() {

    interface ClubsClickListener {
        fun onClubClicked(club: Club)
    }

    /**
     * Positions map to the sorted copy, so a list [Zeta, Alpha] shows Alpha at position 0, and a
     * tap there reports Alpha.
     */
    fun setClubsList (clubsList: List<Club>){
        clubs = clubsList.sortedBy {
            it.name
        }
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The holder keeps only this TextView, found once when the holder is created.
         */
        val container = itemView.findViewById<TextView>(R.id.item_main_screen)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mainScreenView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_main_screen_dropdown, parent, false)
        return ViewHolder(mainScreenView)
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return clubs?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The click handler is set before the text, so a recycled placeholder row does not keep a
        // handler from an earlier club.
        onSubClickListener(holder, position)

        clubs?.also {
            if (position < it.size){
                holder.container.text = it[position].name
                if (it[position].name == context?.getString(R.string.no_data_found))
                    holder.container.gravity = Gravity.CENTER
                else holder.container.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
            }
        }
    }

    /**
     * The handler captures the list and position at bind time rather than reading the current
     * clubs field when tapped.
     */
    private fun onSubClickListener(holder: ViewHolder, position: Int)= clubs?.let {list ->

        if (list.isNotEmpty()) {
            if (position < list.size) {
                if (list[position].name == context?.getString(R.string.no_data_found))
                {
                    holder.container?.setOnClickListener(null)
                }
                else {
                    holder.container?.setOnClickListener {
                        // The index is checked again inside the handler, before reading from the
                        // captured list.
                        if (position < list.size) {
                            val clubName = list[position].name
                            // Clubs with a null or empty name are ignored when tapped.
                            if (!clubName.isNullOrEmpty()) {
                                listener.onClubClicked(list[position])
                            }
                        }
                    }
                }
            }
        }
    }
}
