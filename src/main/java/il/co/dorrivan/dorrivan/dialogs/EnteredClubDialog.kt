/*
 * Shows a full-screen confirmation dialog in one of two layouts, chosen by type: entering a club,
 * stamped with the current time, or booking a class, with the club name and chosen time. onCreate
 * sets up the window, stores itself in dialog, then wires the click handlers and fills the views,
 * both of which reach views through that field. The move-to-orders button runs block and then
 * dismisses; the close button and back only dismiss.
 */
package il.co.dorrivan.dorrivan.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.Club
import unnamed.gone
import unnamed.onSafeClickListener
import unnamed.show
import unnamed.toDate
import unnamed.toDottedDate
import unnamed.toShortenedTime

/**
 * club is read only for ORDERED_CLASS and clubName only for ENTERED_CLUB; chosenTimestmap feeds
 * the booked date and time.
 */
class EnteredClubDialog(
    context: Context,
    var club: Club? = null,
    var clubName: String? = null,
    val type: EnterClubDialogType,
    val chosenTimestmap: Long? = null,
    val withHint: Boolean = false,
    val block: () -> Unit = {}
) : Dialog(context, R.style.full_screen_dialog_fade_in) {

    // Holds this dialog once onCreate runs; before that it is null, so code going through it does
    // nothing.
    var dialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_entered_club)
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Must come before clickListener and initViews, since both go through dialog?.apply and
        // would skip every view while it is null.
        dialog = this
        clickListener()
        initViews()
    }

    private fun clickListener() {
        dialog?.apply {
            findViewById<Button>(R.id.close_btn)?.onSafeClickListener {
                dialog?.dismiss()
            }
        }
        dialog?.apply {
            findViewById<AppCompatTextView>(R.id.move_to_my_orders_btn)?.onSafeClickListener {
                block()
                dialog?.dismiss()
            }
        }
    }

    // Dismisses directly instead of running the default back handling.
    override fun onBackPressed() {
        dialog?.dismiss()
    }

    private fun initViews() {
        when (type) {
            EnterClubDialogType.ENTERED_CLUB -> {
                dialog?.apply {
                    // The orders button is hidden for this type, so block can only run from the
                    // ORDERED_CLASS layout.
                    findViewById<AppCompatTextView>(R.id.move_to_my_orders_btn).visibility = View.GONE
                    val time = getCurrentTime()
                    findViewById<AppCompatTextView>(R.id.text_club)?.text =
                        context.getString(R.string.you_entered_to) +
                                " ${clubName} "
                    findViewById<AppCompatTextView>(R.id.text_time)?.text = " $time "
                    findViewById<Group>(R.id.ordered_class_group)?.gone()
                    findViewById<Group>(R.id.entered_club_group)?.show()
                }
            }
            EnterClubDialogType.ORDERED_CLASS -> {
                dialog?.apply {
                    findViewById<AppCompatTextView>(R.id.order_class_club_confirmation_hint).visibility =
                        if (!withHint) View.VISIBLE else View.GONE
                    // If club or its name is null, the return exits initViews here, so the
                    // subtitle is not set and neither group is shown or hidden.
                    findViewById<AppCompatTextView>(R.id.ordered_class_sub_title)?.text =
                        context.getString(
                            R.string.u_ordered_class,
                            club?.name ?: return,
                            chosenTimestmap?.let { (it / 1000).toDate() },
                            chosenTimestmap?.toShortenedTime()
                        )
                    findViewById<Group>(R.id.entered_club_group)?.gone()
                    findViewById<Group>(R.id.ordered_class_group)?.show()
                }
            }
        }
    }

    private fun getCurrentTime(): String =
        convertTimestampToDateWithStyleAndReturn(System.currentTimeMillis())

    // Joins four parts with spaces: the on_date string, the dotted date, the hour string and the
    // shortened time, all taken from the one timestamp.
    private fun convertTimestampToDateWithStyleAndReturn(givenTimestamp: Long): String =
        (context.getString(R.string.on_date) +
                " " + givenTimestamp.toDottedDate() + " " +
                context.getString(R.string.hour) + " " + givenTimestamp.toShortenedTime())

    enum class EnterClubDialogType {
        ENTERED_CLUB, ORDERED_CLASS
    }
}
