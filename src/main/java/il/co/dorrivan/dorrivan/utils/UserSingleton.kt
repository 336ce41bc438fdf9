/*
 * Holds mutable member state in one process-wide object whose fields start empty, null, zero,
 * false or -1 to mean "not known yet". Any caller reads and writes the fields directly; the object
 * has no setters, validation or locking. The two functions derive answers from the login reply and
 * the active product list, and both treat missing data as false.
 */
package il.co.dorrivan.dorrivan.utils

import il.co.dorrivan.dorrivan.models.ClubData
import il.co.dorrivan.dorrivan.models.LoginData
import il.co.dorrivan.dorrivan.models.UserProduct

/**
 * The logged-in member's state for this process: filled from the saved prefs at start, by the
 * Repository's replies (login, clubs, products) and by the screens; nothing here is persisted.
 */
object UserSingleton {

    /**
     * Null until a login reply is stored; getIgnoreDistanceToClub reads its flag.
     */
    var userLoginData: LoginData? = null

    /**
     * An empty string means the value hasn't been filled yet.
     */
    var userPhone: String = ""
    var userMemberId: String = ""
    var recordId: String = ""
    var firstName: String = ""
    var lastName: String = ""
    var cardNumber: String = ""
    var cardType: String = ""
    var binId: String = ""
    var email: String = ""
    /**
     * Null means no gender is known.
     */
    var gender: Int? = null
    var oneSignalPlayerId: String = ""

    /**
     * Null until the clubs are loaded.
     */
    var clubsData: ClubData? = null
    // When the full clubs data was last loaded; 0 forces a reload.
    var getFullClubsTimestamp: Long = 0L

    // Active products, used products and the member's vouchers (GetAllProductsList).
    var userProductListData: List<UserProduct>? = null
    var usedUserProductListData: List<UserProduct>? = null
    var userVoucherListData: List<UserProduct>? = null
    /**
     * Kept apart from the lists, so nothing shown here keeps it equal to userVoucherListData's
     * size.
     */
    var numOfVouchers: Int = 0

    // Products that contain the club being entered or ordered (GetAllProductsList by club id).
    var containsSelectedClubList: List<UserProduct>? = null
    var containsSelectedVoucherList: List<UserProduct>? = null
    var userActiveVoucher: UserProduct? = null
    /**
     * Counts set alongside the two lists above.
     */
    var numOfSubsWithSameClub: Int = 0
    var numOfVouchersWithSameClub: Int = 0

    var isSubscriptionOrder: Boolean = false
    var isVoucherPaymentRequired: Boolean = false
    var productType: ProductType? = null

    var deepLinkToVoucher: Boolean = false
    var deepLinkToVoucherBackBtn: Boolean = false

    // Set when the app is opened from a notification.
    var pageType: Int = -1
    /**
     * Empty, like clubId, until a notification supplies it; pageType's -1 means the same.
     */
    var notificationMessageId: String = ""
    var clubId: String = ""

    /**
     * The == true comparison turns a missing login reply or a null flag into false.
     */
    fun getIgnoreDistanceToClub(): Boolean = userLoginData?.ignoreDistanceToClub == true

    /**
     * An exact string match against each product's voucherCardNumber; a null list or no match
     * gives false.
     */
    fun isVoucherInActiveProductList(voucherCode: String): Boolean =
        userProductListData?.any { it.voucherCardNumber == voucherCode } == true
}
