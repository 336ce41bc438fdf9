/*
 * Shows a nullable list of City objects as drop-down rows and forwards taps to a
 * CityClickListener. Callers swap the data with setList, which triggers a full refresh. Each bind
 * first sets or clears the row's click handler, then fills the text and alignment. A row whose
 * name equals the no_data_found string acts as a placeholder: it is centred and cannot be clicked.
 * Other rows are aligned right and vertically centred.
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
import il.co.dorrivan.dorrivan.models.City
import kotlinx.android.extensions.LayoutContainer

class CityAdapter (
    var context: Context?,
    private var cityList: List<City>?,
    val height: Int,
    var listener: CityClickListener
) : RecyclerView.Adapter<CityAdapter.ViewHolder>() {

    interface CityClickListener {
        fun onCityClicked(city: City)
    }

    /**
     * The new list replaces the old one as given, and notifyDataSetChanged redraws every row.
     */
    fun setList(cities: List<City>){
        cityList = cities
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), LayoutContainer {
        override val containerView: View?
            get() = itemView
        /**
         * The TextView is looked up once, when the holder is created, and reused on every bind.
         */
        val container = itemView.findViewById<TextView>(R.id.item_main_screen)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mainScreenView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_main_screen_dropdown, parent, false)
        return ViewHolder(mainScreenView)
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so nothing is bound until setList supplies data.
        return cityList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The click handler is set before the text, so a recycled placeholder row loses any
        // handler left from a previous city.
        onSubClickListener(holder, position)

        cityList?.also {
            if (position < it.size){
                holder.container.text = it[position].name
                // When context is null, this compares the name against null rather than against
                // the placeholder text.
                if (it[position].name == context?.getString(R.string.no_data_found))
                     holder.container.gravity = Gravity.CENTER
                else holder.container.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
            }
        }
    }

    /**
     * The lambda captures the list and position at bind time, so a tap reports the city that was
     * bound, even if setList has run since.
     */
    private fun onSubClickListener(holder: ViewHolder, position: Int)= cityList?.let {list ->

        if (list.isNotEmpty()) {
            if (position < list.size) {
                if (list[position].name == context?.getString(R.string.no_data_found))
                {
                    holder.container?.setOnClickListener(null)
                }
                else {
                    holder.container?.setOnClickListener {
                        val cityName = list[position].name
                        // Rows with a null or empty name still receive a handler, but tapping them
                        // does nothing.
                        if (!cityName.isNullOrEmpty()) {
                            try {
                                // An IndexOutOfBoundsException thrown while notifying the listener
                                // is printed and swallowed, so the tap is lost without a crash.
                                listener.onCityClicked(list[position])
                            } catch (e: IndexOutOfBoundsException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }
}
