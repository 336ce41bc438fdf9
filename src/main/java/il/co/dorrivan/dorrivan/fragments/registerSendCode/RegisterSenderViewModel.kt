/*
 * Sends the phone number held in UserSingleton to the API's sendPhoneNumber call and reports the
 * outcome through smsSentData. Observers read either a two-item list (the response's Error value,
 * then its Message as text) or false when the request or result handling fails.
 */
package il.co.dorrivan.dorrivan.fragments.registerSendCode

import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.utils.UserSingleton

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RegisterSenderViewModel: ViewModel() {
    /**
     * Typed Any? because it carries two shapes: an ArrayList on a response and Boolean false on an
     * error.
     */
    val smsSentData: MutableLiveData<Any?> = MutableLiveData()

    fun sendSms() {
        val params = hashMapOf("Phone" to UserSingleton.userPhone)
        var smsStringObserve: Observable<HashMap<String, String>> =
                App.instance.apiService.sendPhoneNumber(params)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        // observeOn puts both callbacks on the main thread, which is what lets the failure paths
        // call setValue, since LiveData only allows setValue on the main thread.
        smsStringObserve.subscribe(
                { result ->
                    try {
                        // A missing Message key becomes the text "null" through toString(), while
                        // a missing Error key stays null in the list.
                        smsSentData.postValue(
                                arrayListOf(
                                        result["Error"],
                                        result["Message"].toString()
                                )
                        )

                    } catch (e: Exception) {
                        e.printStackTrace()
                        smsSentData.setValue(false)
                    }
                }, { error ->
            Log.i("", "::: @onGetMessagesFail onError result = " + error.localizedMessage)
            smsSentData.setValue(false);
        }
        )
    }
}
