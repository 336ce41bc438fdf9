/*
 * Pairs a category id and name with a subcategory's, defaulting to empty strings.
 */
package il.co.dorrivan.dorrivan.models

data class CombinedCategoryAndSub(
    var categoryId: String? = "",
    var categoryName: String? = "",
    var subCategoryId: String? = "",
    var subCategoryName: String? = ""
)
