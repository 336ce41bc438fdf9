/*
 * Holds the classes screen's state: six dated day labels from today on, the chosen club and day,
 * and the club's lesson list loaded from the repository. The init block builds the labels once and
 * posts them to dates. getClassesFromList runs in viewModelScope. On reply error 0 it parses the
 * data into lessons, stores them in classItemsList and classesList, and sets areClassesRetreived.
 * Other outcomes set errorMessage and sometimes isError147. The screen then changes the day and
 * shown list through selectDay and setClassesList.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileRBoxLessonData
import il.co.dorrivan.dorrivan.utils.Repository
import kotlinx.coroutines.launch
import unnamed.dayOfMonth
import unnamed.toHebrewDay
import java.util.Calendar

class ClassesViewModel : ViewModel() {
    var selectedDay = 0
    var bundleClub = MutableLiveData<Club>()
    private val datesList = MutableLiveData<List<String>>()
    val errorMessage = MutableLiveData<String>()
    /**
     * Starts false and is set true only after a successful parse; nothing here sets it back to
     * false.
     */
    val areClassesRetreived = MutableLiveData(false)
    /**
     * setClassesList changes only classesList, so this keeps the list from the last successful
     * load.
     */
    var classItemsList: List<MobileRBoxLessonData>? = listOf()
    val classesList = MutableLiveData<List<MobileRBoxLessonData>>()
    /**
     * Set true by reply error 147 or by a non-success HTTP response; nothing here resets it, so it
     * stays true for later loads.
     */
    var isError147 = false
        private set

    init {
        val datesList = mutableListOf<String>()
        val cal = Calendar.getInstance()
        // removePrefix drops one leading zero if present, so "05" becomes "5".
        val day = cal.time.dayOfMonth().removePrefix("0")
        // Labels read day.month_weekday, and Calendar.MONTH counts from 0, so +1 is needed; for
        // example, Tuesday 5 March gives "5.3_" plus toHebrewDay of 3.
        datesList.add("$day.${cal.get(Calendar.MONTH) + 1}_${cal.get(Calendar.DAY_OF_WEEK).toHebrewDay()}")
        // Five more days after today make six labels; cal.add rolls over month and year ends, so
        // 31.12 is followed by 1.1.
        for (i in 1..5) {
            cal.add(Calendar.DATE, 1)
            val currentDay = cal.time.dayOfMonth().removePrefix("0")
            val dayOfWeekInt = cal.get(Calendar.DAY_OF_WEEK)
            datesList.add("$currentDay.${cal.get(Calendar.MONTH) + 1}_${dayOfWeekInt.toHebrewDay()}")
        }
        // postValue delivers the list to observers later on the main thread rather than at once.
        setDatesList(datesList)
    }

    val dates: LiveData<List<String>>
        get() = datesList

    fun getClassesFromList(clubId: String) {
        viewModelScope.launch {
            try {
                // The request is tied to viewModelScope, so it is cancelled when the ViewModel is
                // cleared.
                val res = Repository.getClubLessonList(clubId)
                if (res.isSuccessful) {
                    res.body()?.let {
                        // A non-numeric error code throws in toInt and goes to the catch below. A
                        // null body, code, data or message leaves all state unchanged.
                        it.error?.let { error ->
                            when (error.toInt()) {
                                0 -> {
                                    res.body()?.let {
                                        it.data?.let {
                                            val typeToken =
                                                object : TypeToken<ArrayList<MobileRBoxLessonData>>() {}.type
                                            // Malformed or non-array data makes Gson throw, which
                                            // ends in the catch below with no list change.
                                            val list: ArrayList<MobileRBoxLessonData> = Gson().fromJson(it, typeToken)
                                            classItemsList = list
                                            // setValue is allowed here because viewModelScope runs
                                            // on the main dispatcher.
                                            classesList.value = list
                                            areClassesRetreived.value = true
                                        }
                                    }
                                }
                                else -> {
                                    res.body()?.let {
                                        it.message?.let { message ->
                                            if (error.toInt() == 147) isError147 = true
                                            errorMessage.value = message
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Any non-success HTTP status gets the same fixed error text, and only the
                    // status code is logged.
                    isError147 = true
                    errorMessage.value = "אירעה שגיאה"
                    Log.e("getMyOrders", "error ${res.code()}")
                }
            } catch (ex: Exception) {
                // Unlike the non-success branch, this path leaves isError147 unchanged.
                ex.printStackTrace()
                // A failed request (no connection) or an unreadable reply is told as a failed response is.
                errorMessage.value = "אירעה שגיאה"
            }
        }
    }

    /**
     * Only stores the day; unlike setClassesList it posts nothing to observers.
     */
    fun selectDay(day: Int) {
        selectedDay = day
    }

    fun setClassesList(classes: List<MobileRBoxLessonData>) {
        // postValue may be called from any thread; classItemsList is left as it was.
        classesList.postValue(classes)
    }

    private fun setDatesList(dates: List<String>) {
        datesList.postValue(dates)
    }
}
