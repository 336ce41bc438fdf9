/*
 * Holds the app-wide values: endpoint paths passed to ApiService, numeric codes, saved-data keys,
 * permission names and build flags. Being top-level const vals, most are inlined at each use, so
 * changing one means rebuilding the code that uses it. Each path is sent exactly as written,
 * letter case included.
 */
package il.co.dorrivan.dorrivan.utils

/**
 * Paths have no leading slash; one would make Retrofit drop the MobileManagementService/ segment
 * of the base URL.
 */
const val SERVER_SEND_PHONE_NUMBER = "SendSmsCode" // Send Phone
const val META_DATA = "Metadata" // Metadata
const val SERVER_ROUTE_LOGIN = "Login" // Login
/**
 * Begins with a lowercase letter, unlike the neighbouring paths; it is sent as written.
 */
const val SERVER_MOBILE_CLUB_IDS_BY_CATEGORIES =
    "getMobileClubsIdsByCategory"
const val SERVER_VERIFY_SMS_CODE = "VerifySmsCode" // Verify SMS
const val SERVER_CONFIRM_CLIENT_HEALTH_CON_STA =
    "ConfirmClientHealthConditionStatement" // Send Health Conditions
const val SERVER_CONFIRM_CLIENT_TERMS_OF_USE =
    "ConfirmClientTermOfUseConditionStatement" // Send Terms
const val SERVER_GET_MOBILE_FULL_CLUBS_DATA =
    "GetMobileFullData" // Get Club Data
const val ACCESS_KEY = "YOUR_ACCESS_KEY"
const val SERVER_ADD_REMOVE_FAVOURITE_CLUB =
    "AddRemoveFavoriteClub" // Add Remove Favorite Club
const val SERVER_GET_NEWS = "GetNews" // Get News
const val SERVER_GET_DETAILED_CLUB_INFO_BY_ID =
    "GetDetailedClubInfoByID" // Get club page single item data
const val SERVER_GET_MESSAGES =
    "GetClientHistoryMessages" // Get Messages
/**
 * CATEGORY, CLUB, CITY and COMBINED_CATEGORY hold four distinct values, so code that switches on
 * them can tell the four apart.
 */
const val CATEGORY = 30
const val CLUB = 20
const val CITY = 10
const val PRICE_ADPATER = 3
const val NEWS_ADPATER = 4
const val COMBINED_CATEGORY = 40
/**
 * These are decimal degrees, read as a latitude and longitude pair.
 */
const val CUSTOM_LATITUDE = 32.085300
const val CUSTOM_LONGITUDE = 34.781769
/**
 * If these are used as keys for stored data, changing a value stops reading what was saved under
 * the old one.
 */
const val SHARED_PREFS_USER_PHONE_NUMBER = "phone_number"
const val SHARED_PREFS_MEMBER_ID_KEY = "member_id"
const val SHARED_PREFS_READ_NEWS = "read_news"
const val SHARED_PREFS_READ_MESSAGE = "read_message"
const val SHARED_PREFS_GEO_FENCES = "geo_fences"
const val SHARED_PREFS_LAST_ORDER_NOT_USED = "last_order_not_used"
/**
 * If this names the preferences file, changing it starts from an empty file and leaves the saved
 * values behind in the old one.
 */
const val SHARED_PREFS_FILE = "dorrivan.frrefit.co.prefs"
const val GEOFENCES_ADDED_KEY = "GEOFENCES_ADDED_KEY"
/**
 * These are manifest permission strings; each must also be declared in the manifest to be granted.
 */
const val FINE_LOCATION_PERMISSION = android.Manifest.permission.ACCESS_FINE_LOCATION
const val CALL_PERMISSION = android.Manifest.permission.CALL_PHONE
/**
 * These paths have no SERVER_ prefix but, like the ones above, are plain path strings.
 */
const val SERVER_GET_CLUBS_CATEGORY_LIST = "GetClubCategoryList"
const val CREATE_COMPANY_CLIENT = "CreateCompanyClient"
const val CHECK_VOUCHER = "CheckVoucher"
const val UPDATE_COMPANY_CLIENT = "UpdateCompanyClient"
const val GET_CLUB_LESSON_LIST = "GetClubLessonList"
const val GET_ORDER_TIME_RANGE = "GetOrderTimeRange"
/**
 * CLUB_ORDER, CONFIRM_CLUB_ORDER and CANCEL_CLUB_ORDER cover placing an order, confirming it and
 * cancelling it.
 */
const val CLUB_ORDER = "ClubOrder"
const val CONFIRM_CLUB_ORDER = "ConfirmClubOrder"
const val CANCEL_CLUB_ORDER = "CancelClubOrder"
const val CHECK_CLIENT_ENTRY_LIMIT_TO_CLUB = "CheckClientEntryLimitToClub"
const val CHARGE_ORDER = "ChargeOrder"
const val SERVER_VERIFY_ORDER = "VerifyOrder"
const val CHARGE_CLIENT_CARD = "ChargeClientCard"
const val GET_CLIENT_MONTH_LIMIT = "GetClientMonthLimit"
const val GET_CLIENT_ENTRIES_HISTORY = "GetClientEntriesHistory"
const val GET_CLUB_ORDERS = "GetClubOrders"
const val SERVER_CLUB_ENTRY = "ClubEntry"
const val PUT_CLIENT_WAY_CHOICE = "PutClientWayChoice"
const val GET_CLIENT_WAY_CHOICE_TYPES = "GetClientWayChoiceTypes"
const val GET_ALL_PRODUCTS_LIST = "GetAllProductsList"
const val GET_ALL_USED_PRODUCTS_LIST = "GetAllUsedProductsList"
/**
 * Holds the same path as SERVER_GET_DETAILED_CLUB_INFO_BY_ID, so both names reach one endpoint.
 */
const val GET_DETAILED_CLUB_INFO_BY_ID = "GetDetailedClubInfoByID"
const val CHANGE_CLIENT_PRODUCT = "ChangeClientProduct"
const val USER_DEMO_TIMESTAMP = "user_demo_timestamp"
/**
 * Unlike its neighbours this is a var, so it can be reassigned at runtime and readers see the
 * current value rather than an inlined one.
 */
var DEFAULT_COMPANY_ID = 113209
/**
 * Because it is const, the base URL choice in ApiService is fixed at compile time, and flipping it
 * needs a rebuild.
 */
const val IS_DEV = false
const val space = " "
