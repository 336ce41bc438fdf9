/*
 * Holds one news item read from JSON, plus a read flag.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument constructor exists and absent keys keep these
 * defaults; unannotated read matches a key named read.
 */
data class News(
        @SerializedName("ID")
        var id: String? = "",
        @SerializedName("title")
        var title: String? = "",
        @SerializedName("news_content")
        var newsContent: String? = "",
        @SerializedName("image_name")
        var imageName: String? = "",
        @SerializedName("show")
        var show: Boolean? = false,
        @SerializedName("image_path")
        var imagePath: String? = "",
        @SerializedName("date_added")
        var dateAdded: String? = "",
        @SerializedName("url")
        var url: String? = "",
        var read: Boolean = false
)
