package il.co.dorrivan.dorrivan.activities.main

import com.google.gson.reflect.TypeToken

import il.co.dorrivan.dorrivan.models.LoginData

/**
 * Type token for Gson deserialization of a list of LoginData objects
 */
class LoginDataListToken : TypeToken<ArrayList<LoginData>>()
