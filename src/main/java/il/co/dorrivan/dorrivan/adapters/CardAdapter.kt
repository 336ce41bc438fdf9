/*
 * Binds a list of Card objects into rows inflated from the bottom-sheet card layout and reports
 * the tapped card through the onItemClick callback. The adapter asks the view holder to bind each
 * position. The holder sets the title and sub-title texts, the click handler, the title font, size
 * and colour, and the trailing icon. The list is given once at construction, and nothing here
 * replaces it.
 */
package il.co.dorrivan.dorrivan.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.Card
import il.co.dorrivan.dorrivan.models.CardType

class CardAdapter(
        private var cards: List<Card>,
        private val onItemClick: (Card) -> Unit
) : RecyclerView.Adapter<CardAdapter.CardViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_card_bottom_sheet, parent, false)
        return CardViewHolder(view)
    }

    override fun getItemCount(): Int = cards.size

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        holder.bind(cards[position])
    }

    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Every branch of this when calls configureCard the same way, so the card type does not
         * change how a row looks.
         */
        fun bind(card: Card) = with(itemView) {
            when (card.cardType) {
                CardType.SUBSCRIPTION -> configureCard(this, card)
                CardType.VOUCHER -> configureCard(this, card)
                else -> configureCard(this, card)
            }
        }

        /**
         * The title and sub-title views are looked up again on each bind, because the holder keeps
         * no references to them.
         */
        private fun configureCard(root: View, card: Card) = with(root) {
            val tvCardTitle = findViewById<TextView>(R.id.tv_card_title)
            val tvCardSubTitle = findViewById<TextView>(R.id.tv_card_sub_title)
            tvCardTitle.text = card.cardTitle
            tvCardSubTitle.text = card.cardMinorTitle

            // The click handler is replaced on every bind, so a recycled row reports the card it
            // currently shows rather than an earlier one.
            setOnClickListener {
                onItemClick.invoke(card)
            }
            // Multi-club cards get the bold font asset and the others the regular one.
            val fontPath = if (card.isMultiClub) "fonts/almoni_bold.otf" else "fonts/almoni_regular.otf"
            // A typeface is created from the asset on each bind, and only the title text uses it.
            tvCardTitle.typeface = Typeface.createFromAsset(tvCardTitle.context.assets, fontPath)
            tvCardTitle.textSize = 20f
            tvCardTitle.setTextColor(ContextCompat.getColor(tvCardTitle.context, android.R.color.black))
            val radioButton = findViewById<ImageView>(R.id.iv_checked_icon)
            // Every row gets the same arrow drawable, whatever the card's state.
            radioButton.setImageResource(R.drawable.left_arrow_icon)
        }
    }
}
