package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys are ClubsList and AreasList, named by the annotations.
 */
data class ClubByCategory(
    @SerializedName("ClubsList") var clubsList: ArrayList<String>,
    @SerializedName("AreasList") var areasList: ArrayList<String>
)
