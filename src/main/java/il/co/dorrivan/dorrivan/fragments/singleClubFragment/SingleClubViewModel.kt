/*
 * Fetches a club's details and its class dates through Repository inside viewModelScope and
 * publishes the results as LiveData for a screen to observe. The two loaders run independently. An
 * error code of 0 publishes the payload, another code sends the server message to errorMessage,
 * and a thrown exception is only printed.
 */
package il.co.dorrivan.dorrivan.fragments.singleClubFragment

import android.annotation.SuppressLint
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import il.co.dorrivan.dorrivan.models.DetailedClubInfo
import il.co.dorrivan.dorrivan.utils.Repository
import kotlinx.coroutines.launch

class SingleClubViewModel : ViewModel() {

    val clubData = MutableLiveData<DetailedClubInfo>()
    val bundleClubId = MutableLiveData<String>()
    val datesData = MutableLiveData<String>()
    val errorMessage = MutableLiveData<String>()

    @SuppressLint("LogNotTimber")
    fun getSingleClubData(clubId: String) {
        viewModelScope.launch {
            try {
                val response = Repository.getSingleClubData(clubId)

                // Only an error code of exactly 0 counts as success. A null or any other code
                // sends the response message to errorMessage instead.
                if (response.error != null && response.error == 0) {
                    // If Gson fails to parse the payload, it throws here and falls into the catch,
                    // leaving clubData unchanged.
                    clubData.value = Gson().fromJson(response.data, DetailedClubInfo::class.java)
                } else errorMessage.postValue(response.message)
            } catch (e: Exception) {
                // A failure here reaches no LiveData, so observers see neither data nor an error.
                e.printStackTrace()

            }
        }
    }

    @SuppressLint("LogNotTimber")
    fun getDates(clubId: String) {
        viewModelScope.launch {
            try {
                val response = Repository.getDatesForStudioClass(clubId)
                if (response.isSuccessful) {
                    val error = response.body()?.error
                    val errormessage = response.body()?.message
                    val data = response.body()?.data
                    // If error or message is missing, or data on success, nothing is published.
                    if (error != null && errormessage != null)
                        if (error == 0)
                            data?.let { datesData.value = it }
                        else
                            errorMessage.value = errormessage

                } else {
                    // A non-2xx HTTP status only logs the code, and no LiveData is updated.
                    Log.e("getMyOrders", "error " + response.code())
                }
            } catch (e: Exception) {
                e.printStackTrace()

            }
        }
    }

}
