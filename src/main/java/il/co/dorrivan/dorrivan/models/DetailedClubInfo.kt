/*
 * Holds one club's detailed record as read from JSON by Gson, with each SerializedName annotation
 * tying a JSON key to a property. Since every constructor parameter has a default, Kotlin
 * generates a no-argument constructor, so keys missing from the JSON keep their defaults: empty
 * strings, empty lists, false, -1 or 0F. The nested types carry the club's image paths and main
 * categories, and each category turns its id into a drawable resource.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName
import il.co.dorrivan.dorrivan.R

/**
 * Latitude and longitude are stored as strings, so callers must parse them before use. The
 * distance property has no SerializedName, so Gson matches it only by its own name, "distance".
 */
@Suppress("unused")
data class DetailedClubInfo(

    @SerializedName("RecordID")
    var recordID: String? = "",

    @SerializedName("Name")
    var name: String? = "",

    @SerializedName("AreaName")
    var areaName: String? = "",

    @SerializedName("Address")
    var address: String? = "",

    @SerializedName("Parking")
    var parking: String? = "",

    @SerializedName("InvalidParking")
    var invalidParking: String? = "",

    @SerializedName("Phone")
    var phone: String? = "",

    @SerializedName("Email")
    var email: String? = "",

    @SerializedName("TextAbout")
    var textAbout: String? = "",

    @SerializedName("Images")
    var images: MutableList<DetailedImage> = mutableListOf(),

    @SerializedName("OpeningHoursSundayToThursday")
    var openingHoursSundayToThursday: String? = "",

    @SerializedName("OpeningHoursFriday")
    var openingHoursFriday: String? = "",

    @SerializedName("OpeningHoursSaturday")
    var openingHoursSaturday: String? = "",

    @SerializedName("latitude")
    var latitude: String? = "",

    @SerializedName("longitude")
    var longitude: String? = "",

    @SerializedName("IsImportantToNoteList")
    var isImportantToNoteList: MutableList<String> = mutableListOf(),

    @SerializedName("MainCatList")
    var mainCatList: MutableList<MainCategoryList>? = mutableListOf(),

    @SerializedName("IsFavorite")
    var isFavorite: Boolean? = false,

    @SerializedName("ClubTypeID")
    var clubTypeID: Int? = -1,

    @SerializedName("ClubTypeName")
    var clubTypeName: String? = "",

    @SerializedName("SiteUrl")
    var siteUrl: String? = "",

    var distance: Float? = 0F

) {
    // Wraps one image path; the images list keeps the order the JSON gives.
    data class DetailedImage(
        @SerializedName("Path")
        var path: String? = ""
    )

    // The id is compared as a string against fixed literals, so "1031" gives a1031, while "27", an
    // unlisted id or null falls through to ageneric.
    data class MainCategoryList(

        @SerializedName("ID")
        var id: String? = "",

        @SerializedName("Name")
        var name: String? = ""


    ) {
        // Drawable for the category id; the stored value is ignored by the getter
        var image: Int = 0
            get() = when (id) {
                "22" -> R.drawable.a22
                "23" -> R.drawable.a23
                "24" -> R.drawable.a24
                "25" -> R.drawable.a25
                "26" -> R.drawable.a26
                "28" -> R.drawable.a28
                "29" -> R.drawable.a29
                "30" -> R.drawable.a30
                "31" -> R.drawable.a31
                "1031" -> R.drawable.a1031
                "1032" -> R.drawable.a1032
                "1033" -> R.drawable.a1033
                "1034" -> R.drawable.a1034
                "1035" -> R.drawable.a1035
                "1036" -> R.drawable.a1036
                "1037" -> R.drawable.a1037
                "1038" -> R.drawable.a1038
                "1039" -> R.drawable.a1039
                "1040" -> R.drawable.a1040
                "1041" -> R.drawable.a1041
                "1042" -> R.drawable.a1042
                "1043" -> R.drawable.a1043
                else -> R.drawable.ageneric
            }
    }
}
