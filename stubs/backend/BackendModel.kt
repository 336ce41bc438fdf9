/*
 * Stand-in for the app's backend (MobileManagementService), which can't be had here: the seed records
 * read from backend-data.json and the in-memory state they become (members, clubs, vouchers, orders),
 * with the JSON helpers the endpoints share. Property names are the wire names the app's models read.
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

internal const val DAY = 86_400_000L
internal const val HOUR = 3_600_000L

/** One of a member's products (UserProduct on the app's side); no ClubIDs means every club. */
class Product(
    var RecordID: Int = 0, var PlanName: String = "", var EndDate: String = "", var ParallelStatus: Int = 1,
    var IsVoucher: Boolean = false, var IsSubscription: Boolean = false, var VoucherCardNumber: String? = null,
    var PlanAmount: String = "0", var Type: String = "", var ClubIDs: List<String> = emptyList()
) {
    fun endMs(): Long = parseTime(EndDate) ?: 0L
    fun active(now: Long = System.currentTimeMillis()) = endMs() > now
    fun covers(clubId: String) = ClubIDs.isEmpty() || clubId in ClubIDs
}

/** A club entry made through ClubEntry; ViaLimit entries count against the monthly limit. */
class Entry(
    var ClubID: String = "", var TerminalID: String = "", var Time: Long = 0L, var DaysAgo: Int = 0, var Count: Int = 1,
    var Price: Double = 0.0, var PriceCC: Double = 0.0, var ViaLimit: Boolean = false
)

/** A booking made through ClubOrder: a lesson (LessonID != 0) or a studio time. */
class Order(
    var ID: Int = 0, var ClubID: String = "", var LessonID: Long = 0L, var LessonName: String = "", var CoachName: String = "",
    var Time: Long = 0L, var DaysAgo: Int = 0, var At: String = "10:00", var Created: Long = 0L,
    var Price: Double = 0.0, var PriceCC: Double = 0.0, var ViaLimit: Boolean = false,
    var Confirmed: Boolean = false, var Cancelled: Boolean = false
)

class Member(
    var RecordID: String = "", var Phone: String = "", var FirstName: String = "", var LastName: String = "",
    var Email: String = "", var GenderId: Int = 1, var CityName: String = "", var CompanyID: String = "113209",
    var CardNumber: String = "", var CardType: String = "2", var BinID: String = "1", var PassID: String = "",
    var PrePaidAmount: Double = 0.0, var HasCreditCard: Boolean = false, var IsRetainer: Boolean = false,
    var IsPayByCCOverLimit: Boolean = false, var IsSpecificSubscription: Boolean = false,
    var HealthDue: Boolean = false, var TermsDue: Boolean = false, var HealthAnswers: String = "",
    var CanChoiceWay: Boolean = true, var IgnoreLongWayChoice: Boolean = true, var WayChoiceTypeID: Int = 0,
    var Agreement: String = "", var IgnoreDistanceToClub: Boolean = false, var MonthLimit: Int = 0,
    var Favorites: MutableSet<String> = mutableSetOf(), var Products: MutableList<Product> = mutableListOf(),
    var ActiveProductID: Int = 0, var Entries: MutableList<Entry> = mutableListOf(),
    var Orders: MutableList<Order> = mutableListOf(),
    /** Made by CreateCompanyClient and not yet verified: VerifySmsCode takes NewClientCode for it. */
    var Pending: Boolean = false
) {
    val prepaid get() = CardType == "1"
    fun activeProducts() = Products.filter { it.active() }

    /** Entries and live orders that counted against the limit in the month of [time]. */
    fun usedInMonth(time: Long): Int =
        Entries.filter { it.ViaLimit && sameMonth(it.Time, time) }.sumOf { it.Count } +
            Orders.count { it.ViaLimit && !it.Cancelled && sameMonth(it.Time, time) }
}

class Voucher(
    var Code: String = "", var CompanyID: Int = 0, var IsPaymentRequired: Boolean = false, var ValidUntil: String = "",
    var UsedBy: String? = null, var PlanName: String = "", var Days: Int = 30, var ClubIDs: List<String> = emptyList()
)

class MessageSeed(var ID: String = "", var MsgID: String = "", var SmsContent: String = "", var CreatedDateStr: String = "",
                  var To: List<String> = emptyList())

class Seed(
    var MinAndroidVersion: Int = 300, var AndroidVer: String = "3.3.12", var NewClientCode: String = "9999",
    var Companies: Map<String, String> = emptyMap(), var Cities: List<JsonObject> = emptyList(),
    var Categories: List<JsonObject> = emptyList(), var Clubs: List<JsonObject> = emptyList(),
    var News: List<JsonObject> = emptyList(), var Messages: List<MessageSeed> = emptyList(),
    var WayChoiceTypes: List<JsonObject> = emptyList(), var Vouchers: MutableList<Voucher> = mutableListOf(),
    var Members: MutableList<Member> = mutableListOf()
) {
    companion object {
        /** Reads the file and turns the relative seed times (DaysAgo, At) into instants from now. */
        fun load(file: File): Seed {
            val seed = gson.fromJson(file.readText(Charsets.UTF_8), Seed::class.java)
            val now = System.currentTimeMillis()
            seed.Members.forEach { m ->
                m.Entries.forEach { if (it.Time == 0L) it.Time = now - it.DaysAgo * DAY }
                m.Orders.forEach {
                    if (it.Time == 0L) it.Time = dayStart(now - it.DaysAgo * DAY) + minutesOf(it.At) * 60_000L
                    if (it.Created == 0L) it.Created = it.Time - 2 * DAY
                }
            }
            return seed
        }
    }
}

/** A reply: the ApiResponse / string-map shape {Error, Message, Data}; Data goes as a JSON string unless raw. */
internal class Reply(val error: Int, val message: String = "", val data: Any? = "", val raw: Boolean = false) {
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "Error" to error.toString(), "Message" to message,
        "Data" to if (raw || data is String) data else gson.toJson(data)
    )
}

// ---- request bodies: keys are matched without regard to case, and the first of several names found wins

private fun JsonObject.find(names: Array<out String>): JsonElement? {
    for (n in names) for ((k, v) in entrySet()) if (k.equals(n, ignoreCase = true) && !v.isJsonNull) return v
    return null
}

/** The string value of the first key present; a list gives its first non-empty item. */
internal fun JsonObject.s(vararg names: String): String? {
    val v = find(names) ?: return null
    val p = if (v.isJsonArray) v.asJsonArray.firstOrNull { it.isJsonPrimitive && it.asString.isNotBlank() } ?: return null else v
    return if (p.isJsonPrimitive) p.asString.trim().takeIf { it.isNotEmpty() } else null
}

internal fun JsonObject.list(vararg names: String): List<String> {
    val v = find(names) ?: return emptyList()
    val items = if (v.isJsonArray) v.asJsonArray.toList() else listOf(v)
    return items.filter { it.isJsonPrimitive }.map { it.asString.trim() }.filter { it.isNotEmpty() }
}

internal fun JsonObject.flag(vararg names: String): Boolean? = when (s(*names)?.lowercase()) {
    "true", "1" -> true
    "false", "0" -> false
    else -> null
}

internal fun JsonObject.int(vararg names: String): Int? = s(*names)?.toDoubleOrNull()?.toInt()

internal fun JsonObject.str(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
internal fun JsonObject.bool(name: String): Boolean = get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
internal fun JsonObject.num(name: String): Int = get(name)?.takeIf { it.isJsonPrimitive }?.asDouble?.toInt() ?: 0

/** Digits only, +972 / 972 turned into a leading 0. */
internal fun normalizePhone(phone: String?): String {
    val d = phone.orEmpty().filter { it.isDigit() }
    return if (d.startsWith("972")) "0" + d.removePrefix("972") else d
}

// ---- times: the app's own formats

internal fun fmt(ms: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(Date(ms))

private val timePatterns = listOf("dd.MM.yyyy HH:mm", "dd/MM/yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
    "dd.MM.yyyy", "dd/MM/yyyy", "yyyy-MM-dd")

/** Epoch ms from a number (ms, or seconds when small) or one of the app's date texts. */
internal fun parseTime(text: String?): Long? {
    val t = text?.trim().orEmpty()
    if (t.isEmpty()) return null
    t.toDoubleOrNull()?.toLong()?.let { return if (it < 100_000_000_000L) it * 1000 else it }
    for (p in timePatterns) {
        val f = SimpleDateFormat(p, Locale.US).apply { isLenient = false }
        val pos = java.text.ParsePosition(0)
        val d = f.parse(t, pos)
        if (d != null && pos.index == t.length) return d.time
    }
    return null
}

internal fun dayStart(ms: Long): Long = Calendar.getInstance().run {
    timeInMillis = ms; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0); timeInMillis
}

internal fun minutesOf(hhmm: String): Int = hhmm.split(":").let { it[0].trim().toInt() * 60 + (it.getOrNull(1)?.trim()?.toInt() ?: 0) }

internal fun sameMonth(a: Long, b: Long): Boolean = fmt(a, "yyyyMM") == fmt(b, "yyyyMM")

/** Calendar.DAY_OF_WEEK: 1 = Sunday ... 7 = Saturday. */
internal fun dayOfWeek(ms: Long): Int = Calendar.getInstance().run { timeInMillis = ms; get(Calendar.DAY_OF_WEEK) }
