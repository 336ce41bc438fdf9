// Stand-in for the view accessors the Kotlin Android Extensions plugin generated for layout item_club_new on a View
// (the plugin cannot run with Kotlin 2.x here): only the views the app reads, typed as it uses them, found by id.

package kotlinx.android.synthetic.main.item_club_new.view

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import il.co.dorrivan.dorrivan.R

/**
 * A missing id fails at the read, since these getters are non-null, where the plugin's platform
 * types passed null on to the caller.
 */
val View.club_card_view: CardView get() = findViewById(R.id.club_card_view)
val View.club_image: ImageView get() = findViewById(R.id.club_image)
val View.club_title: AppCompatTextView get() = findViewById(R.id.club_title)
val View.club_address: AppCompatTextView get() = findViewById(R.id.club_address)
val View.club_distance: AppCompatTextView get() = findViewById(R.id.club_distance)
val View.nav_icon: ImageView get() = findViewById(R.id.nav_icon)
val View.enter_club_btn: AppCompatTextView get() = findViewById(R.id.enter_club_btn)
val View.club_star_iv: ImageView get() = findViewById(R.id.club_star_iv)
val View.main_rel_lay: ConstraintLayout get() = findViewById(R.id.main_rel_lay)
val View.news_rel_lay: RelativeLayout get() = findViewById(R.id.news_rel_lay)
val View.club_progress_bar: ProgressBar get() = findViewById(R.id.club_progress_bar)
