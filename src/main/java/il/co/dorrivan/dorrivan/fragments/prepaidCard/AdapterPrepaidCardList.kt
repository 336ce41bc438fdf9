/*
 * Shows a list of cards in a RecyclerView, one row per entry of the given list. onCreateViewHolder
 * inflates the item layout, and onBindViewHolder fills it in two passes. First it colors the row
 * by whether the card is active, then it fills the text and visibility according to the card's
 * kind. getExpiredDate turns the prepaid card's validity into display text. ViewHolder looks up
 * the row's views again on every access.
 */
package il.co.dorrivan.dorrivan.fragments.prepaidCard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.PrepaidCardList
import il.co.dorrivan.dorrivan.utils.UserSingleton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import unnamed.hide
import unnamed.show

class AdapterPrepaidCardList(
    var context: Context?,
    private val prepaidCardList: List<PrepaidCardList>
) :
    RecyclerView.Adapter<AdapterPrepaidCardList.ViewHolder>() {

    /**
     * Inflating against the parent with attachToRoot false applies the parent's layout params
     * while leaving the attaching to the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_prepaid_card, parent, false)


        return ViewHolder(
            view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val card = prepaidCardList[position]

        // An inactive card greys its background, divider and text. This branch dereferences
        // context with !!, unlike the active branch, which does nothing when context is null.
        if (!card.isCardActiveUI) {
            holder.productCardView?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.light_grey))
            holder.cardName?.setTextColor(ContextCompat.getColor(context!!, R.color.semi_grey))
            holder.prePaidAmount?.setTextColor(ContextCompat.getColor(context!!, R.color.semi_grey))
            holder.cardBalanceValue?.setTextColor(ContextCompat.getColor(context!!, R.color.semi_grey))
            holder.dividerView?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.semi_grey))
            holder.expiredDateTitle?.setTextColor(ContextCompat.getColor(context!!, R.color.semi_grey))
            holder.expiredDate?.setTextColor(ContextCompat.getColor(context!!, R.color.semi_grey))
        } else context?.let {
            // Rows are recycled, so an active card gets back the layout's colors a greyed row lost.
            holder.productCardView?.setBackgroundColor(ContextCompat.getColor(it, R.color.colorPrimary))
            holder.cardName?.setTextColor(ContextCompat.getColor(it, R.color.white))
            holder.prePaidAmount?.setTextColor(ContextCompat.getColor(it, R.color.white))
            holder.cardBalanceValue?.setTextColor(ContextCompat.getColor(it, R.color.white))
            holder.expiredDateTitle?.setTextColor(ContextCompat.getColor(it, R.color.white))
            holder.expiredDate?.setTextColor(ContextCompat.getColor(it, R.color.white))
        }
        // A recycled row may hold the balance or validity a voucher, subscription or retainer card
        // hid; both show again, and the blocks below hide what their card lacks.
        holder.cardBalanceValue?.show()
        holder.expiredDateTitle?.show()
        // This block applies only to a card of type "1" that is inactive and not blacklisted. Its
        // amount comes from the logged-in user's data, not from the card, and is rounded to whole
        // units, so "150.6" shows as "151".
        if ((card.cardType == "1") && (card.cardActive == "0") && (card.cardInBlackList == "0")) {
            holder.expiredDate?.text = getExpiredDate(card.expiredDate)
            holder.prePaidAmount?.text = context?.resources?.getString(R.string.shekel_symbol) +
                String.format("%.0f",UserSingleton.userLoginData?.prePaidAmount?.toDouble())

            holder.cardNumber?.text = card.cardNumber.toString()
            holder.cardName?.text = context?.getString(R.string.prepaidCard)
        }
        // The kind blocks are not exclusive and run in order, so a later match overwrites an
        // earlier one. A card that is both a voucher and type "2" ends up with the retainer texts
        // and a hidden validity title.
        if (card.isVoucher == true){
            holder.expiredDate?.text = card.expiredDate
            holder.prePaidAmount?.text = ""
            holder.cardBalanceValue?.hide()
            holder.cardNumber?.text = card.cardNumber.toString()
            holder.cardName?.text = card.cardName
        }
        if (card.isSubscription == true){
            holder.expiredDate?.text = card.expiredDate
            holder.prePaidAmount?.text = ""
            holder.cardBalanceValue?.hide()
            holder.cardNumber?.text = card.cardNumber.toString()
            holder.cardName?.text = card.cardName
        }
        // A type "2" card shows no date, amount or balance and hides the validity title. This
        // block runs last, so its values win.
        if (card.cardType == "2"){
            holder.expiredDate?.text = ""
            holder.prePaidAmount?.text = ""
            holder.cardBalanceValue?.hide()
            holder.cardNumber?.text = card.cardNumber.toString()
            holder.cardName?.text = context?.getString(R.string.retainerSub)
            holder.expiredDateTitle?.hide()
        }
    }

    override fun getItemCount() = prepaidCardList.size

    /**
     * Returns "N/A" for null or empty input. Otherwise it tries each ISO-like pattern in turn and
     * prints the first that parses as day, unpadded month and four-digit year. If neither pattern
     * parses, it reads the value as a number, and if that also fails it returns the input
     * unchanged.
     */
    private fun getExpiredDate(stringDate: String?): String? {
        if (stringDate.isNullOrEmpty()) {
            return "N/A"
        }

        val dateFormats = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss"
        )

        val outputFormatter = SimpleDateFormat("dd/M/yyyy", Locale.getDefault())

        for (format in dateFormats) {
            val formatter = SimpleDateFormat(format, Locale.getDefault())
            try {
                // SimpleDateFormat.parse(String) only needs a matching prefix, so trailing text
                // such as a zone suffix does not stop a match.
                return outputFormatter.format(formatter.parse(stringDate)!!)
            } catch (e: Exception) {
                // Ignore and try the next format
            }
        }

        // If parsing fails, try treating it as a timestamp
        return try {
            // A numeric value is read as seconds since the epoch, with any fraction cut off by
            // toLong. For example, "1.5E9" becomes 1500000000, and multiplying by 1000 gives
            // milliseconds for Date.
            val timestamp = stringDate.toDouble().toLong()
            outputFormatter.format(Date(timestamp * 1000))
        } catch (e: NumberFormatException) {
            stringDate // Return the original string if parsing fails
        }
    }

    /**
     * Each property calls findViewById on every read, with no caching. A property is null when its
     * id is missing from the inflated layout, which is why every use in onBindViewHolder goes
     * through ?.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val productCardView: ConstraintLayout?
            get() = itemView.findViewById(R.id.product_card)
        val dividerView: View?
            get() = itemView.findViewById(R.id.divider_view)
        val expiredDateTitle: TextView?
            get() = itemView.findViewById(R.id.validity)
        val expiredDate: TextView?
            get() = itemView.findViewById(R.id.expiredDate)
        val prePaidAmount: TextView?
            get() = itemView.findViewById(R.id.prePaidAmount)
        val cardNumber: TextView?
            get() = itemView.findViewById(R.id.cardNumber)
        val cardName: TextView?
            get() = itemView.findViewById(R.id.card_title)
        val cardBalanceValue: TextView?
            get() = itemView.findViewById(R.id.card_balance_value)
    }
}
