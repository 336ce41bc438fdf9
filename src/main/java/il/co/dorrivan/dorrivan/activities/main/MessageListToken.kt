package il.co.dorrivan.dorrivan.activities.main

import com.google.gson.reflect.TypeToken

import il.co.dorrivan.dorrivan.models.Message

/**
 * Type token for Gson deserialization of a list of Message objects
 */
class MessageListToken : TypeToken<ArrayList<Message>>()
