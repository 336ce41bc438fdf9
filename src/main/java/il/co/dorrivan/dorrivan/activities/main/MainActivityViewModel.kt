/*
 * Backs the main screen: it holds club and city lists sorted by distance from the device, runs the
 * club-entry dialog flow, and loads messages and orders, publishing results through LiveData
 * fields that the screen observes. Club, city and user data are read from and written back to
 * UserSingleton, so distances computed here mutate the shared Club and City objects in place.
 * Location arrives asynchronously through obtainLocalization, which stores latLong and then
 * recomputes distances; until a fix is stored, every distance stays null. Club entry goes from
 * openEnterClubDialog to showCardsBottomSheetIfEligible, which sets
 * UserSingleton.isSubscriptionOrder, and then to enterClub, which sends that flag to the server.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.app.Activity
import android.content.Context
import android.location.Location
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.dialogs.TryEnterClubDialog
import il.co.dorrivan.dorrivan.models.City
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.Message
import il.co.dorrivan.dorrivan.models.MobileOrderData
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch

class MainActivityViewModel : ViewModel() {
    /**
     * Assigned only in obtainLocalization; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Filled by setOrdersList and getOrdersFromList; getOrdersFromList posts an empty list when
     * its request throws.
     */
    val orders = MutableLiveData<MutableList<MobileOrderData>>()
    val errorMessage = MutableLiveData<String>()
    /**
     * Carries [clubId, clubName, terminalId, binType] in that order, posted by every dialog's
     * extraInfoHandler.
     */
    var extraInfoClicked = MutableLiveData<Array<String>>()
    /**
     * Carries [error, message, name], a different order from the (name, error, message) parameters
     * of enterClub's onSuccess.
     */
    var clubEntrySuccessed = MutableLiveData<Array<String>>()
    var getMessagesesSuccesed = MutableLiveData<Int>()
    /**
     * Set true when the dialog is confirmed; set false on a failed entry or messages request, or
     * when the last-entry data is incomplete.
     */
    var openProgressBar = MutableLiveData<Boolean>()
    var dialogDismissed = MutableLiveData<Boolean>()
    val acceptOverPayment = MutableLiveData<Boolean>()
    var reinitMainFragmentView = MutableLiveData(false)
    var showEnterClubDialog = MutableLiveData("")
    /**
     * Distinct by recordId and sorted by distance; Kotlin's sortedBy puts null distances first, so
     * clubs without coordinates lead the list.
     */
    var allClubs: MutableLiveData<List<Club>>? = MutableLiveData<List<Club>>(mutableListOf())
    /**
     * Sorted snapshot taken in obtainLocalization; addDistanceToCityData changes distances on the
     * same objects but does not re-sort this list.
     */
    var allCities: List<City>? = mutableListOf()
    /**
     * Stays null until a location is stored; while it is null every computed distance is null.
     */
    var latLong = MutableLiveData<LatLng>()

    /**
     * Получить все клубы
     */
    fun refreshAllClubs() = viewModelScope.launch {
        try{
            // The success callback ignores both arguments and only recomputes club and city
            // distances; the failure callback does nothing.
            Repository.getFullClubData(true, { _, _ ->
                addDistanceToClubData()
                addDistanceToCityData()
            }, { })
        } catch (e: Exception){
            // Only exceptions thrown by the call inside the try reach this; they are reported as
            // text through errorMessage.
            errorMessage.postValue("Failed to call getFullClubData: ${e.message}")
        }
    }

    /**
     * Both the success and the failure listener recompute distances before calling back, so the
     * caller's callback runs after allClubs has been re-sorted.
     */
    fun obtainLocalization(activity: Activity, onLocationSuccess: () -> Unit, onLocationFail: () -> Unit) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location: Location? ->
                location?.apply {
                    Log.i(":::obtainLocalization -", " $location")
                    latLong.value = LatLng(location.latitude, location.longitude)
                }
                // Runs even when location was null, so distances reflect whatever latLong holds.
                addDistanceToClubData()
                addDistanceToCityData()
                onLocationSuccess()
            }
            .addOnFailureListener {
                addDistanceToClubData()
                addDistanceToCityData()
                onLocationFail()
            }
        // Runs synchronously, before either listener fires, so this first ordering uses distances
        // from any earlier computation.
        UserSingleton.clubsData?.apply {
            allClubs?.value = (this.clubList + voucherClubList).distinctBy { it.recordId }.sortedBy { it.distance }
            allCities = this.cityList.sortedBy { it.distance }
        }
    }

    fun addDistanceToClubData(){
        UserSingleton.clubsData?.apply {
            // Both lists are walked before de-duplication, so a club present in both lists gets
            // its distance set on each copy.
            val clubListWithPromo = (this.clubList + voucherClubList)
            clubListWithPromo.forEach {
                val latA = latLong.value?.latitude
                val longA = latLong.value?.longitude
                // A distance needs both device coordinates and both club coordinates; if any one
                // is missing, the distance is null.
                it.distance = if((latA != null && longA != null) && (it.latitude != null && it.longitude != null)) getDistance(latA, longA, it.latitude!!.toDouble(), it.longitude!!.toDouble()) else null
            }
            // distinctBy keeps the first occurrence, so a club present in both lists keeps its
            // clubList entry.
            allClubs?.value = clubListWithPromo.distinctBy { it.recordId }.sortedBy { it.distance }
        }
    }

    /**
     * Updates the cityList objects in place; it neither assigns nor re-sorts allCities.
     */
    fun addDistanceToCityData(){
        UserSingleton.clubsData?.cityList?.forEach {
            val latA = latLong.value?.latitude
            val longA = latLong.value?.longitude
            // Cities use the area coordinates; the same all-four-present rule as for clubs decides
            // between a distance and null.
            it.distance = if((latA != null && longA != null) && (it.areaLatitude != null && it.areaLongitude != null)) getDistance(latA, longA, it.areaLatitude!!.toDouble(), it.areaLongitude!!.toDouble()) else null
        }
    }

    /**
     * Location.distanceTo returns metres and the result is divided by 1000, so 1500 m becomes
     * 1.5f; the provider strings are only labels.
     */
    fun getDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val loc1 = Location("locationA")
        loc1.latitude = lat1
        loc1.longitude = lon1
        val loc2 = Location("locationB")
        loc2.latitude = lat2
        loc2.longitude = lon2
        // distance in kilometers
        return loc1.distanceTo(loc2) / 1000
    }

    /**
     * One cached dialog: while it is non-null, openEnterClubDialog re-shows it instead of building
     * a new one, and it is cleared only when dismissed with isPositiveClicked null.
     */
    var dialog: TryEnterClubDialog? = null

    /**
     * Does nothing when userLoginData or context is null. When the dialog is confirmed, the chosen
     * club values reach enterClub through showCardsBottomSheetIfEligible.
     */
    fun openEnterClubDialog(thePrice: String?,
        context: Context?,
        chosenClubName: String,
        chosenBinType: String,
        chosenTerminalId: String,
        chosenClubId: String,
        chosenClubEntry: String,
        isLastEntryClicked: Boolean,
        isSingleClubFragment: Boolean = false,
        fragmentManager: FragmentManager) {
        UserSingleton.userLoginData?.apply {
            if (context != null) {
                if (dialog == null){
                    // Example: a user who is not prepaid, in a subscription order, with
                    // subscriptions but no specific subscription, gets a server limit check;
                    // isOverLimitRetainer alone also leads to the check.
                    if ((!isPrepaid && UserSingleton.isSubscriptionOrder && hasSubscriptions == true && isSpecificSubscription == false) || isOverLimitRetainer) {
                        // проверить, доступно ли еще посещение любого клуба
                        Repository.checkClientEntryLimits(chosenClubId, checkEntryLimitSuccess = { isAllowEntry, messageText, isLimitReached ->
                            dialog = if (isLimitReached) TryEnterClubDialog(thePrice, context, chosenClubName, isSingleClubFragment = isSingleClubFragment, extraInfoHandler = { extraInfoClicked.postValue(arrayOf(chosenClubId, chosenClubName, chosenTerminalId, chosenBinType)) })
                            else TryEnterClubDialog(thePrice, context, chosenClubName, messageTitle = messageText, isAllowEntry = isAllowEntry, isSingleClubFragment = isSingleClubFragment, extraInfoHandler = { extraInfoClicked.postValue(arrayOf(chosenClubId, chosenClubName, chosenTerminalId, chosenBinType)) })

                            dialog?.show()
                            dialog?.setOnDismissListener { _ ->
                                when (dialog?.isPositiveClicked) {
                                    true -> {
                                        openProgressBar.value = true
                                        dialogDismissed.value = true

                                        // Non-prepaid users under the limit go through the card
                                        // check first; prepaid users and users at the limit enter
                                        // directly.
                                        if (!isPrepaid && !isLimitReached) {
                                            checkIfHaveCreditCard(isAllowEntry) { isOverPayment ->
                                                acceptOverPayment.value = isOverPayment
                                                showCardsBottomSheetIfEligible(chosenClubId, chosenTerminalId, chosenBinType, chosenClubEntry, chosenClubName, EnterClubFromDialogHandler(this@MainActivityViewModel))
                                            }
                                        }
                                        else {
                                            showCardsBottomSheetIfEligible(chosenClubId = chosenClubId, chosenTerminalId = chosenTerminalId, chosenBinType = chosenBinType, chosenClubEntry = chosenClubEntry, chosenClubName = chosenClubName, enterClubFunction = { terminalId, binType, clubId, clubEntry, clubName ->
                                                enterClub(terminalId, binType, clubId, clubEntry, clubName) { name, error, message ->
                                                    clubEntrySuccessed.value = arrayOf(error, message, name)
                                                }
                                            })
                                        }
                                    }
                                    false -> {
                                        dialogDismissed.value = true
                                        dialog?.dismiss()
                                    }
                                    else -> {
                                        dialog?.dismiss()
                                        dialog = null
                                    }
                                }
                            }
                        }, onError = { errorMessage.postValue(it) })
                    } else {
                        // сообщение о попытке запись на любую тренировку в клубе

                        dialog = TryEnterClubDialog(thePrice, context, chosenClubName, isSingleClubFragment = isSingleClubFragment, extraInfoHandler = { extraInfoClicked.postValue(arrayOf(chosenClubId, chosenClubName, chosenTerminalId, chosenBinType)) })

                        dialog?.show()
                        dialog?.setOnDismissListener {
                            when (dialog?.isPositiveClicked){
                                true -> {
                                    openProgressBar.value = true
                                    dialogDismissed.value = true

                                    // isPrepaid is tested first, so prepaid users always enter
                                    // with the chosen club; the last two cases cover every
                                    // remaining user.
                                    when {
                                        this.isPrepaid -> showCardsBottomSheetIfEligible(chosenClubId = chosenClubId, chosenTerminalId = chosenTerminalId, chosenBinType = chosenBinType, chosenClubEntry = chosenClubEntry, chosenClubName = chosenClubName, enterClubFunction = { terminalId, binType, clubId, clubEntry, clubName ->
                                            enterClub(terminalId, binType, clubId, clubEntry, clubName) { name, error, message ->
                                                clubEntrySuccessed.value = arrayOf(error, message, name)
                                            }
                                        })
                                        !isLastEntryClicked -> showCardsBottomSheetIfEligible(chosenClubId = chosenClubId, chosenTerminalId = chosenTerminalId, chosenBinType = chosenBinType, chosenClubEntry = chosenClubEntry, chosenClubName = chosenClubName, enterClubFunction = { terminalId, binType, clubId, clubEntry, clubName ->
                                            enterClub(terminalId, binType, clubId, clubEntry, clubName) { name, error, message ->
                                                clubEntrySuccessed.value = arrayOf(error, message, name)
                                            }
                                        })
                                        // This path enters with the terminal id and club id of
                                        // lastUserEntry and the binType of that club in clubList
                                        // or voucherClubList. The lambda ignores the chosen
                                        // terminal, bin type and club. If any of these values is
                                        // null, or the club is in neither list, the progress bar
                                        // is closed and no entry is made.
                                        isLastEntryClicked -> {
                                            // Looks in clubList before voucherClubList, so a club
                                            // in both lists yields its clubList entry and that
                                            // entry's binType.
                                            val clubData = UserSingleton.clubsData?.let { it.clubList + it.voucherClubList }?.find { c -> c.recordId == this.lastUserEntry?.clubId }
                                            this.lastUserEntry?.terminalId?.let { lastTerminalId ->
                                                if (clubData != null) {
                                                    clubData.binType?.let { lastBinType ->
                                                        this.lastUserEntry?.clubId?.let { lastClubId ->
                                                            showCardsBottomSheetIfEligible(chosenClubId = chosenClubId, chosenTerminalId = chosenTerminalId, chosenBinType = chosenBinType, chosenClubEntry = chosenClubEntry, chosenClubName = chosenClubName, enterClubFunction = { _, _, _, clubEntry, clubName ->
                                                                enterClub(lastTerminalId, lastBinType, lastClubId, clubEntry, clubName) { name, error, message ->
                                                                    clubEntrySuccessed.value = arrayOf(error, message, name)
                                                                }
                                                            })
                                                        }
                                                    }
                                                }
                                            }
                                            if (this.lastUserEntry?.terminalId == null || clubData?.binType == null || this.lastUserEntry?.clubId == null) openProgressBar.value = false
                                        }
                                    }
                                }
                                false -> {
                                    dialogDismissed.value = true
                                    dialog?.dismiss()
                                }
                                else -> {
                                    dialog?.dismiss()
                                    dialog = null
                                }
                            }
                        }
                    }
                }
                else {
                    Log.i("::: enterCLub dialog", "show - $dialog")
                    dialog?.show()
                }
            }
        }
    }

    /**
     * Chooses the order type and forwards the arguments unchanged: clubs in the voucher list set
     * isSubscriptionOrder to false, all others to true. This flag must be set before enterClub
     * reads it.
     */
    internal fun showCardsBottomSheetIfEligible(
        chosenClubId: String,
        chosenTerminalId: String,
        chosenBinType: String,
        chosenClubEntry: String,
        chosenClubName: String,
        enterClubFunction: (chosenTerminalId: String, chosenBinType: String, chosenClubId: String, clubEntry: String, clubName: String) -> Unit) {
        val isAvtToken = UserSingleton.clubsData?.isClubInVoucherClubList(chosenClubId) == true
        UserSingleton.isSubscriptionOrder = !isAvtToken
        enterClubFunction(chosenTerminalId, chosenBinType, chosenClubId, chosenClubEntry, chosenClubName)

    }

    /**
     * With entry allowed it continues with false; when denied, a card continues with true; with no
     * card, only an error is posted and the continuation is never called.
     */
    private fun checkIfHaveCreditCard(isAllowEntry: Boolean, continuation: (Boolean) -> Unit){
        if (isAllowEntry) continuation(false) // able to enter if no card
        else if (UserSingleton.userLoginData?.hasCreditCard == true) continuation(true) // let's enter if cc
        else errorMessage.postValue(Repository.app.getString(R.string.limit_is_over_no_cc)) // limit is over and no card
    }

    /**
     * Sends the entry request with user identity, token and chosen club;
     * isOnlyCheckWithoutTransaction is sent as its string form, so a null argument becomes "null".
     */
    fun enterClub(terminalId: String,
                  binType: String,
                  chosenClubId: String,
                  chosenClubEntry: String,
                  chosenClubName: String,
                  isOnlyCheckWithoutTransaction: Boolean? = false,
                  onSuccess: (clubName: String, error: String, message: String) -> Unit) {
        // Values read from UserSingleton may be null; the later cast to HashMap<String, String>
        // does not check the entries.
        val hashMap = hashMapOf(
            "ID" to UserSingleton.userLoginData?.recordId,
            "Phone" to UserSingleton.userPhone,
            "Token" to Repository.app.token,
            "CardNumber" to UserSingleton.userLoginData?.cardNumber,
            "TerminalID" to terminalId,
            "BinType" to binType,
            "ClubID" to chosenClubId,
            "EntryCount" to chosenClubEntry,
            "IsOnlyCheckWithoutTransaction" to isOnlyCheckWithoutTransaction.toString(),
            "IsSubscriptionOrder" to UserSingleton.isSubscriptionOrder.toString()
        )
        // The token and card number are filtered out of the logged map.
        Log.i(":::@onEnterClubDialog", " ${hashMap.filterKeys { it != "Token" && it != "CardNumber" }}")

        // The request runs on the io scheduler and results arrive on the main thread, where the
        // handlers can set LiveData values directly.
        App.instance.apiService.clubEntryFromMain(hashMap as HashMap<String, String>)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                EnterClubResultHandler(onSuccess, chosenClubName)(response)
            }, {
                Log.i("", "::: @openEnterClubDialog onError result = ${it.localizedMessage}")
                // On failure only the progress bar is closed; onSuccess is not called.
                openProgressBar.value = false
            })
    }

    /**
     * Reads the Data, Error and Message entries of the response map and passes the parsed list
     * together with those two strings to onResult.
     */
    fun getMessages(onResult: (ArrayList<Message>, String, String) -> Unit){
        val hashMap = hashMapOf(
            "ID" to UserSingleton.recordId,
            "Phone" to UserSingleton.userPhone,
            "Token" to Repository.app.token
        )

        App.instance.apiService.getMessages(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val messagesType = object : TypeToken<ArrayList<Message>>() { }.type
                // When Gson returns null, an empty list is passed instead.
                val messages: ArrayList<Message> = Gson().fromJson<ArrayList<Message>>(response["Data"], messagesType) ?: arrayListOf()
                // A missing Error entry is passed as the string "null"; a missing Message entry
                // becomes an empty string.
                onResult(messages, response["Error"].toString(), response["Message"].orEmpty())
            }, {
                Log.i("", "::: @onGetMessagesFail onError result = ${it.localizedMessage}")
                openProgressBar.value = false
            })
    }

    /**
     * A null list is ignored; otherwise a mutable copy is posted.
     */
    fun setOrdersList(list: List<MobileOrderData>?){
        list?.apply {
            orders.postValue(list.toMutableList())
        }
    }
    
    fun getOrdersFromList() {
        viewModelScope.launch {
            try {
                val ordersResponse = Repository.getMyOrders()
                if (ordersResponse.isSuccessful) {
                    // error, message and data must all be present; if any one is null, nothing is
                    // posted and no error is shown. An error of 0 means success.
                    ordersResponse.body()?.error?.let { error ->
                        ordersResponse.body()?.message?.let { message ->
                            ordersResponse.body()?.data?.let { data ->
                                if (error == 0) {
                                    val listType = object : TypeToken<List<MobileOrderData>>() { }.type
                                    orders.postValue(Gson().fromJson<ArrayList<MobileOrderData>>(data, listType))
                                }
                                else {
                                    // Assigned directly because viewModelScope runs on the main
                                    // dispatcher.
                                    errorMessage.value = message
                                }
                            }
                        }
                    }
                } else {
                    // An unsuccessful HTTP status is only logged; orders keeps its previous value.
                    Log.e("getMyOrders", "error ${ordersResponse.code()}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception, including a parse failure, leaves observers with an empty order
                // list.
                orders.postValue(arrayListOf())
            }
        }
    }
}
