/*
 * Shows one row per monthly limit, with its label and the client's usage against the plan limit.
 * The logged-in user's data in UserSingleton is read at bind time and decides the row's form. When
 * isGoodiClient is true, the row shows a plain shekel amount and hides the progress bar. Otherwise
 * it shows usage out of the limit and fills the bar.
 */
package il.co.dorrivan.dorrivan.fragments.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.MonthLimit
import il.co.dorrivan.dorrivan.utils.UserSingleton

class AdapterMonthLimit(private var limitsList: List<MonthLimit>) : RecyclerView.Adapter<AdapterMonthLimit.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterMonthLimit.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_month_limit, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: AdapterMonthLimit.ViewHolder, position: Int) {
        val limit = limitsList[position]
        holder.limitText?.text = limit.limitText.toString()
        if (UserSingleton.userLoginData?.isGoodiClient == true) {
            holder.progress?.visibility = View.GONE
            holder.limitValues?.text = "${limit.clientEntries} ש״ח"
        } else {
            // isPayByCCOverLimit only chooses between two format strings; both get the same
            // numbers, entries first and then the plan limit.
            holder.limitValues?.text = if(UserSingleton.userLoginData?.isPayByCCOverLimit == true)
                App.instance.getString(R.string.n_nis_of_n_nis, limit.clientEntries.toString(), limit.planLimit.toString())
            else App.instance.getString(R.string.n_of_n, limit.clientEntries.toString(), limit.planLimit.toString())
            // Max is set before progress because ProgressBar clamps progress to its current max.
            // With planLimit 10 and clientEntries 12, the bar shows full. A missing limit gives
            // max 0 and an empty bar.
            holder.progress?.max = limit.planLimit ?: 0
            holder.progress?.progress = limit.clientEntries ?: 0
        }
    }

    override fun getItemCount(): Int = limitsList.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val limitText: TextView? get() = itemView.findViewById(R.id.limit_text)
        val limitValues: TextView? get() = itemView.findViewById(R.id.month_limit_value)
        val progress: ProgressBar? get() = itemView.findViewById(R.id.month_limit_progress)
    }
}
