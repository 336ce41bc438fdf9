/*
 * Models one history record that Gson fills from the annotated JSON keys, and it is Serializable
 * so it can be passed whole. getTime picks the date to display, and getOrderStatus turns the
 * nullable flags into a HistoryEntryStatus, with each null flag treated as false.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Calendar
import java.util.Date
import unnamed.historyDateStringToDate

data class HistoryEntry(@SerializedName ("ClubID")val clubId: Int?,
                        @SerializedName ("ClubName")val clubName: String?,
                        @SerializedName ("ClubTypeName")val clubTypeName: String?,
                        @SerializedName ("TransactionDate")val transactionDate: String?,
                        @SerializedName ("SupplyDate")val supplyDate: String?,
                        @SerializedName ("MobClubLogoPath")val image: String?,
                        @SerializedName ("IsOrder")val isOrder: Boolean?,
                        @SerializedName ("IsOrderConfirmed")val isOrderConfirmed: Boolean?,
                        @SerializedName ("IsRefund")val isRefund: Boolean?,
                        @SerializedName ("IsShowPrice")val isShowPrice: Boolean?,
                        @SerializedName ("ClubCity")val clubCity: String?,
                        @SerializedName ("Price")val price: String?,
                        @SerializedName ("PriceCC")val priceCC: String?): Serializable {
    /**
     * Orders show the supply date and other entries show the transaction date. Each space becomes
     * " | ", so "A B" reads "A | B", and a null chosen date gives null.
     */
    fun getTime() = if (isOrder == true) supplyDate?.replace(" ", " | ")
    else transactionDate?.replace(" ", " | ")

    /**
     * A refund outranks every other flag in both branches. Orders are USED when confirmed and are
     * otherwise judged against the clock; non-orders are otherwise DONE.
     */
    fun getOrderStatus() =
            if (isOrder == true) {
                if (isRefund == true) {
                    HistoryEntryStatus.REFOUND
                } else if (isOrderConfirmed == true) {
                    HistoryEntryStatus.USED
                } else {
                    val curCal = Date()
                    val cal = Calendar.getInstance()
                    // Without a supply date the current moment is used, so the cutoff falls on the
                    // coming midnight and the order stays IN_PROGRESS.
                    val orderDate = supplyDate?.let { it.historyDateStringToDate() } ?: Date()
                    // An unconfirmed order counts as not used once the day after its supply date has begun
                    cal.time = orderDate
                    // Calendar is lenient by default, so the day rolls past the month's end: day
                    // 31 plus one becomes day 1 of the next month.
                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1)
                    cal.set(Calendar.HOUR_OF_DAY, 0)
                    cal.set(Calendar.MINUTE, 0)
                    cal.set(Calendar.SECOND, 0)
                    if (curCal.after(cal.time)) {
                        HistoryEntryStatus.NOT_USED
                    } else {
                        HistoryEntryStatus.IN_PROGRESS
                    }
                }
            } else {
                if (isRefund == true) {
                    HistoryEntryStatus.REFOUND
                } else {
                    HistoryEntryStatus.DONE
                }
            }
}
