/*
 * Shows each News item as a row of a RecyclerView and reports row taps to a WhatsNewClickListener.
 * The list is fixed at construction, and both getItemCount and click handling read it. Each bind
 * sets the click handler, the read icon and its background colour, the title font and text, and
 * the content text. It also starts an image load through loadFromUrlToGlide when an imagePath is
 * present. A one-time layout listener then sizes the content text to its row.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.News
import unnamed.loadFromUrlToGlide

class WhatsNewAdapter(
        var context: Context?,
        private var whatsNewList: List<News>,
        var listener: WhatsNewClickListener
) : RecyclerView.Adapter<WhatsNewAdapter.ViewHolder>() {

    interface WhatsNewClickListener {

        fun onWhatsNewItemClicked(news: News)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // attachToRoot is false because RecyclerView attaches the row itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_bottom_sheet, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = whatsNewList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The handler captures the position passed to this bind, and each rebind replaces it.
        onWhatsNewItemClickListener(holder, position)

        val news = whatsNewList[position]

        // When read is true the row shows the read icon on colorPrimary. When it is false the row
        // shows the not-read icon on the terms_popup_top_label colour.
        holder.containerRead.setImageResource(if (news.read) R.drawable.whats_new_read_icon else R.drawable.whats_new_not_read_icon)
        holder.containerReadBackground.setBackgroundResource(if (news.read) R.color.colorPrimary else R.color.terms_popup_top_label)
        // The font is loaded from the assets again on every bind.
        holder.containerTitle.typeface = Typeface.createFromAsset(context?.assets, "fonts/almoni_regular.otf")
        holder.containerTitle.text = news.title

        // Registered before the text is set; the line limit takes effect once layout runs.
        getLinesCount(holder.containerText)
        holder.containerText.text = news.newsContent

        news.imagePath?.let { holder.containerImage.loadFromUrlToGlide(it) }
    }

    /**
     * Finds each row view once when the holder is created, so later binds reuse the references.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val container = itemView.findViewById<ConstraintLayout>(R.id.item_botom_sheet_layout)
        val containerImage = itemView.findViewById<ImageView>(R.id.item_botom_sheet_image)
        val containerTitle = itemView.findViewById<TextView>(R.id.item_botom_sheet_title)
        val containerText = itemView.findViewById<TextView>(R.id.item_botom_sheet_text)
        val containerRead = itemView.findViewById<ImageView>(R.id.news_didnt_read)
        val containerReadBackground = itemView.findViewById<ConstraintLayout>(R.id.news_background)
    }

    /**
     * A null holder gets no click handler.
     */
    private fun onWhatsNewItemClickListener(holder: ViewHolder?, position: Int) {
        holder?.container?.setOnClickListener {
            listener.onWhatsNewItemClicked(whatsNewList[position])
        }
    }

    // Limits the text to as many lines as fit into the view's laid-out height. A row view keeps
    // the one listener it got at its first bind, so rebinding a recycled row adds no more.
    private fun getLinesCount(textView: TextView) {
        if (textView.getTag(R.id.item_botom_sheet_text) != null) return
        textView.setTag(R.id.item_botom_sheet_text, true)
        textView.viewTreeObserver.addOnGlobalLayoutListener {
            // Integer division rounds down. For example, a height of 300 px with a lineHeight of
            // 40 px gives 7 lines, so a partial eighth line is cut.
            textView.maxLines = textView.height / textView.lineHeight
        }
    }
}
