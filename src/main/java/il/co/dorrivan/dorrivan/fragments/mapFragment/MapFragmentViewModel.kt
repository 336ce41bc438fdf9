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

                    // If error, message or data is null, the coroutine ends silently and neither
                    // LiveData is updated, even when error is non-zero.
                    val error: Int = response.body()?.error ?: return@launch
                    val message = response.body()?.message ?: return@launch
                    val data = response.body()?.data ?: return@launch

                    // Error 0 means success; any other value posts message instead.
                    if (error == 0) {
                        datesData.postValue(data)

                    } else {
                        errorMessage.postValue(message)
                    }
                } else {
                    Log.e("getMyOrders", "error " + response.code())
                }
            } catch (e: Exception) {
                // Exceptions are only printed; observers receive no value.
                e.printStackTrace()
            }
        }
    }
}
