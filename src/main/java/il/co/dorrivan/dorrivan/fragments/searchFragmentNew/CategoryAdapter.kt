/*
 * Shows a mixed list of categories and subcategories as text rows in a RecyclerView and forwards
 * taps to a CategoryClickListener. Each row is bound from a CombinedCategoryAndSub: a row whose
 * subCategoryId is an empty string shows the category name, and any other row shows the
 * subcategory name with a larger end padding. On a tap, the row's id is looked up in
 * MainActivity's allCategories or allSubCategories, and the matching object, or null when nothing
 * matches, is handed to the listener. A row whose category name equals the no_data_found string is
 * centred and ignores taps.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.models.Category
import il.co.dorrivan.dorrivan.models.CombinedCategoryAndSub

import unnamed.onSafeClickListener

class CategoryAdapter(
        var activity: Activity?,
        var categoryList: MutableList<CombinedCategoryAndSub>,
        val height: Int,
        var listener: CategoryClickListener
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {
    /**
     * Requires the passed activity to be a non-null MainActivity; any other value, null included,
     * makes construction throw.
     */
    private var mainActivity: MainActivity? = activity as MainActivity

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
                LayoutInflater
                        .from(parent.context)
                        .inflate(
                                R
                                        .layout
                                        .item_main_screen_dropdown,
                                parent,
                                false
                        )
        )
    }

    override fun getItemCount(): Int {
        return categoryList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With recycling off, each row gets a fresh view, so the centre gravity set on the
        // placeholder row never carries over to another row.
        holder.setIsRecyclable(false)
        clickListener(holder = holder, position = position)
        // A null subCategoryId goes to the else branch, because null == true is false; for
        // example, "" shows the category name with 32 px end padding, and any other value shows
        // the subcategory name with 64 px.
        if (categoryList[position].subCategoryId?.isEmpty() == true) {
            holder.container.text = categoryList[position].categoryName
            holder.container.setPadding(8, 8, 32, 8)
            if (categoryList[position].categoryName == activity?.getString(R.string.no_data_found)) {
                holder.container.gravity = Gravity.CENTER
            }
        } else {
            holder.container.text = categoryList[position].subCategoryName
            holder.container.setPadding(8, 8, 64, 8)
        }
    }

    private fun clickListener(holder: ViewHolder?, position: Int) {
        // The "no data found" placeholder row is not clickable
        if (categoryList[position].categoryName == activity?.getString(R.string.no_data_found)) {
            holder?.container?.setOnClickListener(null)
        } else {
            holder?.container?.onSafeClickListener {
                // This branch is chosen by subCategoryName being empty, not by the subCategoryId
                // test used when binding.
                if (categoryList[position].subCategoryName?.isEmpty() == true) {
                    var category: Category? = null
                    if (mainActivity != null) {
                        // Linear scan for the first category with the same id; category stays null
                        // when allCategories is null or holds no match, and the listener is still
                        // called.
                        for (cat in mainActivity!!.allCategories ?: listOf()) {
                            if (cat.categoryId == categoryList[position].categoryId) {
                                category = cat
                                break
                            }
                        }
                    }
                    listener.onCategoryClicked(category, position)
                } else {
                    var subCategoryList: Category.SubCategoryList? = null
                    if (mainActivity != null) {
                        // Same first-match scan over allSubCategories by subCategoryId, leaving
                        // null when nothing matches.
                        for (cat in mainActivity!!.allSubCategories ?: listOf()) {
                            if (cat.subCategoryId == categoryList[position].subCategoryId) {
                                subCategoryList = cat
                                break
                            }
                        }
                    }
                    listener.onSubCategoryClicked(subCategoryList)
                }
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: TextView = itemView.findViewById(R.id.item_main_screen)
    }

    /**
     * Both callbacks may receive null when no match was found; position is the row's index in
     * categoryList.
     */
    interface CategoryClickListener {
        fun onCategoryClicked(category: Category?, position: Int)
        fun onSubCategoryClicked(subCategory: Category.SubCategoryList?)
    }
}
