/*
 * Decodes the "Data" JSON of a messages response into a Message list through MessageListToken. It
 * then hands that list to onResult together with the Error and Message strings.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.util.Log

import com.google.gson.Gson

import il.co.dorrivan.dorrivan.models.Message

/**
 * MessagesResultHandler - Handles the API result for retrieving messages
 */
internal class MessagesResultHandler(
  private val onResult: (ArrayList<Message>?, String, String) -> Unit
) : (HashMap<String, String>) -> Unit {
  override fun invoke(result: HashMap<String, String>) {
    Log.i("", "::: @onGetMessagesSuccess onSuccess result = $result")
    val gson = Gson()
    val listOfMessages = result["Data"]?.let {
      gson.fromJson<ArrayList<Message>>(it, MessageListToken().type)
    }
    Log.i("", ":::listOfMessages = $listOfMessages")
    // A missing "Data" key yields a null list, and a missing Error or Message becomes the string
    // "null".
    onResult(listOfMessages, result["Error"].toString(), result["Message"].toString())
  }
}
