/*
 * Stand-in for the app's backend (MobileManagementService), which can't be had here: its in-memory state
 * and the member side of it (SMS sign-in, Login, registration, forms, vouchers, products, card charges,
 * way choice). Every reply is {Error, Message, Data}; most calls that change the member answer Data = [LoginData].
 */
package stubs.backend

import com.google.gson.JsonObject
import java.util.Base64
import kotlin.random.Random

internal val ID_KEYS = arrayOf("ID", "RecordID", "ClientID", "clientId", "MemberID", "UserID")
internal val PHONE_KEYS = arrayOf("Phone", "phone", "Mobile", "PhoneNumber", "CellPhone")
internal val CLUB_KEYS = arrayOf("ClubID", "ClubId", "Club", "ClubRecordID")

internal class BackendState(val seed: Seed) {
    val smsCodes = HashMap<String, String>()
    var paymentApproves = false
    /** ClubOrder requests answered 4000 (confirm); the same request again goes through. */
    val awaitingConfirmation = HashSet<String>()
    var nextMemberId = 300001
    var nextOrderId = (seed.Members.flatMap { it.Orders }.maxOfOrNull { it.ID } ?: 5000) + 1
    var nextProductId = (seed.Members.flatMap { it.Products }.maxOfOrNull { it.RecordID } ?: 900) + 1

    fun memberByPhone(phone: String?): Member? =
        normalizePhone(phone).takeIf { it.isNotEmpty() }?.let { p -> seed.Members.find { it.Phone == p } }

    /** The member a request names: by its ID (and then its phone must match, when sent) or by phone alone. */
    fun member(b: JsonObject): Member? {
        val id = b.s(*ID_KEYS)
        val phone = b.s(*PHONE_KEYS)
        if (id == null) return memberByPhone(phone)
        val m = seed.Members.find { it.RecordID == id } ?: return null
        return if (phone == null || normalizePhone(phone) == m.Phone) m else null
    }

    fun club(id: String?): JsonObject? = seed.Clubs.find { it.str("RecordID") == id }
    fun clubOf(b: JsonObject) = club(b.s(*CLUB_KEYS))

    fun loginReply(m: Member, message: String = "") = Reply(0, message, listOf(loginData(m)))

    /** The member as the app's LoginData reads it. */
    fun loginData(m: Member): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val active = m.activeProducts()
        val subs = active.filter { it.IsSubscription }
        val vouchers = active.filter { it.IsVoucher }
        val last = m.Entries.maxByOrNull { it.Time }
        val unused = m.Orders.filter { !it.Cancelled && !it.Confirmed && it.Time < now - HOUR }.maxByOrNull { it.Time }
        val activeProduct = active.find { it.RecordID == m.ActiveProductID } ?: subs.firstOrNull() ?: vouchers.firstOrNull()
        return linkedMapOf(
            "RecordID" to m.RecordID, "FirstName" to m.FirstName, "LastName" to m.LastName, "Email" to m.Email,
            "GenderId" to m.GenderId, "Mobile" to m.Phone, "CityName" to m.CityName, "CompanyID" to m.CompanyID,
            "CompanyName" to seed.Companies[m.CompanyID].orEmpty(), "IsActive" to "1", "IsRetainer" to m.IsRetainer,
            "ActiveCardCount" to active.size.toString(), "CardNumber" to m.CardNumber, "PassID" to m.PassID,
            "PersonalNum" to m.PassID, "CardType" to m.CardType, "BinID" to m.BinID,
            "PrePaidAmount" to m.PrePaidAmount.toString(), "HasCreditCard" to m.HasCreditCard,
            "ChargeEndDate" to (active.maxOfOrNull { it.endMs() } ?: 0L) / 1000,
            "HasSubscriptions" to subs.isNotEmpty(), "HasVouchers" to vouchers.isNotEmpty(),
            "SubscriberEndDate" to (subs.maxOfOrNull { it.endMs() } ?: 0L) / 1000,
            "VouchererEndDate" to (vouchers.maxOfOrNull { it.endMs() } ?: 0L) / 1000,
            "IsHidePrice" to "0", "ShowCardChargeForm" to false,
            "ShowHealthConditionStatementForm" to m.HealthDue, "ShowTermOfUseConditionStatementForm" to m.TermsDue,
            "LastUserEntry" to last?.let {
                mapOf("ClubID" to it.ClubID, "ClubName" to club(it.ClubID)?.str("Name"), "TerminalID" to it.TerminalID,
                    "EntryDate" to fmt(it.Time, "dd/MM/yy HH:mm"), "BinType" to club(it.ClubID)?.str("BinType"))
            },
            "AndroidVer" to seed.AndroidVer, "IsDTSuser" to false, "ShowExpirationDate" to true, "ReqValidateTimer" to 60,
            "ClubOrderNum" to (m.Orders.maxOfOrNull { it.ID } ?: 0), "IgnoreDistanceToClub" to m.IgnoreDistanceToClub,
            "IsLastOrderNotUsed" to (unused != null),
            "LastOrderNotUsed" to unused?.let {
                mapOf("OrderID" to it.ID, "SupplyDate" to fmt(it.Time, "dd.MM.yyyy HH:mm"), "ClubID" to it.ClubID,
                    "ClubName" to club(it.ClubID)?.str("Name"))
            },
            "IsClientCanChoiceWay" to m.CanChoiceWay, "ClientWayChoiceTypeID" to m.WayChoiceTypeID,
            "IsIgnoreLongWayChoice" to m.IgnoreLongWayChoice, "IsSpecificSubscription" to m.IsSpecificSubscription,
            "IsPayByCCOverLimit" to m.IsPayByCCOverLimit, "IsGoodiClient" to false,
            "PrepaidCardList" to if (m.prepaid) listOf(mapOf(
                "RecordID" to m.RecordID, "CardNumber" to m.CardNumber, "CardActive" to "0", "CardInBlackList" to "0",
                "CardType" to "1", "PrePaidAmount" to m.PrePaidAmount.toString(), "PrepaidLeft" to m.PrePaidAmount.toString(),
                "ExpiredDate" to fmt(now + 365 * DAY, "dd/MM/yyyy"))) else emptyList<Any>(),
            "ProductType" to when {
                m.prepaid -> "PREPAID"
                activeProduct != null -> activeProduct.Type
                m.IsRetainer -> "RETAINER"
                else -> ""
            }
        )
    }
}

internal fun notFound() = Reply(1, "המשתמש לא נמצא")

/** The SMS gateway stand-in: a fresh 4-digit code for a known phone, written to the server's output. */
internal fun BackendState.sendSmsCode(b: JsonObject): Reply {
    val phone = normalizePhone(b.s(*PHONE_KEYS))
    if (!Regex("05\\d{8}").matches(phone)) return Reply(171, "מספר הטלפון אינו תקין")
    memberByPhone(phone) ?: return Reply(2, "המספר אינו רשום במערכת")
    val code = Random.nextInt(1000, 10000).toString()
    smsCodes[phone] = code
    println("SMS to $phone: $code")
    return Reply(0, "קוד אימות נשלח")
}

/**
 * The code sent by SMS; a member made by CreateCompanyClient and not yet verified is verified with the
 * seed's NewClientCode ("9999"), the fixed code NotRegisterNumberV2Fragment sends (no SMS goes out on that
 * path). Data is the member's RecordID, the id the app saves as its member id.
 */
internal fun BackendState.verifySmsCode(b: JsonObject): Reply {
    val m = memberByPhone(b.s(*PHONE_KEYS)) ?: member(b) ?: return Reply(2, "המספר אינו רשום במערכת")
    val code = b.s("Code", "SmsCode", "VerificationCode", "VerifyCode", "SMS")
    val ok = code != null && (code == smsCodes[m.Phone] || (m.Pending && code == seed.NewClientCode && b.flag("IsNewUser") != false))
    if (!ok) return Reply(4, "הקוד שהוזן שגוי")
    smsCodes.remove(m.Phone)
    m.Pending = false
    return Reply(0, "", m.RecordID)
}

/** Needs the member id the app saved after VerifySmsCode (with its phone): a phone alone does not sign in. */
internal fun BackendState.login(b: JsonObject): Reply =
    b.s(*ID_KEYS)?.let { member(b) }?.let { loginReply(it) } ?: notFound()

internal fun BackendState.confirmHealth(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    m.HealthAnswers = gson.toJson(b.entrySet().filter { (k, _) -> k !in ID_KEYS && k !in PHONE_KEYS && !k.equals("Token", true) }
        .associate { it.key to it.value })
    m.HealthDue = false
    return loginReply(m)
}

internal fun BackendState.confirmTerms(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    m.TermsDue = false
    return loginReply(m)
}

/** Checks a voucher without using it. Data (an object) always has companyId and isPaymentRequired. */
internal fun BackendState.checkVoucher(b: JsonObject): Reply {
    val code = b.s("listVoucherCode", "VoucherCodes", "VoucherCode", "voucherCodes", "Codes", "Code", "Voucher")
    val found = code?.let { c -> seed.Vouchers.find { it.Code.equals(c, true) } }
    val (error, message) = voucherError(found, null)
    val v = found.takeIf { error == 0 }
    return Reply(error, message, mapOf("companyId" to (v?.CompanyID ?: -1), "isPaymentRequired" to (v?.IsPaymentRequired ?: false)), raw = true)
}

/** 0 valid, 121 unknown code, 122 used (by someone other than [by]), 126 expired. */
private fun BackendState.voucherError(v: Voucher?, by: Member?): Pair<Int, String> = when {
    v == null -> 121 to "מספר שובר אינו תקין"
    !v.UsedBy.isNullOrEmpty() && v.UsedBy != by?.Phone -> 122 to "השובר כבר מומש"
    (parseTime(v.ValidUntil) ?: 0L) + DAY <= System.currentTimeMillis() -> 126 to "השובר לא בתוקף"
    else -> 0 to ""
}

/** A new member for an unregistered phone; Data is its RecordID as a number. */
internal fun BackendState.createCompanyClient(b: JsonObject): Reply {
    val phone = normalizePhone(b.s(*PHONE_KEYS))
    if (!Regex("05\\d{8}").matches(phone)) return Reply(171, "מספר הטלפון אינו תקין", -1, raw = true)
    memberByPhone(phone)?.let { old ->
        return if (old.Pending) Reply(0, "", old.RecordID.toInt(), raw = true) else Reply(3, "מספר הטלפון כבר רשום", -1, raw = true)
    }
    val id = nextMemberId++
    val company = b.s("companyId", "CompanyID") ?: "113209"
    seed.Members += Member(RecordID = id.toString(), Phone = phone, CompanyID = company.toDouble().toInt().toString(),
        CardNumber = "8000$id", HealthDue = true, TermsDue = true, CanChoiceWay = false, Pending = true)
    return Reply(0, "", id, raw = true)
}

/** Fills in a member's details and redeems the vouchers sent (listVoucherCode) into voucher products. */
internal fun BackendState.updateCompanyClient(b: JsonObject): Reply {
    val m = (b.s("clientId", "ClientID", "ID", "RecordID")?.let { id -> seed.Members.find { it.RecordID == id } }
        ?: memberByPhone(b.s(*PHONE_KEYS))) ?: return Reply(1, "המשתמש לא נמצא", "", raw = true)
    fun given(vararg k: String) = b.s(*k)?.takeIf { it != "NO DATA" }
    given("firstName", "FirstName")?.let { m.FirstName = it }
    given("lastName", "LastName")?.let { m.LastName = it }
    given("email", "Email")?.let { m.Email = it }
    b.int("genderId", "GenderId")?.let { m.GenderId = it }
    for (code in b.list("listVoucherCode", "VoucherCodes", "VoucherCode")) {
        val v = seed.Vouchers.find { it.Code.equals(code, true) }
        val (error, message) = voucherError(v, m)
        if (error != 0) return Reply(error, message, "", raw = true)
        if (v!!.UsedBy == m.Phone) continue
        v.UsedBy = m.Phone
        val end = minOf(System.currentTimeMillis() + v.Days * DAY, (parseTime(v.ValidUntil) ?: 0L) + DAY - 1000)
        val p = Product(nextProductId++, v.PlanName, fmt(end, "yyyy-MM-dd'T'HH:mm:ss"), 1, IsVoucher = true,
            VoucherCardNumber = v.Code, Type = "VOUCHER", ClubIDs = v.ClubIDs)
        m.Products += p
        if (m.activeProducts().none { it.RecordID == m.ActiveProductID }) m.ActiveProductID = p.RecordID
        if (m.CompanyID == "113209") m.CompanyID = v.CompanyID.toString()
    }
    return Reply(0, "הפרטים עודכנו", listOf(loginData(m)), raw = true)
}

/** The member's active (or expired) products, only those that cover the club when one is named. */
internal fun BackendState.products(b: JsonObject, active: Boolean): Reply {
    val m = member(b) ?: return notFound()
    val clubId = b.s(*CLUB_KEYS, "RecordID")?.takeIf { club(it) != null }
    return Reply(0, "", m.Products.filter { it.active() == active && (clubId == null || it.covers(clubId)) })
}

internal fun BackendState.changeClientProduct(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    val id = b.int("ProductID", "ProductNumber", "ClientProductID", "ProductRecordID", "CardNumber", "Product")
    val p = m.activeProducts().find { it.RecordID == id } ?: return Reply(150, "המוצר לא נמצא")
    m.ActiveProductID = p.RecordID
    return loginReply(m, "המוצר הוחלף")
}

/**
 * The payment gateway stand-in: declines (160) unless a test set paymentApproves; paid sums go to the balance.
 * On success Message is empty and Data is the text LoadCardFragment shows (it reads Error, Message, Data).
 */
internal fun BackendState.chargeClientCard(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    val amount = b.s("Amount", "Sum", "ChargeAmount", "Price")?.toDoubleOrNull()
    if (amount == null || amount <= 0) return Reply(162, "סכום הטעינה אינו תקין")
    if (!m.HasCreditCard) return Reply(161, "לא נמצא כרטיס אשראי")
    if (!paymentApproves) return Reply(160, "החיוב נדחה על ידי חברת האשראי")
    m.PrePaidAmount += amount
    return Reply(0, "", "הטעינה בוצעה בהצלחה. היתרה: ${m.PrePaidAmount} ₪")
}

/** Stores the way chosen and the signed agreement (a base64 PDF) it comes with. */
internal fun BackendState.putClientWayChoice(b: JsonObject): Reply {
    val m = member(b) ?: return notFound()
    val way = b.int("ClientWayChoiceTypeID", "WayChoiceTypeID", "WayID", "WayTypeID", "TypeID", "ClientAgreementTypeID")
    if (seed.WayChoiceTypes.none { it.num("RecordID") == way }) return Reply(170, "המסלול שנבחר אינו קיים")
    val pdf = b.s("PdfFile", "Pdf", "PdfBase64", "Agreement", "AgreementPdf", "File", "FileBase64", "Base64", "Document")
        ?: b.entrySet().mapNotNull { it.value.takeIf { v -> v.isJsonPrimitive }?.asString }.filter { it.length > 100 }.maxByOrNull { it.length }
    if (pdf == null || runCatching { Base64.getMimeDecoder().decode(pdf) }.getOrNull()?.isNotEmpty() != true) return Reply(172, "חסר הסכם חתום")
    m.WayChoiceTypeID = way!!
    m.Agreement = pdf
    return loginReply(m, "הבחירה נשמרה")
}
