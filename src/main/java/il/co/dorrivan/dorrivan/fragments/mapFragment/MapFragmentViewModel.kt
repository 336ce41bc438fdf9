package il.co.dorrivan.dorrivan.fragments.mapFragment

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import il.co.dorrivan.dorrivan.utils.Repository
import kotlinx.coroutines.launch

class MapFragmentViewModel : ViewModel() {

    val datesData = MutableLiveData<String>()
    val errorMessage = MutableLiveData<String>()

    fun getDates(clubId: String) {


        viewModelScope.launch {
            try {
                val response = Repository.getDatesForStudioClass(clubId)

                if (response.isSuccessful) {

                    // If error or message is null, or data is null on success, the coroutine ends
                    // silently and neither LiveData is updated. An error reply needs no data.
                    val error: Int = response.body()?.error ?: return@launch
                    val message = response.body()?.message ?: return@launch
                    val data = response.body()?.data

                    // Error 0 means success; any other value posts message instead.
                    if (error == 0) {
                        datesData.postValue(data ?: return@launch)

                    } else {
                        errorMessage.postValue(message)
                    }
                } else {
                    Log.e("getMyOrders", "error " + response.code())
                }
            } catch (e: Exception) {
                // Exceptions are printed and their message is shown as an error.
                e.printStackTrace()
                errorMessage.postValue(e.message)
            }
        }
    }
}
