/*
 * Shows a club's price as a list of five rows, the totals for one to five entries, and reports
 * which row the user tapped. onCreateViewHolder fills feeList from the price, onBindViewHolder
 * labels each row from that list and sets its click handler, and PriceClickListener receives the
 * tapped total.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.Club

class FeeAdapter(var context: Context?, var singleClub: Club, val height: Int, var listener: PriceClickListener)
    : RecyclerView.Adapter<FeeAdapter.ViewHolder>() {
       /**
        * Totals indexed by row position, stays empty until the first view holder is created.
        */
       private var feeList: ArrayList<Int> = ArrayList()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // Total price for one to five entries
        singleClub.price?.toDouble()?.toInt()?.let { feeList.add(0, it) }
        // The price is turned into a Double and cut to an Int before multiplying, so 12.9 gives
        // 12, 24, 36, 48 and 60.
        singleClub.price?.toDouble()?.toInt()?.times(2)?.let { feeList.add(1, it) }
        singleClub.price?.toDouble()?.toInt()?.times(3)?.let { feeList.add(2, it) }
        singleClub.price?.toDouble()?.toInt()?.times(4)?.let { feeList.add(3, it) }
        singleClub.price?.toDouble()?.toInt()?.times(5)?.let { feeList.add(4, it) }


        val view: View = inflater.inflate(R.layout.item_main_screen_dropdown, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        onSPriceClickListener(holder, position)

        // Row 0 uses the singular label, other rows lead with position + 1, so position 2 reads
        // "3", the entries label, then triple the price.
        if ( position == 0 )
        {
            holder.container.text = (context?.resources?.getString(R.string.one_entry)
                    + " " + feeList[position] + " " + context?.resources?.getString(R.string.shekel_symbol))
        }
        else
            holder.container.text = ((position + 1).toString() + " " + context?.getString(R.string.entries) + " "
            + feeList[position] + " " + context?.resources?.getString(R.string.shekel_symbol))


    }

    /**
     * feeList is read when the row is tapped, and the total is passed as text with its row index.
     */
    private fun onSPriceClickListener(holder: FeeAdapter.ViewHolder?,  position: Int) {
        holder?.let{
            it.container?.let{

                it.setOnClickListener{
                listener.onPriceClicked(feeList[position].toString(), position)
                }

            }



        }
    }

    override fun getItemCount(): Int {

        // Five rows, one per total built above, or none when the club has no price. Rows read
        // feeList by position, so this count must not exceed its size.
        return if (singleClub.price == null) 0 else 5

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Serves as both the row label and the click target.
         */
        val container = itemView.findViewById<TextView>(R.id.item_main_screen)

    }

    interface PriceClickListener {
        fun onPriceClicked(totalPrice: String, position:Int)
    }


}
