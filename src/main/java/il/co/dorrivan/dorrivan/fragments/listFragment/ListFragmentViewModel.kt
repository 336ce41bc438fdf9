package il.co.dorrivan.dorrivan.fragments.listFragment

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import il.co.dorrivan.dorrivan.utils.Repository
import kotlinx.coroutines.launch

class ListFragmentViewModel : ViewModel() {

    val datesData = MutableLiveData<String>()
    val errorMessage = MutableLiveData<String>()
    val fragmentType = MutableLiveData<String>()


    // Dates for studio classes
    fun getDates(clubId: String) {

        viewModelScope.launch {
            try {
                val response = Repository.getDatesForStudioClass(clubId)
                if (response.isSuccessful) {
                    // Dates or an error message are posted only when error and message are present,
                    // and the dates only with data; otherwise neither LiveData changes.
                    response.body()?.error?.let { error ->
                        response.body()?.message?.let { message ->
                            // An error code of 0 posts the data; any other code posts message
                            // instead.
                            when (error) {
                                0 -> {
                                    response.body()?.data?.let { datesData.value = it }
                                }
                                else -> {
                                    errorMessage.value = message
                                }
                            }
                        }
                    }
                } else {
                    // A non-success HTTP status is only logged, so observers receive nothing.
                    Log.e("getMyOrders", "error ${response.code()}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                errorMessage.value = e.message
            }
        }
    }
}
