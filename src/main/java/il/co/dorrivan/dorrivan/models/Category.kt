/*
 * Gson model of a category and its nested subcategories, read from the ID, Name and
 * SubCategoryList keys.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName

data class Category(

        @SerializedName(value = "ID")
        var categoryId: String? = "",

        @SerializedName(value = "Name")
        var categoryName: String? = "",

        @SerializedName(value = "SubCategoryList")
        var subCategoryList: List<SubCategoryList> = ArrayList()
)
{

    /**
     * Its JSON uses the same ID and Name keys as the outer category.
     */
    data class SubCategoryList(

            @SerializedName(value = "ID")
            var subCategoryId: String? = "",

            @SerializedName(value = "Name")
            var subCategoryName: String? = ""

    )
}
