/*
 * Keeps state shared across screens in one `ViewModel`. Plain nullable fields hold the chosen club
 * and pricing details. `LiveData` carries location, favorites, messages, card loading state and
 * the enter club dialog flag, with setters for writers and read-only views for observers.
 */
package il.co.dorrivan.dorrivan

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.android.gms.maps.model.LatLng

import il.co.dorrivan.dorrivan.models.Message
import il.co.dorrivan.dorrivan.utils.UserSingleton

import java.util.concurrent.TimeUnit

class SharedViewModel : ViewModel() {

    var chosenClubEntry: String? = null
    var clubId: String? = null
    var clubName: String? = null
    var thePrice: String? = null
    var terminal: String? = null
    var areaId: String? = null
    var lessonPrice: Float? = null
    var binType: String? = null

    var isLastEntryClicked: Boolean? = false
    var lastKnownLocation: MutableLiveData<LatLng> = MutableLiveData()
        private set

    /**
     * Starts as false through `postValue`, which is delivered on the main thread later rather than
     * during construction.
     */
    var haveFavoriteClubs: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply { postValue(false) }

    var messagesList: MutableLiveData<List<Message>> = MutableLiveData()
        private set

    fun setMessagesList(messageList: List<Message>) {
        // Assigning `value` must happen on the main thread; observers get the list synchronously.
        messagesList.value = messageList
    }

    private val _loadCardState = MutableLiveData<LoadCardState>()
    val loadCardState: LiveData<LoadCardState> get() = _loadCardState
    fun setState(state: LoadCardState) {
        _loadCardState.value = state
    }

    /**
     * Gives `loadCardState` a DISABLED value from construction, so the first observer receives it
     * at once.
     */
    init {
        setState(LoadCardState.DISABLED)
    }

    enum class LoadCardState {
        ENABLED,
        DISABLED
    }


    /**
     * Check if enter club dialog is opened/closed
     */
    private val _isEnterClubDialogOpened = MutableLiveData<Boolean>()
    val isEnterClubDialogOpened: LiveData<Boolean> get() = _isEnterClubDialogOpened
    fun setIsEnterClubDialogOpened(isOpened: Boolean) {
        _isEnterClubDialogOpened.value = isOpened
    }


    fun checkFavorites() {
        // True if at least one club is flagged favorite; with no club data or list the safe calls
        // yield null, which is stored as is.
        haveFavoriteClubs.value = UserSingleton.clubsData?.clubList?.any {
            it.isFavorite == true
        }
    }

    /**
     * True when the full club data was never fetched (timestamp 0) or more than `reqValidateTimer`
     * minutes have passed. For example, a timer of 5 gives 300000 ms, and 301000 ms elapsed
     * returns true. A missing timer means zero wait, so any positive elapsed time returns true.
     */
    fun shouldCallGetFullData(): Boolean {
        val waitingTime =
            TimeUnit.MINUTES.toMillis(UserSingleton.userLoginData?.reqValidateTimer?.toLong() ?: 0)
        return if (UserSingleton.getFullClubsTimestamp == 0L || System.currentTimeMillis() - UserSingleton.getFullClubsTimestamp > waitingTime)
            true
        else false
    }
}
