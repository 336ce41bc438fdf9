package il.co.dorrivan.dorrivan.fragments.listFragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.Message
import unnamed.gone
import unnamed.hide
import unnamed.onSafeClickListener
import unnamed.show
import unnamed.toCostumDate
import unnamed.toMessageDate

class MessagesAdapter(
    var context: Context?,
    private var messageList: List<Message>,
    var listener: MessageClickListener

) :
    RecyclerView.Adapter<MessagesAdapter.ViewHolder>() {

    val app: App = App.instance

    /**
     * Interface for click listener
     */
    interface MessageClickListener {
        fun onMessageClicked(message: Message)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessagesAdapter.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_club_new2, parent, false)
        )
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // item_club_new2 also holds a club section; on every attach the club section is hidden and
        // the news section shown.
        holder.container.findViewById<ConstraintLayout>(R.id.main_rel_lay).gone()
        holder.container.findViewById<RelativeLayout>(R.id.news_rel_lay).show()
    }

    override fun getItemCount(): Int {
        return messageList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val messageObj = messageList[position]

        // Holders are never recycled, so a row whose icon was hidden for a read message is never
        // reused for an unread one, where the icon only gets an image.
        holder.setIsRecyclable(false)

        holder.containerText.text = messageObj.smsContent
        // The date stays empty when createdDateStr or the parsed date is null.
        holder.containerDate.text = messageObj.createdDateStr?.toMessageDate()?.toCostumDate()

        if (messageObj.read) {
            holder.containerMessagesIcon.hide()
            holder.container.setBackgroundResource(R.color.white)
        } else {
            holder.containerMessagesIcon.setImageResource(R.drawable.whats_new_not_read_icon)
            holder.container.setBackgroundResource(R.color.semi_grey)
        }

        listener.apply {
            // Handle onclick event
            holder.container.onSafeClickListener {
                onMessageClicked(messageList[position])
            }

            // The phone view opens the message as well
            holder.containerPhone.onSafeClickListener {
                onMessageClicked(messageList[position])
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Every id must exist in item_club_new2; the non-null fields make a missing one throw when
         * the holder is built.
         */
        val container: CardView = itemView.findViewById(R.id.club_card_view)
        val containerText: TextView = itemView.findViewById(R.id.message_text)
        val containerDate: TextView = itemView.findViewById(R.id.message_date)
        val containerMessagesIcon: ImageView = itemView.findViewById(R.id.message_read)
        val containerPhone: AppCompatTextView = itemView.findViewById(R.id.club_phone)
    }
}
