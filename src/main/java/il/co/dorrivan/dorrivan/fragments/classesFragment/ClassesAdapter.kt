/*
 * Shows a club's lessons in a RecyclerView and drives ordering and cancelling from each row.
 * ClassesAdapter diffs lessons by id and equality and passes each one to ClassesViewHolder.bind,
 * which fills the hours, coach and title and picks one of five row states for the watermark,
 * free-places text and action button. The order button starts a chain: showCardsBottomSheetDialog
 * loads the club's products through Repository, and the holder passes itself into the callback and
 * handler objects it creates, while its other public methods are the later steps of ordering: the
 * card sheets, the confirmation dialog and the credit-card check. Those steps share the holder's
 * canAction flag and UserSingleton.isSubscriptionOrder, which each card sheet sets before
 * changeClientProduct runs.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.dialogs.OrderStudioDialog
import il.co.dorrivan.dorrivan.fragments.CardsBottomSheetFragment
import il.co.dorrivan.dorrivan.models.Card
import il.co.dorrivan.dorrivan.models.CardType
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileRBoxLessonData
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import org.jetbrains.anko.setTextColorResource
import unnamed.delay
import unnamed.onClick
import unnamed.onSafeClickListener
import unnamed.toDate
import unnamed.toDateAndTime
import unnamed.toDateFromFormattedString
import unnamed.toTime

/**
 * Takes the hosting activity, the club whose lessons are listed and a callback that reloads the
 * list; all three are handed unchanged to every bind so each row's dialogs and handlers can use
 * them.
 */
class ClassesAdapter(
    val mainActivity: MainActivity,
    val club: Club,
    val refreshList: () -> Unit
) :
    ListAdapter<MobileRBoxLessonData, ClassesAdapter.ClassesViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * Rows count as the same lesson when their ids match and are redrawn only when equals
         * reports a difference, so an edited lesson with the same id is rebound in place rather
         * than removed and inserted again.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<MobileRBoxLessonData>() {
            override fun areContentsTheSame(
                oldItem: MobileRBoxLessonData,
                newItem: MobileRBoxLessonData
            ): Boolean {
                return oldItem == newItem
            }

            override fun areItemsTheSame(
                oldItem: MobileRBoxLessonData,
                newItem: MobileRBoxLessonData
            ): Boolean {
                return oldItem.id == newItem.id
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClassesViewHolder =
        ClassesViewHolder.from(parent)

    override fun onBindViewHolder(viewHolder: ClassesViewHolder, position: Int) {
        // A position with no item leaves the row as it was.
        val item = getItem(position) ?: return
        viewHolder.bind(
            item, mainActivity, club, refreshList
        )
    }

    /**
     * One lesson row; besides its views it carries canAction, which guards the order button while
     * an order check is running.
     */
    class ClassesViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object {
            fun from(parent: ViewGroup): ClassesViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_class, parent, false)
                return ClassesViewHolder(view)
            }
        }

        /**
         * Every child view is looked up inside this layout on each bind.
         */
        private val container: ConstraintLayout =
            itemView.findViewById(R.id.item_classes_layout)
        /**
         * Cleared by showOrderConfirmationDialog and set back by it or by checkIfHaveCreditCard;
         * while false, taps on the order button are ignored.
         */
        var canAction = true

        /**
         * Every branch of the when below sets the visibility of the watermark, the places text and
         * the button, because a recycled holder may still show the previous lesson's state. The
         * branch order matters: a full lesson shows the no-place watermark even if the user booked
         * it, and a booking wins over read-only.
         */
        fun bind(
            item: MobileRBoxLessonData,
            mainActivity: MainActivity,
            club: Club,
            refreshList: () -> Unit
        ): Unit = with(container) {
            findViewById<AppCompatTextView>(R.id.item_class_hours).apply {
                // Parses the start string and shows only its time part; a null start sets the text
                // to null, which shows nothing.
                text = item.lessonStartDate?.toDateFromFormattedString()?.toTime()
            }

            // Coach and title are written only when present.
            item.coachName?.let {
                findViewById<AppCompatTextView>(R.id.item_class_trainer).text = it
            }
            item.lessonName?.let {
                findViewById<AppCompatTextView>(R.id.item_class_title).text = it
            }


            when {
                // Checked first, so a full lesson hides the button whatever its booking state.
                item.isLessonFull == true -> {
                    findViewById<AppCompatImageView>(R.id.item_class_watermark).apply {
                        visibility = View.VISIBLE
                    }

                    findViewById<AppCompatTextView>(R.id.item_class_places_available).apply {
                        visibility = View.GONE
                    }

                    findViewById<AppCompatImageView>(R.id.item_class_watermark).apply {
                        setImageResource(R.drawable.no_place_remaining)
                    }

                    findViewById<AppCompatTextView>(R.id.item_class_btn).apply {
                        visibility = View.GONE
                    }
                }
                // A booked lesson gets the cancel button only when cancelling is allowed and the
                // order number is not zero; a null number passes this test, but the click below
                // then has no order number and does nothing. Other booked lessons show the
                // signed-up watermark with no button.
                item.isUserBooked == true -> if (item.isCancelAllow == true && (item.clubOrderNumber == null || item.clubOrderNumber != 0)) {
                    findViewById<AppCompatImageView>(R.id.item_class_watermark).apply {
                        visibility = View.GONE
                    }

                    findViewById<AppCompatTextView>(R.id.item_class_places_available).apply {
                        visibility = View.VISIBLE
                    }
                    // The free-slot count is formatted into the available places string.
                    findViewById<AppCompatTextView>(R.id.item_class_places_available).text =
                        mainActivity.getString(
                            R.string.available_places_text,
                            item.slotsAvailable
                        )

                    findViewById<AppCompatTextView>(R.id.item_class_btn).apply {
                        visibility = View.VISIBLE
                        setBackgroundResource(R.drawable.very_rounded_corners_red)
                        setTextColorResource(R.color.colorAccent)
                        setText(R.string.cancel_a_club)
                        onSafeClickListener {
                            // The lesson's order number is used as the id of the order to cancel.
                            item.clubOrderNumber?.let {
                                showOrderCancellationDialog(
                                    mainActivity,
                                    it,
                                    club,
                                    refreshList
                                )
                            }
                        }
                    }
                } else {
                    findViewById<AppCompatImageView>(R.id.item_class_watermark).apply {
                        visibility = View.VISIBLE
                    }

                    findViewById<AppCompatTextView>(R.id.item_class_places_available).apply {
                        visibility = View.GONE
                    }

                    findViewById<AppCompatImageView>(R.id.item_class_watermark).apply {
                        setImageResource(R.drawable.signed_up_1)
                    }

                    findViewById<AppCompatTextView>(R.id.item_class_btn).apply {
                        visibility = View.GONE
                    }
                }
                // Read-only lessons the user has not booked show the gray signed-up watermark and
                // no button.
                item.isReadOnly == true -> {
                    findViewById<AppCompatImageView>(R.id.item_class_watermark).apply {
                        visibility = View.VISIBLE
                    }

                    findViewById<AppCompatTextView>(R.id.item_class_places_available).apply {
                        visibility = View.GONE
                    }

                    findViewById<AppCompatImageView>(R.id.item_class_watermark).apply {
                        setImageResource(R.drawable.signed_up_gray)
                    }

                    findViewById<AppCompatTextView>(R.id.item_class_btn).apply {
                        visibility = View.GONE
                    }
                }
                else -> {
                    // Open lessons: free places are shown and the button becomes the filled order
                    // button.
                    findViewById<AppCompatImageView>(R.id.item_class_watermark).apply {
                        visibility = View.GONE
                    }

                    findViewById<AppCompatTextView>(R.id.item_class_places_available).apply {
                        visibility = View.VISIBLE
                    }
                    findViewById<AppCompatTextView>(R.id.item_class_places_available).text =
                        mainActivity.getString(
                            R.string.available_places_text,
                            item.slotsAvailable
                        )

                    findViewById<AppCompatTextView>(R.id.item_class_btn).apply {
                        setBackgroundResource(R.drawable.very_rounded_corners_red_filled)
                        setTextColorResource(R.color.white)
                        setText(R.string.order_class_u)
                        visibility = View.VISIBLE
                        // Taps are dropped while canAction is false, so a second tap during an
                        // order check does not start another one.
                        onClick {
                            if (canAction) {
                                showCardsBottomSheetDialog(
                                    mainActivity,
                                    item,
                                    club,
                                    refreshList
                                )
                            }
                        }
                    }
                }
            }
        }

        /**
         * Shows the progress bar and asks Repository for the club's products; what happens next is
         * up to the success and failure objects given here. A null club record id is passed on as
         * a null club id.
         */
        private fun showCardsBottomSheetDialog(
            mainActivity: MainActivity,
            item: MobileRBoxLessonData,
            club: Club,
            refreshList: () -> Unit
        ) {
            mainActivity.showProgressBar()
            Repository.getAllProductsList(
                clubId = club.recordId?.toInt(),
                onSuccess = CardsSheetProductsCallback(mainActivity, club, this, item, refreshList),
                onFailure = CardsSheetProductsFailure(mainActivity)
            )
        }

        fun showSubsBottomSheet(
            mainActivity: MainActivity,
            item: MobileRBoxLessonData,
            club: Club,
            refreshList: () -> Unit
        ) {
            // Lists the user's cards for the selected club, leaving out vouchers; a null isVoucher
            // counts as not a voucher. Each card shows the plan name and a validity line built
            // from the end date, and a parallelStatus of 2 marks it multi-club.
            val cards = mutableListOf<Card>()
            UserSingleton.containsSelectedClubList?.forEach {
                if (!(it.isVoucher ?: false)) {
                    cards.add(
                        Card(
                            cardNumber = it.recordId,
                            cardTitle = "${it.planName}",
                            cardMinorTitle =
                            "בתוקף עד ${it.endDate?.toDateAndTime()?.toDate()}",
                            isMultiClub = it.parallelStatus == 2
                        )
                    )
                }
            }
            // Picking a card marks the order as a subscription order and switches the client's
            // product to it without an entry limits check; the picked card must have a number or
            // the !! throws. The progress bar is dismissed just before the sheet is shown.
            CardsBottomSheetFragment(cards, { card ->
                UserSingleton.isSubscriptionOrder = true
                Repository.changeClientProduct(
                    checkEntryLimits = false,
                    cardNumber = card.cardNumber!!,
                    success = SubsBottomSheetResultHandler(
                        this,
                        mainActivity,
                        item,
                        club,
                        refreshList
                    ),
                    error = SubsBottomSheetFailureHandler(mainActivity)
                )
            }).also { mainActivity.dismissProgressBar() }.show(
                mainActivity.supportFragmentManager,
                "CardsBottomSheetDialog"
            )
        }

        fun showVouchersBottomSheet(
            mainActivity: MainActivity,
            item: MobileRBoxLessonData,
            club: Club,
            refreshList: () -> Unit
        ) {
            // Lists every voucher for the selected club as a VOUCHER card, with the last
            // positional argument true for each.
            val cards = mutableListOf<Card>()
            UserSingleton.containsSelectedVoucherList?.forEach {
                cards.add(
                    Card(
                        cardNumber = it.recordId,
                        cardTitle = "${it.planName}",
                        cardMinorTitle =
                        "בתוקף עד ${it.endDate?.toDateAndTime()?.toDate()}",
                        isMultiClub = it.parallelStatus == 2,
                        cardType = CardType.VOUCHER,
                        true
                    )
                )
            }
            // Voucher orders clear isSubscriptionOrder and ask changeClientProduct to check entry
            // limits, the reverse of the subscription sheet; showOrderConfirmationDialog reads
            // this flag later.
            CardsBottomSheetFragment(cards, { card ->
                UserSingleton.isSubscriptionOrder = false
                Repository.changeClientProduct(
                    checkEntryLimits = true,
                    cardNumber = card.cardNumber!!,
                    success = VouchersBottomSheetResultHandler(
                        this,
                        mainActivity,
                        item,
                        club,
                        refreshList
                    ),
                    error = VouchersBottomSheetFailureHandler(mainActivity)
                )
            }).also { mainActivity.dismissProgressBar() }.show(
                mainActivity.supportFragmentManager,
                "CardsBottomSheetDialog"
            )
        }

        fun showSubAndVoucherBottomSheet(
            mainActivity: MainActivity,
            item: MobileRBoxLessonData,
            club: Club,
            refreshList: () -> Unit
        ) {
            // Offers two summary cards with no card number, one for subscriptions and one for
            // vouchers. With more than one subscription for this club the first card gets a plural
            // label; with numOfSubsWithSameClub of 1 it takes the title for cardType_2, which must
            // not be null because of the !!.
            val cards = mutableListOf<Card>()
            cards.add(
                Card(
                    cardNumber = null,
                    cardTitle = "${if (UserSingleton.numOfSubsWithSameClub > 1) "קופונים" else UserSingleton.userLoginData?.getCardTitle(
                        UserSingleton.userLoginData?.cardType_2!!
                    )}",
                    cardMinorTitle = "",
                    isMultiClub = true,
                    cardType = UserSingleton.userLoginData?.cardType_2
                )
            )
            // The voucher card shows an end date only when exactly one voucher matches; with 0, or
            // 2 and more, the minor title is empty.
            cards.add(
                Card(
                    cardNumber = null,
                    cardTitle = "${if (UserSingleton.numOfVouchersWithSameClub > 1) "שוברים" else UserSingleton.userLoginData?.getCardTitle(
                        CardType.VOUCHER
                    )}",
                    cardMinorTitle =
                    if (UserSingleton.numOfVouchersWithSameClub == 1) "בתוקף עד ${UserSingleton.userActiveVoucher?.endDate?.toDateAndTime()
                        ?.toDate()}" else "",
                    isMultiClub = false,
                    cardType = CardType.VOUCHER
                )
            )

            // The user's choice goes to CardSelectionHandler, which gets this holder along with
            // the lesson, club and refresh callback.
            CardsBottomSheetFragment(
                cards,
                CardSelectionHandler(
                    mainActivity,
                    this,
                    item,
                    club,
                    refreshList
                )
            ).show(mainActivity.supportFragmentManager, "CardsBottomSheetDialog")
        }

        fun showOrderCancellationDialog(
            mainActivity: MainActivity,
            mobileOrderDataId: Int,
            club: Club,
            refreshList: () -> Unit
        ) {
            // Any exception while showing the confirm dialog is printed and swallowed, so the row
            // stays as it was.
            try {
                mainActivity.showConfirmOrderCancellationDialog(
                    CancelOrderDialogConfirm(mainActivity, mobileOrderDataId, club, refreshList)
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        fun showOrderConfirmationDialog(
            mainActivity: MainActivity,
            item: MobileRBoxLessonData,
            club: Club,
            refreshList: () -> Unit
        ) {
            try {
                // This blocks the order button on this holder. It is re-enabled right after the
                // dialog is shown, or after 400 ms in checkIfHaveCreditCard once the entry limits
                // path runs, or at once when the club has no record id to check.
                canAction = false
                // Non-prepaid general subscription orders and over-limit retainers go through the entry limits check first
                if ((UserSingleton.userLoginData?.isPrepaid == false && UserSingleton.isSubscriptionOrder && UserSingleton.userLoginData?.hasSubscriptions == true && UserSingleton.userLoginData?.isSpecificSubscription == false) || UserSingleton.userLoginData?.isOverLimitRetainer == true
                ) {
                    club.recordId?.let {
                        // Each slash in the lesson start becomes a dot before it is sent as the
                        // entry limits date and time.
                        Repository.checkClientEntryLimits(
                            clubId = it,
                            dateTime = "${item.lessonStartDate?.replace("/", ".")}",
                            checkEntryLimitSuccess = OrderConfirmationHandler(
                                item,
                                mainActivity,
                                club,
                                refreshList,
                                this
                            ),
                            onError = ErrorMessageHandler(mainActivity, this)
                        )
                    } ?: run { canAction = true }
                } else {
                    // The start string is split on a space into its date and time parts; a start
                    // without a space makes get(1) throw, and the catch below prints it.
                    OrderStudioDialog(mainActivity,
                        context = mainActivity,
                        club = club,
                        purchaseTypeDialogType = OrderStudioDialog.OrderStudioDialogType.R_BOX_CONFIRMATION,
                        date = "${item.lessonStartDate?.split(" ")?.get(0)}",
                        time = "${item.lessonStartDate?.split(" ")?.get(1)}",
                        isConfirmed = ClassOrderAction(
                            mainActivity,
                            item,
                            club,
                            refreshList
                        )
                    ).show()
                    canAction = true
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Lets an entry limits result go on with the order. An allowed entry calls continuation
         * with false; a refused entry calls it with true only when the user has a credit card.
         * When hasCreditCard is false or null the continuation is never called: canAction is set
         * back after 400 ms and the no-credit-card message is posted to the view model's
         * errorMessage.
         */
        fun checkIfHaveCreditCard(
            mainActivity: MainActivity,
            isAllowEntry: Boolean,
            continuation: (Boolean) -> Unit
        ) {
            if (isAllowEntry) continuation.invoke(false)
            else {
                when (UserSingleton.userLoginData?.hasCreditCard) {
                    true -> continuation.invoke(true)
                    else -> {
                        delay(400) {
                            canAction = true
                        }
                        mainActivity.mainActivityViewModel?.errorMessage?.postValue(
                            Repository.app.getString(R.string.limit_is_over_no_cc)
                        )
                    }
                }
            }
        }
    }
}
