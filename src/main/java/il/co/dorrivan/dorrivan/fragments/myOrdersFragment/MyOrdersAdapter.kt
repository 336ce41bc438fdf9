/*
 * Shows the user's orders as rows of a RecyclerView, one row per MobileOrderData. The adapter
 * builds holders through the holder's companion factory and passes each item to bind, together
 * with the activity and the block callback. bind finds the order's club in the club lists cached
 * on UserSingleton, falling back to the order's own fields when no club matches. It then shows
 * either the studio layout or the Rbox layout according to isRbox. Cancel taps pass through a
 * confirmation dialog and Repository.cancelOrder, whose status and message are handed to block,
 * and row taps open MainScreenFragment for the club.
 */
package il.co.dorrivan.dorrivan.fragments.myOrdersFragment

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.models.MobileOrderData
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton

import kotlinx.android.synthetic.main.item_ordered_club.view.*

import unnamed.gone
import unnamed.hide
import unnamed.loadFromUrlToGlide
import unnamed.onSafeClickListener
import unnamed.show
import unnamed.toDate
import unnamed.toDateFromFormattedString
import unnamed.toTime

@Suppress("EXPERIMENTAL_API_USAGE")
class MyOrdersAdapter(val mainActivity: MainActivity, val block: (MobileOrderData, Int?, String?) -> Unit) :
    ListAdapter<MobileOrderData, MyOrdersAdapter.MyOrdersViewHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyOrdersViewHolder {
        return MyOrdersViewHolder.from(parent)
    }

    override fun onBindViewHolder(holder: MyOrdersViewHolder, position: Int) {
        // A null item is only logged, so the recycled row keeps whatever the previous binding left
        // in it.
        getItem(position)?.let { holder.bind(it, mainActivity, block) } ?: kotlin.run { Log.e("item is null", "") }
    }

    class MyOrdersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Looked up once per holder; the synthetic view properties used in bind are all resolved
         * from this container.
         */
        private val container: ConstraintLayout = itemView.findViewById(R.id.main_rel_lay)

        @SuppressLint("SetTextI18n")
        fun bind(mobileOrderData: MobileOrderData?, mainActivity: MainActivity, block: (MobileOrderData, Int?, String?) -> Unit) {
            // Returning early also leaves recycled content visible in the row.
            if (mobileOrderData == null) return

            // Any exception is only printed, so a failure partway through leaves the row partly
            // updated.
            try {
                // Look the club up among the regular clubs first, then among the voucher clubs
                val club = UserSingleton.clubsData?.clubList?.firstOrNull { it.recordId == mobileOrderData.clubId?.toString() }
                    ?: UserSingleton.clubsData?.voucherClubList?.firstOrNull { it.recordId == mobileOrderData.clubId?.toString() }

                container.my_orders_title.text = club?.name ?: mobileOrderData.clubName

                // isRbox is nullable; when it is null neither branch runs, and both layouts keep
                // the visibility set by an earlier binding.
                if (mobileOrderData.isRbox == false) {
                    container.layout_Rbox.hide()
                    container.layout_studio.show()
                    container.my_orders_address.text = club?.address ?: mobileOrderData.address
                    // supplyDate is parsed twice, once for the date text and once for the time
                    // text.
                    container.my_orders_studio_date.text =
                        mobileOrderData.supplyDate?.toDateFromFormattedString()?.toDate()
                    container.my_orders_studio_time.text =
                        mobileOrderData.supplyDate?.toDateFromFormattedString()?.toTime()
                    // The font is loaded from the assets on every bind.
                    container.my_orders_phone.typeface =
                        Typeface.createFromAsset(container.context.assets, "fonts/almoni_bold.otf")
                    container.my_orders_phone.text = container.context?.getString(
                        R.string.telephone,
                        club?.phone ?: mobileOrderData.phone
                    )
                    if (mainActivity.isLocationAvailable) {
                        container.nav_icon.show()
                        // The distance is shown with one decimal, so 3.46 becomes "3.5", using the
                        // default locale's decimal separator.
                        container.my_orders_distance.text =
                            mainActivity.getString(
                                R.string.num_of_km_from_your_location,
                                String.format("%.1f", club?.distance)
                            )
                    } else {
                        container.nav_icon.gone()
                        container.my_orders_distance.text = ""
                    }
                } else if (mobileOrderData.isRbox == true) {
                    container.layout_studio.hide()
                    container.layout_Rbox.show()
                    container.my_orders_rbox_date.text =
                        mobileOrderData.supplyDate?.toDateFromFormattedString()?.toDate()
                    container.my_orders_rbox_time.text =
                        mobileOrderData.supplyDate?.toDateFromFormattedString()?.toTime()
                    container.my_orders_class_name.text = mobileOrderData.lessonName
                    container.my_orders_teacher_name.text =
                        container.context?.getString(R.string.teacher, mobileOrderData.coachName)
                }

                // The two visibilities come from the same nullable flag: true shows the button,
                // false shows the text, and null hides both.
                container.my_orders_cancel_btn.visibility =
                    if (mobileOrderData.isCancelAllow == true) View.VISIBLE else View.GONE
                container.my_orders_for_cancel_text.visibility =
                    if (mobileOrderData.isCancelAllow == false) View.VISIBLE else View.GONE

                (club?.mobClubLogoPath ?: mobileOrderData.clubLogo).let { logo ->
                    container.my_orders_image.run {
                        // The progress bar is hidden only from the lambda given to
                        // loadFromUrlToGlide.
                        loadFromUrlToGlide(logo) {
                            container.my_orders_progress_bar.gone()
                        }
                    }
                }

                // The listener is set again on every bind, so it always captures the order
                // currently bound to the row.
                container.my_orders_cancel_btn.onSafeClickListener {
                    // Cancelling needs only the order, so it proceeds whether or not the club was
                    // found in the cached lists.
                    mainActivity.showConfirmOrderCancellationDialog {
                        mainActivity.showProgressBar()
                        // On failure only a toast is shown; on a response, status and message go
                        // straight to block.
                        Repository.cancelOrder(mobileOrderData, onFailure = {
                            Toast.makeText(mainActivity, "התרחשה שגיאה, אנא נסה שנית", Toast.LENGTH_SHORT)
                                .show()
                        }) { status, message -> block(mobileOrderData, status, message) }
                    }
                }

                container.onSafeClickListener {
                    // When no club was found, null id and area values are passed.
                    MainScreenFragment.open(true, club?.recordId, club?.areaID)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        companion object {
            fun from(parent: ViewGroup): MyOrdersViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                // attachToRoot is false because the RecyclerView attaches the row itself.
                val item = layoutInflater.inflate(
                    R.layout.item_ordered_club, parent,
                    false
                )
                return MyOrdersViewHolder(item)
            }
        }
    }

    companion object {
        /**
         * Rows are matched by order id, then redrawn when equals reports that an order's contents
         * changed.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<MobileOrderData>() {
            override fun areItemsTheSame(oldItem: MobileOrderData, newItem: MobileOrderData) =
                oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: MobileOrderData, newItem: MobileOrderData) =
                oldItem == newItem
        }
    }
}
