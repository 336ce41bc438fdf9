/*
 * Glide.with(view) binds each load to the lifecycle of the fragment or activity holding the view,
 * so loads pause and clear with it.
 */
package il.co.dorrivan.dorrivan.utils

import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The entry images are loaded through. Glide's annotation processor would generate it from an
 * AppGlideModule; the build runs no annotation processing, so it hands over to Glide itself.
 */
object GlideApp {
    fun with(view: View): RequestManager = Glide.with(view)
}
