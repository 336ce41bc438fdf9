/*
 * Loads a club's dates and the news list through Repository in viewModelScope coroutines and
 * publishes the results as LiveData for an observing screen. getDates checks the HTTP status, then
 * the body's error code, and sets either datesData or errorMessage. getNews parses a JSON string
 * into News objects. The two calls share no state.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import il.co.dorrivan.dorrivan.models.News
import il.co.dorrivan.dorrivan.utils.Repository
import kotlinx.coroutines.launch

class MainScreenViewModel : ViewModel() {

    /**
     * Holds the raw data string of the last reply whose error code was 0.
     */
    val datesData = MutableLiveData<String>()
    val newsData = MutableLiveData<List<News>>()
    /**
     * Gets the server's message for a nonzero error code, or an exception's message, which may be
     * null.
     */
    val errorMessage = MutableLiveData<String>()

    fun getDates(clubId: String) {
        viewModelScope.launch {
            try {
                val response = Repository.getDatesForStudioClass(clubId)
                if (response.isSuccessful) {
                    // If error or message is null, or data is null on success, the coroutine
                    // returns without touching datesData or errorMessage. An error reply needs no
                    // data.
                    val error = response.body()?.error ?: return@launch
                    val message = response.body()?.message ?: return@launch
                    val data = response.body()?.data
                    // Only error code 0 counts as success. For example, error 1 with message "x"
                    // posts "x" and leaves datesData unchanged.
                    if (error == 0) {
                        datesData.value = data ?: return@launch
                    } else {
                        errorMessage.value = message
                    }
                } else {
                    // A failed HTTP status is only logged, so observers of errorMessage get
                    // nothing.
                    Log.e("getMyOrders", "error ${response.code()}")
                }
            } catch (e: Exception) {
                // Failures are printed and their message is shown as an error.
                e.printStackTrace()
                errorMessage.value = e.message
            }
        }
    }

    fun getNews() {
        viewModelScope.launch {
            try {
                val response = Repository.getNews()
                val data = response.data
                if (data != null) {
                    val gson = Gson()
                    // The anonymous TypeToken subclass keeps the generic ArrayList<News> type at
                    // runtime, so Gson builds News objects rather than maps.
                    val news: ArrayList<News> = gson.fromJson(
                        data,
                        object : TypeToken<ArrayList<News>>() {

                        }.type
                    )
                    newsData.value = news
                }
            } catch (e: Exception) {
                // Unlike getDates, a failure here never sets errorMessage, and newsData keeps its
                // previous value.
                e.printStackTrace()
            }
        }
    }

}
