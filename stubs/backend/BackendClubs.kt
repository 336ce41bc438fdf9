/*
 * Stand-in for the app's backend (MobileManagementService), which can't be had here: the club side of it
 * (catalogue, favourites, messages, entries and monthly limits, lesson schedules and orders), computed
 * from the seed clubs and what members did since the server started.
 */
package stubs.backend

import com.google.gson.JsonObject
import java.util.Calendar

private val TIME_KEYS = arrayOf("Timestamp", "TimestampFromDate", "Date", "DateTime", "OrderDate", "SupplyDate", "OrderTime",
    "StartDate", "LessonStartDate", "EntryDate")
private val ORDER_KEYS = arrayOf("OrderID", "OrderId", "ClubOrderID", "OrderNum", "ClubOrderNum", "MobileOrderDataID")

private fun noClub() = Reply(150, "המועדון לא נמצא")

internal fun JsonObject.terminals() = getAsJsonArray("Terminals")?.map { it.asString } ?: emptyList()
private fun JsonObject.price() = str("Price").toDoubleOrNull() ?: 0.0
private fun JsonObject.orderable() = bool("IsStudio") || bool("IsClassSchedule") || has("Lessons")
private fun JsonObject.cancellable(start: Long) =
    bool("IsOrderCancellationAllowed") && System.currentTimeMillis() < start - num("OrderCancellationTime") * HOUR
private fun money(v: Double) = if (v % 1.0 == 0.0) v.toInt().toString() else "%.2f".format(v)

private fun typeOf(c: JsonObject): Pair<Int, String> = when {
    c.bool("IsVenueClub") -> 5 to "מתחם"
    c.bool("IsStudioFizikal") -> 4 to "סטודיו פיזיקל"
    c.bool("IsStudioRbox") -> 3 to "סטודיו RBox"
    c.bool("IsStudio") -> 2 to "סטודיו"
    else -> 1 to "חדר כושר"
}

/** A club as the app's Club reads it, with the member's favourite flag. */
private fun BackendState.clubWire(c: JsonObject, m: Member?): JsonObject = c.deepCopy().apply {
    listOf("Terminals", "CategoryIDs", "Companies", "Lessons", "Details").forEach { remove(it) }
    val city = seed.Cities.find { it.str("RecordID") == c.str("AreaID") }
    addProperty("TerminalID", c.terminals().firstOrNull() ?: "")
    addProperty("AreaName", city?.str("Name") ?: "")
    addProperty("AreaLatitude", city?.str("AreaLatitude")?.toDoubleOrNull() ?: 0.0)
    addProperty("AreaLongitude", city?.str("AreaLongitude")?.toDoubleOrNull() ?: 0.0)
    addProperty("IsFavorite", m?.Favorites?.contains(c.str("RecordID")) == true)
}

/** ClubData: the clubs open to the member's company, those its vouchers open, and the cities. */
internal fun BackendState.fullData(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    val open = seed.Clubs.filter { c -> c.getAsJsonArray("Companies")?.map { it.asString }?.contains(m.CompanyID) ?: true }
    val voucherIds = m.activeProducts().filter { it.IsVoucher }.flatMap { it.ClubIDs }.toSet()
    return Reply(0, "", mapOf(
        "ClubList" to open.map { clubWire(it, m) },
        "VoucherClubList" to seed.Clubs.filter { it.str("RecordID") in voucherIds }.map { clubWire(it, m) },
        "CityList" to seed.Cities))
}

internal fun BackendState.clubIdsByCategory(b: JsonObject): Reply {
    val cat = b.s("CategoryID", "CatID", "Category", "MainCategoryID")
    val sub = b.s("SubCategoryID", "SubCatID", "SubCategory")?.takeIf { it != "0" }
    val clubs = seed.Clubs.filter { c ->
        val ids = c.getAsJsonArray("CategoryIDs")?.map { it.asString } ?: emptyList()
        (cat == null || cat == "0" || cat in ids) && (sub == null || sub in ids)
    }
    return Reply(0, "", mapOf("ClubsList" to clubs.map { it.str("RecordID") }, "AreasList" to clubs.map { it.str("AreaID") }.distinct()))
}

/** DetailedClubInfo for the club page. */
internal fun BackendState.clubInfo(b: JsonObject): Reply {
    val c = clubOf(b) ?: return noClub()
    val m = member(b)
    val d = c.getAsJsonObject("Details") ?: JsonObject()
    val hours = d.getAsJsonArray("Hours")?.map { it.asString } ?: emptyList()
    val catIds = c.getAsJsonArray("CategoryIDs")?.map { it.asString } ?: emptyList()
    val (typeId, typeName) = typeOf(c)
    return Reply(0, "", linkedMapOf(
        "RecordID" to c.str("RecordID"), "Name" to c.str("Name"), "AreaName" to clubWire(c, m).str("AreaName"),
        "Address" to c.str("Address"), "Parking" to d.has("Parking").toString(), "InvalidParking" to d.str("InvalidParking"),
        "Phone" to c.str("Phone"), "Email" to d.str("Email"), "TextAbout" to d.str("TextAbout"),
        "Images" to (d.getAsJsonArray("Images")?.map { mapOf("Path" to it.asString) } ?: emptyList()),
        "OpeningHoursSundayToThursday" to hours.getOrElse(0) { "" }, "OpeningHoursFriday" to hours.getOrElse(1) { "" },
        "OpeningHoursSaturday" to hours.getOrElse(2) { "" }, "latitude" to c.str("latitude"), "longitude" to c.str("longitude"),
        "IsImportantToNoteList" to (d.getAsJsonArray("Important")?.map { it.asString } ?: emptyList()),
        "MainCatList" to seed.Categories.filter { it.str("ID") in catIds }.map { mapOf("ID" to it.str("ID"), "Name" to it.str("Name")) },
        "IsFavorite" to (m?.Favorites?.contains(c.str("RecordID")) == true),
        "ClubTypeID" to typeId, "ClubTypeName" to typeName, "SiteUrl" to d.str("SiteUrl")))
}

internal fun BackendState.messages(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    return Reply(0, "", seed.Messages.filter { it.To.isEmpty() || m.Phone in it.To }
        .map { mapOf("ID" to it.ID, "MsgID" to it.MsgID, "SmsContent" to it.SmsContent, "CreatedDateStr" to it.CreatedDateStr) })
}

/** Adds ("1") or removes ("0") the club as sent, or toggles it when no such flag is sent. */
internal fun BackendState.favorite(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    val id = clubOf(b)?.str("RecordID") ?: return noClub()
    val add = b.flag("IsAdd", "AddOrRemove", "Add", "IsFavorite", "Favorite", "Action", "Status") ?: (id !in m.Favorites)
    if (add) m.Favorites += id else m.Favorites -= id
    return Reply(0, if (add) "המועדון נוסף למועדפים" else "המועדון הוסר מהמועדפים", "")
}

/**
 * The monthly limit at the given date (or now): entries left, or none, or unlimited. An order (a date given) over
 * the limit is still allowed to a member who pays over it by card: ClubOrder then asks to confirm the charge.
 */
internal fun BackendState.checkEntryLimit(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    clubOf(b) ?: return noClub()
    val orderTime = parseTime(b.s(*TIME_KEYS))
    val time = orderTime ?: System.currentTimeMillis()
    val used = m.usedInMonth(time)
    val unlimited = m.MonthLimit <= 0 || m.prepaid
    val allow = unlimited || used < m.MonthLimit || orderTime != null && m.IsPayByCCOverLimit && m.HasCreditCard
    val text = when {
        unlimited -> ""
        used < m.MonthLimit -> "נותרו לך ${m.MonthLimit - used} כניסות מתוך ${m.MonthLimit} החודש"
        else -> "ניצלת את כל ${m.MonthLimit} הכניסות החודש"
    }
    return Reply(0, text, mapOf("IsAllowEntry" to allow, "IsUnlimited" to unlimited, "LimitText" to text,
        "ClientEntries" to used, "PlanLimit" to m.MonthLimit))
}

/**
 * How the member pays for [count] visits at [club] at [time]: prepaid balance, the monthly limit (over it,
 * the card when the member pays over the limit by card), or a voucher. Returns the error reply, or null.
 */
private fun BackendState.charge(m: Member, club: JsonObject, count: Int, time: Long, subscription: Boolean, e: (Double, Double, Boolean) -> Unit): Reply? {
    val id = club.str("RecordID")
    val cost = club.price() * count
    val active = m.activeProducts()
    when {
        m.prepaid -> if (m.PrePaidAmount < cost) return Reply(130, "אין מספיק יתרה בכרטיסייה (נדרש ${money(cost)} ₪)") else e(cost, 0.0, false)
        subscription && (m.IsRetainer || active.any { it.IsSubscription && it.covers(id) }) ->
            if (m.MonthLimit > 0 && m.usedInMonth(time) + count > m.MonthLimit) {
                if (!(m.IsPayByCCOverLimit && m.HasCreditCard)) return Reply(131, "ניצלת את מכסת הכניסות החודשית")
                e(0.0, cost, false)
            } else e(0.0, 0.0, true)
        active.any { it.IsVoucher && it.covers(id) } -> e(0.0, 0.0, false)
        else -> return Reply(132, "אין לך מנוי או שובר בתוקף למועדון זה")
    }
    return null
}

/** Enters the club: charges the prepaid balance or counts against the limit, and records the entry. */
internal fun BackendState.clubEntry(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    val c = clubOf(b) ?: return noClub()
    val count = b.int("EntryCount", "Count") ?: 1
    if (count < 1) return Reply(152, "מספר הכניסות אינו תקין")
    val terminal = b.s("TerminalID", "Terminal") ?: c.terminals().first()
    if (terminal !in c.terminals()) return Reply(151, "המסוף אינו שייך למועדון")
    val now = System.currentTimeMillis()
    val entry = Entry(c.str("RecordID"), terminal, now, Count = count)
    charge(m, c, count, now, b.flag("IsSubscriptionOrder") ?: true) { price, cc, viaLimit ->
        entry.Price = price; entry.PriceCC = cc; entry.ViaLimit = viaLimit
    }?.let { return it }
    if (entry.PriceCC > 0 && !paymentApproves) return Reply(160, "החיוב נדחה על ידי חברת האשראי")
    if (b.flag("IsOnlyCheckWithoutTransaction") == true) return loginReply(m)
    m.PrePaidAmount -= entry.Price
    m.Entries += entry
    return loginReply(m, "הכניסה ל${c.str("Name")} אושרה")
}

internal fun BackendState.monthLimits(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    val times = (m.Entries.filter { it.ViaLimit }.map { it.Time } + m.Orders.filter { it.ViaLimit && !it.Cancelled }.map { it.Time } +
        System.currentTimeMillis()).groupBy { fmt(it, "yyyyMM") }.toSortedMap(reverseOrder()).values.map { it.first() }
    return Reply(0, "", times.map { t ->
        val used = m.usedInMonth(t)
        mapOf("ClientEntries" to used, "PlanLimit" to m.MonthLimit,
            "LimitText" to "${fmt(t, "MM/yyyy")}: " + if (m.MonthLimit > 0) "$used מתוך ${m.MonthLimit} כניסות" else "$used כניסות, ללא הגבלה")
    })
}

/** Entries and orders, newest first, as the app's HistoryEntry reads them. */
internal fun BackendState.entriesHistory(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    fun row(clubId: String, tx: Long, supply: Long, order: Order?, price: Double, cc: Double): Pair<Long, Map<String, Any?>> {
        val c = club(clubId)
        return supply to mapOf("ClubID" to clubId.toIntOrNull(), "ClubName" to c?.str("Name"), "ClubTypeName" to c?.let { typeOf(it).second },
            "TransactionDate" to fmt(tx, "dd/MM/yy HH:mm"), "SupplyDate" to fmt(supply, "dd/MM/yy HH:mm"),
            "MobClubLogoPath" to c?.str("MobClubLogoPath"), "IsOrder" to (order != null), "IsOrderConfirmed" to (order?.Confirmed == true),
            "IsRefund" to (order?.Cancelled == true), "IsShowPrice" to (price > 0 || cc > 0),
            "ClubCity" to c?.let { clubWire(it, m).str("AreaName") }, "Price" to money(price), "PriceCC" to money(cc))
    }
    val rows = m.Entries.map { row(it.ClubID, it.Time, it.Time, null, it.Price, it.PriceCC) } +
        m.Orders.map { row(it.ClubID, it.Created, it.Time, it, it.Price, it.PriceCC) }
    return Reply(0, "", rows.sortedByDescending { it.first }.map { it.second })
}

/** The days (epoch seconds, noon) a studio can be booked: today up to PreOrderAllowTime hours ahead. */
internal fun BackendState.orderTimeRange(b: JsonObject): Reply {
    val c = clubOf(b) ?: return noClub()
    if (!c.orderable()) return Reply(147, "לא ניתן להזמין במועדון זה")
    val now = System.currentTimeMillis()
    val last = dayStart(now + (c.num("PreOrderAllowTime").takeIf { it > 0 } ?: 24) * HOUR)
    val days = generateSequence(dayStart(now)) { plusDays(it, 1) }.takeWhile { it <= last }
    return Reply(0, "", days.map { (it + 12 * HOUR) / 1000 }.toList())
}

private fun plusDays(ms: Long, n: Int) = Calendar.getInstance().run { timeInMillis = ms; add(Calendar.DATE, n); timeInMillis }

internal class Lesson(val id: Long, val name: String, val coach: String, val start: Long, val end: Long, val slots: Int)

/** The club's lessons from today for six days, from its weekly schedule (Days: 1 = Sunday ... 7 = Saturday). */
private fun lessons(c: JsonObject): List<Lesson> {
    val specs = c.getAsJsonArray("Lessons")?.map { it.asJsonObject } ?: return emptyList()
    return (0..5).flatMap { d ->
        val day = plusDays(dayStart(System.currentTimeMillis()), d)
        specs.mapIndexedNotNull { i, s ->
            val days = s.getAsJsonArray("Days")?.map { it.asInt }
            if (days != null && dayOfWeek(day) !in days) return@mapIndexedNotNull null
            val start = day + minutesOf(s.str("Time")) * 60_000L
            Lesson("${c.str("RecordID")}${fmt(day, "yyMMdd")}$i".toLong(), s.str("Name"), s.str("Coach"), start,
                start + (s.num("Minutes").takeIf { it > 0 } ?: 60) * 60_000L, s.num("Slots"))
        }
    }
}

private fun BackendState.booked(lessonId: Long) = seed.Members.sumOf { m -> m.Orders.count { it.LessonID == lessonId && !it.Cancelled } }

/** MobileRBoxLessonData for each lesson: places left, whether the member booked it. */
internal fun BackendState.lessonList(b: JsonObject): Reply {
    val c = clubOf(b) ?: return noClub()
    val m = member(b)
    val list = lessons(c)
    if (list.isEmpty()) return Reply(147, "אין מערכת שיעורים במועדון זה")
    val now = System.currentTimeMillis()
    return Reply(0, "", list.map { l ->
        val mine = m?.Orders?.find { it.LessonID == l.id && !it.Cancelled }
        val left = maxOf(0, l.slots - booked(l.id))
        mapOf("CancelationTime" to c.num("OrderCancellationTime").toDouble(), "CoachName" to l.coach,
            "IsCancelAllow" to (mine != null && c.cancellable(l.start)), "IsLessonFull" to (left == 0),
            "IsReadOnly" to (l.start <= now), "IsUserBooked" to (mine != null),
            "LessonStartDate" to fmt(l.start, "dd.MM.yyyy HH:mm"), "LessonEndDate" to fmt(l.end, "dd.MM.yyyy HH:mm"),
            "LessonName" to l.name, "RboxLessonID" to l.id, "ClubOrderNum" to (mine?.ID ?: 0), "SlotsAvailable" to left)
    })
}

/**
 * Books a lesson (by its id or start time) or a studio time. Over the monthly limit with card payment it first
 * answers 4000 (confirm) and books when the same order is sent again; 139 = the lesson is full or gone.
 */
internal fun BackendState.clubOrder(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    val c = clubOf(b) ?: return noClub()
    if (!c.orderable()) return Reply(147, "לא ניתן להזמין במועדון זה")
    val now = System.currentTimeMillis()
    val id = c.str("RecordID")
    val time = parseTime(b.s(*TIME_KEYS))
    val all = lessons(c)
    val lesson = b.s("RboxLessonID", "LessonID", "RBoxLessonID", "ClassID")?.toDoubleOrNull()?.toLong()
        ?.let { lid -> all.find { it.id == lid } } ?: all.find { it.start == time }
    val live = m.Orders.filter { !it.Cancelled && it.ClubID == id }
    if (all.isNotEmpty()) {
        if (lesson == null || lesson.start <= now) return Reply(139, "השיעור אינו זמין עוד")
        if (live.any { it.LessonID == lesson.id }) return Reply(141, "כבר הזמנת את השיעור הזה")
        if (booked(lesson.id) >= lesson.slots) return Reply(139, "השיעור מלא")
    } else {
        val maxHours = c.num("PreOrderAllowTime").takeIf { it > 0 } ?: 24
        if (time == null || time < now) return Reply(138, "המועד שנבחר כבר עבר")
        if (time > now + maxHours * HOUR) return Reply(138, "ניתן להזמין עד $maxHours שעות מראש")
        if (live.any { dayStart(it.Time) == dayStart(time) }) return Reply(141, "כבר קיימת הזמנה למועדון זה ביום זה")
    }
    val at = lesson?.start ?: time!!
    val order = Order(nextOrderId, id, lesson?.id ?: 0L, lesson?.name ?: "", lesson?.coach ?: "", at, Created = now)
    charge(m, c, 1, at, b.flag("IsSubscriptionOrder") ?: true) { price, cc, viaLimit -> order.Price = price; order.PriceCC = cc; order.ViaLimit = viaLimit }?.let { return it }
    if (order.PriceCC > 0) {
        val key = "${m.RecordID}|$id|${order.LessonID}|$at"
        // IsOnlyCheckWithoutTransaction: book only what needs no card charge; else ask first.
        if (awaitingConfirmation.add(key) || b.flag("IsOnlyCheckWithoutTransaction", "OnlyCheck") == true)
            return Reply(4000, "חרגת ממכסת הכניסות החודשית. ההזמנה תחויב בכרטיס האשראי ב-${money(order.PriceCC)} ₪. לאשר את ההזמנה?")
        if (!paymentApproves) return Reply(160, "החיוב נדחה על ידי חברת האשראי")
        awaitingConfirmation.remove(key)
    }
    nextOrderId++
    m.PrePaidAmount -= order.Price
    m.Orders += order
    return loginReply(m, "ההזמנה בוצעה בהצלחה")
}

private fun BackendState.orderOf(b: JsonObject, m: Member): Order? = b.int(*ORDER_KEYS)?.let { oid -> m.Orders.find { it.ID == oid } }

/** Confirms arrival for an order. */
internal fun BackendState.confirmOrder(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    val o = orderOf(b, m) ?: return Reply(140, "ההזמנה לא נמצאה")
    if (o.Cancelled) return Reply(142, "ההזמנה בוטלה")
    if (o.Confirmed) return Reply(143, "ההגעה להזמנה זו כבר אושרה")
    o.Confirmed = true
    return loginReply(m, "ההגעה אושרה")
}

/** Cancels an order while the club allows it; the place is freed and prepaid money comes back. */
internal fun BackendState.cancelOrder(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    val o = orderOf(b, m) ?: return Reply(140, "ההזמנה לא נמצאה")
    if (o.Cancelled) return Reply(142, "ההזמנה כבר בוטלה")
    if (o.Confirmed) return Reply(143, "ההגעה להזמנה זו כבר אושרה")
    if (club(o.ClubID)?.cancellable(o.Time) != true) return Reply(144, "לא ניתן לבטל את ההזמנה בשלב זה")
    o.Cancelled = true
    m.PrePaidAmount += o.Price
    return loginReply(m, "ההזמנה בוטלה")
}

/** The member's open orders from today on, as MobileOrderData. */
internal fun BackendState.clubOrders(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    val today = dayStart(System.currentTimeMillis())
    return Reply(0, "", m.Orders.filter { !it.Cancelled && !it.Confirmed && it.Time >= today }.sortedBy { it.Time }.map { o ->
        val c = club(o.ClubID) ?: JsonObject()
        mapOf("ID" to o.ID, "ClubID" to o.ClubID.toIntOrNull(), "SupplyDate" to fmt(o.Time, "dd.MM.yyyy HH:mm"),
            "IsRbox" to c.bool("IsStudioRbox"), "isStudioFizikal" to c.bool("IsStudioFizikal"), "isStudioRBox" to c.bool("IsStudioRbox"),
            "isStudioLeap" to c.bool("IsStudioLeap"), "LessonName" to o.LessonName, "CoachName" to o.CoachName,
            "IsCancelAllow" to c.cancellable(o.Time), "ClubLogo" to c.str("MobClubLogoPath"), "ClubName" to c.str("Name"),
            "Phone" to c.str("Phone"), "Address" to c.str("Address"))
    })
}
