package il.co.dorrivan.dorrivan.activities.main

import com.google.gson.reflect.TypeToken

import il.co.dorrivan.dorrivan.models.MobileOrderData

/**
 * Type token for Gson deserialization of a list of mobile order data
 */
internal class MobileOrderDataListToken : TypeToken<List<MobileOrderData>>()
