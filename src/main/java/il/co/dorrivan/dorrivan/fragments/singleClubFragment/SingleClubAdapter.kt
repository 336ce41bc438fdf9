/*
 * Shows a club's main categories in a RecyclerView, inflating one item_category row per entry and
 * setting its text to the name and its image to the resource id. A null list gives zero rows.
 */
package il.co.dorrivan.dorrivan.fragments.singleClubFragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.DetailedClubInfo

class SingleClubAdapter(
    var context: Context?,
    private var mainCatList: List<DetailedClubInfo.MainCategoryList>?
) : RecyclerView.Adapter<SingleClubAdapter.ViewHolder>() {

    /**
     * Finds the text and image views once per inflated row, so each later bind reuses them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val containerText = itemView.findViewById<TextView>(R.id.club_category_text)
        val containerImage = itemView.findViewById<ImageView>(R.id.club_category_img)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return mainCatList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.containerText.text = mainCatList?.get(position)?.name
        val imageId: Int? = mainCatList?.get(position)?.image
        // With a null image id, the view keeps whatever image a recycled row last showed.
        if (imageId != null) {
            val notNullIdValue: Int = imageId
            holder.containerImage.setImageResource(notNullIdValue)
        }
    }
}
