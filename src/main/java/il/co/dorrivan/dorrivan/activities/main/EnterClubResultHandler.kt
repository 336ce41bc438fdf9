/*
 * Handles the enter-club response map. When the map is non-null, the first LoginData decoded from
 * its "Data" JSON replaces UserSingleton.userLoginData, and onSuccess then gets clubName, Error
 * and Message. A null map is ignored.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.util.Log

import com.google.gson.Gson

import il.co.dorrivan.dorrivan.models.LoginData
import il.co.dorrivan.dorrivan.utils.UserSingleton

internal class EnterClubResultHandler(
  private val onSuccess: (String, String, String) -> Unit,
  private val clubName: String
) : (HashMap<String, String>?) -> Unit {
  override fun invoke(result: HashMap<String, String>?) {
    if (result != null) {
      Log.i("", "::: @openEnterClubDialog onSuccess result = $result")
      val listOfRsvData = result["Data"]?.let {
        Gson().fromJson<ArrayList<LoginData>>(it, LoginDataListToken().type)
      }
      if (listOfRsvData != null && listOfRsvData.isNotEmpty()) {
        UserSingleton.userLoginData = listOfRsvData[0]
      }
      // A missing Error or Message key reaches onSuccess as the string "null", because toString is
      // called on a null value.
      onSuccess(clubName, result["Error"].toString(), result["Message"].toString())
    }
  }
}
