/*
 * Feeds a ViewPager one page per club image. instantiateItem inflates a page, starts a Glide load
 * of the image URL with the imageLoaded callback, adds the page to the container and returns the
 * page view itself as its key. isViewFromObject matches pages by that key, and destroyItem removes
 * the page again.
 */
package il.co.dorrivan.dorrivan.fragments.singleClubFragment

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.DetailedClubInfo
import unnamed.loadFromUrlToGlide

class SlidingPagerAdapter(
    val activity: Activity,
    private val images: MutableList<DetailedClubInfo.DetailedImage>,
    private val imageLoaded: () -> Unit
) :
    PagerAdapter() {

    val app = App.instance

    /**
     * Holds only the most recently instantiated page, replaced on each instantiateItem call.
     */
    var rootView: ViewGroup? = null


    override fun isViewFromObject(view: View, any: Any): Boolean {
        return any == view
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        container.removeView(any as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        rootView = LayoutInflater.from(container.context).inflate(
            R.layout.sliding_tutorials_image_view,
            container,
            false
        ) as ViewGroup


        // An image with a null path still gets a page, just with nothing loaded into it.
        images[position].path?.let { path ->
            rootView?.findViewById<ImageView>(R.id.sliding_image)?.let { iv ->
                iv.loadFromUrlToGlide(path, imageLoaded)

            }
        }


        container.addView(rootView)


        return rootView!!

    }


}
