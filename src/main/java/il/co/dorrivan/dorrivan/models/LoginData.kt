/*
 * Holds a user's login profile as read from JSON by Gson, with every key mapped through its
 * serialized name, and derives from it which products the user holds. The active prepaid cards
 * come from getValidPrepaidCards, and moreThanOneProduct and cardType_2 both build on that method.
 * cardType_2 and getCardTitle read shared state in UserSingleton rather than this instance, so
 * their results depend on what is stored there. showEntryThroughProductDialog turns a product type
 * into a one-button dialog on MainActivity and reports back through an optional callback.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.utils.ProductType
import il.co.dorrivan.dorrivan.utils.UserSingleton
import java.io.Serializable

data class LoginData(
    @SerializedName("RecordID")
    var recordId: String? = "",

    @SerializedName("FirstName")
    var firstName: String? = "",

    @SerializedName("LastName")
    var lastName: String? = "",

    @SerializedName("Email")
    var email: String? = "",

    @SerializedName("GenderId")
    var genderId: Int = 1,

    @SerializedName("Mobile")
    var mobile: String? = "",

    @SerializedName("CityName")
    var cityName: String? = "",

    @SerializedName("CompanyID")
    var companyId: String? = "",

    @SerializedName("CompanyName")
    var companyName: String? = "",

    @SerializedName("IsActive")
    var isActive: String? = "",

    @SerializedName("IsRetainer")
    var isRetainer: Boolean? = false,

    @SerializedName("ActiveCardCount")
    var activeCardCount: String? = "",

    @SerializedName("CardNumber")
    var cardNumber: String? = "",

    @SerializedName("PassID")
    var passId: String? = "",

    @SerializedName("PersonalNum")
    var personalNum: String? = "",

    @SerializedName("CardType")
    var cardType: String? = "",

    @SerializedName("BinID")
    var binId: String? = "",

    @SerializedName("PrePaidAmount")
    var prePaidAmount: String? = "0.0",

    @SerializedName("HasCreditCard")
    var hasCreditCard: Boolean? = false,

    @SerializedName("ChargeEndDate")
    var chargeEndDate: Long? = 0L,

    @SerializedName("HasSubscriptions")
    var hasSubscriptions: Boolean? = false,

    @SerializedName("HasVouchers")
    var hasVouchers: Boolean? = false,

    @SerializedName("SubscriberStartDate")
    var subscriberStartDate: Long? = 0L,

    @SerializedName("SubscriberEndDate")
    var subscriberEndDate: Long? = 0L,

    @SerializedName("VouchererStartDate")
    var voucherStartDate: Long? = 0L,

    @SerializedName("VouchererEndDate")
    var voucherEndDate: Long? = 0L,

    @SerializedName("IsHidePrice")
    var isHidePrice: String? = "",

    @SerializedName("ShowCardChargeForm")
    var showCardChargeForm: Boolean? = false,

    @SerializedName("ShowHealthConditionStatementForm")
    var showHealthConditionStatementForm: Boolean? = true,

    @SerializedName("ShowTermOfUseConditionStatementForm")
    var showTermOfUseConditionStatementForm: Boolean? = true,

    @SerializedName("LastUserEntry")
    var lastUserEntry: LastUserEntry? = null,

    @SerializedName("AndroidVer")
    var androidVer: String? = "",

    @SerializedName("IsDTSuser")
    var isDTSUser: Boolean? = false,

    @SerializedName("ShowExpirationDate")
    var showExpirationDate: Boolean? = false,

    @SerializedName("ReqValidateTimer")
    var reqValidateTimer: Int? = 60,

    @SerializedName("ClubOrderNum")
    var clubOrderNum: Int? = 0,

    @SerializedName("IgnoreDistanceToClub")
    var ignoreDistanceToClub: Boolean? = false,

    @SerializedName("IsLastOrderNotUsed")
    var isLastOrderNotUsed: Boolean? = false,

    @SerializedName("LastOrderNotUsed")
    var lastOrderNotUsed: LastOrderNotUsed? = null,

    @SerializedName("IsClientCanChoiceWay")
    var isClientCanChoiceWay: Boolean? = null,

    @SerializedName("ClientWayChoiceTypeID")
    var clientWayChoiceTypeID: Int? = null,

    @SerializedName("IsIgnoreLongWayChoice")
    var isIgnoreLongWayChoice: Boolean? = null,

    @SerializedName("IsSpecificSubscription")
    var isSpecificSubscription: Boolean? = null,

    @SerializedName("IsPayByCCOverLimit")
    var isPayByCCOverLimit: Boolean? = null,

    @SerializedName("IsGoodiClient")
    var isGoodiClient: Boolean? = null,

    @SerializedName("PrepaidCardList")
    var prepaidCardList: MutableList<PrepaidCardList> = mutableListOf(),

    @SerializedName("ProductType")
    var productType: String? = "",

    ) : Serializable {

    // Compares the raw string from the server, so a null, empty or any other value such as "2"
    // gives false.
    val isPrepaid get() = cardType == "1"

    // Both flags must be exactly true; a null for either one counts as false.
    val isOverLimitRetainer get() = isRetainer == true && isPayByCCOverLimit == true

    /**
     * Returns the prepaid cards with "CardType = 1" that are not blacklisted
     * ("CardInBlackList = 0") and whose 'IsProductActive' equals [isActiveCard].
     *
     *  @param isActiveCard - if true, selects prepaid cards where 'IsProductActive' = "TRUE"
     *
     * Returns:
     *  when [isActiveCard] is true, the returned cards get cardActiveUI = true.
     */

    fun getValidPrepaidCards(isActiveCard: Boolean = true): MutableList<PrepaidCardList> {
        // filter keeps the same card objects rather than copies, so the flag set below changes the
        // entries of prepaidCardList itself. Example: three cards with types "1", "1" and "2",
        // where one of the "1" cards is inactive and none is blacklisted, return one card for true
        // and one for false.
        val arr = prepaidCardList.filter {
            it.cardType == "1" &&
                    it.isProductActive() == isActiveCard &&
                    it.cardInBlackList == USER_HAVE_ACCOUNT
        }.toMutableList()

        // Only the active selection sets the flag; asking for inactive cards leaves every flag as
        // it was, and a flag already set by an earlier call stays true.
        if (isActiveCard) {
            arr.forEach { prepaidCard ->
                prepaidCard.isCardActiveUI = true
            }
        }
        return arr
    }

    /**
     * Summary:
     * 1. user has subscription -> SUBSCRIPTION
     * 2. otherwise, if isRetainer = true -> RETAINER
     * 3. otherwise, if the user has valid prepaid cards -> PREPAID
     * Otherwise null.
     */
    val cardType_2: CardType? get() {
        // These checks use UserSingleton.userLoginData, not this object, and a null singleton
        // makes all three false, so the result is null. The when order sets priority: a user with
        // both a subscription and a retainer gets SUBSCRIPTION. VOUCHER is never returned here.
        // The prepaid check also sets isCardActiveUI on the singleton's cards.
        val hasSubscription = UserSingleton.userLoginData?.hasSubscriptions == true
        val hasRetainer = UserSingleton.userLoginData?.isRetainer == true
        val hasPrepaid = UserSingleton.userLoginData?.getValidPrepaidCards()?.isNotEmpty() == true
        return when {
            hasSubscription -> CardType.SUBSCRIPTION
            hasRetainer -> CardType.RETAINER
            hasPrepaid -> CardType.PREPAID
            else -> null
        }
    }

    /**
     * Returns the title for the given subscription card type.
     * Uses the plan name if available, otherwise returns a default name.
     */

    fun getCardTitle(cardType: CardType): String {
        return when (cardType) {
            // The fallback text applies only when the selected list is null or its first entry has
            // no plan name.
            CardType.SUBSCRIPTION -> UserSingleton.containsSelectedClubList?.first()?.planName
                ?: "מנוי Dorrivan"

            CardType.VOUCHER -> UserSingleton.containsSelectedVoucherList?.first()?.planName
                ?: "שובר"

            // Prepaid and retainer titles are fixed strings that do not depend on any user data.
            CardType.PREPAID -> "כרטיסייה"
            CardType.RETAINER -> "מנוי ריטיינר"
        }
    }


    /**
     * onDismiss is optional and may be null
     */
    fun showEntryThroughProductDialog(
        club: Club,
        productType: ProductType?,
        activity: MainActivity,
        onDismiss: (() -> Unit)? = null
    ) {
        // In every path onDismiss runs at most once: at once when there is no product type, at
        // once when the club is in both lists, or later when the dialog closes.
        if (productType != null) {
            //no dialog when the club's record id is in both lists
            if (UserSingleton.clubsData?.isRecordIdInBothLists(recordId = club.recordId.toString()) == true) {
                onDismiss?.invoke()
                return
            }

            // Any ProductType other than PREPAID or VOUCHER gets ENTRY_THROUGH_SUBSCRIPTION.
            val entryThroughClientProductRequestCode = when (productType) {
                ProductType.PREPAID -> {
                    OneButtonDialog.ENTRY_THROUGH_PREPAID
                }

                ProductType.VOUCHER -> {
                    OneButtonDialog.ENTRY_THROUGH_VOUCHER
                }

                else -> {
                    OneButtonDialog.ENTRY_THROUGH_SUBSCRIPTION
                }
            }
            val oneButtonDialog = OneButtonDialog(
                activity,
                entryThroughClientProductRequestCode,
            )
            // The listener is set before show(), so the dialog is already wired to the callback
            // when it appears.
            oneButtonDialog.setOnDismissListener { onDismiss?.invoke() }
            oneButtonDialog.show()
        } else {
            onDismiss?.invoke()
        }
    }

    fun moreThanOneProduct(): Boolean {
        // Each check counts as one product, with null flags treated as false. Example: a
        // subscription plus one valid prepaid card gives two true checks, and 2 > 1 returns true.
        // This call also marks the valid prepaid cards as active in the UI.
        val productChecks = listOf(
            hasSubscriptions == true,
            hasVouchers == true,
            isRetainer == true,
            getValidPrepaidCards().isNotEmpty()
        )
        return productChecks.count { it } > 1
    }

    companion object {
        private const val USER_DOESNT_HAVE_ACCOUNT = "1"
        /**
         * getValidPrepaidCards compares each card's cardInBlackList against this value, and only
         * cards equal to "0" pass the filter.
         */
        private const val USER_HAVE_ACCOUNT = "0"
        private const val USER_HAVE_ACCOUNT_2 = "2"
    }

}
