/*
 * Shows clubs as cards in a RecyclerView, each with name, address, a distance line when location
 * is available, a favorite star and a logo. Taps on the card, the enter button and the star each
 * pass a network check through App and are then handed to ClubClickListener, except for demo
 * accounts and prepaid users. setClubsList replaces the rows, merging voucher clubs from
 * UserSingleton, and rebinds all of them. mainActivity is only assigned when the first view holder
 * is created, so binding and click handling depend on that having happened.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.utils.UserSingleton

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_club_new.view.*

import unnamed.gone
import unnamed.hide
import unnamed.loadFromUrlToGlide
import unnamed.onSafeClickListener
import unnamed.show

/**
 * activity is nullable, but onCreateViewHolder casts it to MainActivity, so it must be a non-null
 * MainActivity before any row is created.
 */
class ListAdapter(
    var activity: Activity?,
    clubList: List<Club>,
    var listener: ClubClickListener
) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

    /**
     * Holds the current rows; getItemCount, binding and every click handler index into it by
     * adapter position.
     */
    private var clubList: List<Club> = clubList
    private var chosenClubEntry = "1"
    val app = App.instance
    /**
     * Accessing this before any view holder is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainActivity: MainActivity

    /**
     * The adapter only decides when each action fires; what the action does is up to the
     * implementer.
     */
    interface ClubClickListener {
        fun onFavoriteClicked(clubId: String, addOrRemove: String)
        fun onEnterClubClicked(club: Club)

        /**
         * Only called when all five values on the club are non-null.
         */
        fun onExtraInfoClicked(
            clubId: String,
            clubName: String,
            terminal: String,
            binType: String,
            areaId: String
        )

    }

    /**
     * The row is inflated against parent without attaching it, so RecyclerView does the attaching.
     * The cast throws if activity is null or not a MainActivity.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val listItemLayout =
            LayoutInflater.from(parent.context).inflate(R.layout.item_club_new, parent, false)
        this.mainActivity = activity as MainActivity
        return ViewHolder(listItemLayout)
    }

    /**
     * distinctBy keeps the first occurrence, so a club in both lists keeps its version from clubs.
     * For example, clubs with ids [1, 2] and voucher clubs [2, 3] give [1, 2, 3]. Clubs whose
     * recordId is null share one key, so only the first of them stays.
     */
    fun setClubsList(clubs: List<Club>) {
        var listToUpdate = clubs
        // Voucher clubs are merged in, keeping one entry per record id
        if (UserSingleton.clubsData?.voucherClubList?.isNotEmpty() == true) {
            val listAfterUnion = clubs + (UserSingleton.clubsData?.voucherClubList ?: emptyList())
            listToUpdate =
                listAfterUnion.toTypedArray().distinctBy { it.recordId }
        }
        clubList = listToUpdate
        // Rebinds every row, since no finer change is reported.
        notifyDataSetChanged()
    }

    /**
     * Each time a row attaches, it is reset to show the main container and drop the news container
     * from layout.
     */
    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.containerMain.show()
        holder.containerNews.gone()
    }

    override fun getItemCount() = clubList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Keeps this holder out of the recycle pool.
        holder.setIsRecyclable(false)
        // Click handlers are re-attached on every bind, replacing the ones from earlier binds.
        clickListener(holder, position)
        val club = clubList[position]

        // The distance is formatted to one decimal in the default locale, e.g. 3.456 becomes
        // "3.5".
        if (mainActivity.getIsLocationAvailable()) {
            holder.containerDistance.text =
                activity?.getString(R.string.num_of_km_from_your_location, "%.1f".format(club.distance))
        } else {
            holder.containerDistance.hide()
            holder.containerNavIcon.hide()
        }

        holder.containerTitle.text = club.name
        holder.containerAddress.text = club.address ?: ""

        // isFavorite is a nullable Boolean; null is drawn the same as false.
        when (club.isFavorite) {
            true -> holder.containerFavorite.setImageResource(R.drawable.star_activ)
            false -> holder.containerFavorite.setImageResource(R.drawable.star_not_activ)
            else -> holder.containerFavorite.setImageResource(R.drawable.star_not_activ)
        }

        // The progress bar is hidden from the callback given to loadFromUrlToGlide; rows without a
        // logo path leave it as it is.
        club.mobClubLogoPath?.let {
            holder.containerImage.loadFromUrlToGlide(it){
                holder.containerProgress.gone()
            }
        }
    }

    /**
     * Every handler first calls app.isNetworkAvailable with a lambda that dismisses the activity's
     * progress bar.
     */
    private fun clickListener(holder: ViewHolder?, position: Int) {
        // The enter button uses this club as read at bind time, while the other two handlers read
        // clubList[position] when clicked.
        val club = clubList[position]

        holder?.container?.onSafeClickListener {
            if (app.isNetworkAvailable(activity) { mainActivity.dismissProgressBar() }) {
                with(clubList[position]) {
                    val recordId = recordId
                    val name = name
                    val terminalId = terminalId
                    val binType = binType
                    val areaId = areaID

                    // Any missing field drops the click silently.
                    if (recordId == null || name == null || terminalId == null || binType == null || areaId == null)
                        return@onSafeClickListener
                    listener.onExtraInfoClicked(recordId, name, terminalId, binType, areaId)
                }
            }
        }
        // The demo check runs before the network check, so the hard-coded phone and member id
        // pairs see the demo dialog even when offline.
        holder?.containerEnterClubBtn?.onSafeClickListener {
            // Demo accounts only get the demo dialog
            if (UserSingleton.userPhone == "0512345678" && UserSingleton.userMemberId == "202429" ||
                UserSingleton.userPhone == "0500000000" && UserSingleton.userMemberId == "208383"
            ) {
                mainActivity.showDemoDialog()
                return@onSafeClickListener
            }

            if (app.isNetworkAvailable(activity) { mainActivity.dismissProgressBar() }) {
                // Prepaid users open MainScreenFragment directly with the club's recordId and
                // areaID, and the listener is not called.
                if (UserSingleton.userLoginData?.isPrepaid == true) {
                    MainScreenFragment.open(true, club.recordId, club.areaID)
                } else {
                    listener.onEnterClubClicked(club)

                }
            }
        }

        // The progress bar is shown before toggling. It is dismissed below only when recordId is
        // missing; otherwise dismissing it is left to whatever handles onFavoriteClicked.
        holder?.containerFavorite?.onSafeClickListener {
            if (app.isNetworkAvailable(activity) { mainActivity.dismissProgressBar() }) {
                mainActivity.showProgressBar()
                // "1" asks to add and "0" to remove; a club that was false or null becomes a
                // favorite and sends "1".
                var addOrRemove = "1"
                when (clubList[position].isFavorite) {
                    true -> {
                        clubList[position].isFavorite = false
                        holder.containerFavorite.setImageResource(R.drawable.star_not_activ)
                        addOrRemove = "0"
                    }
                    false -> {
                        clubList[position].isFavorite = true
                        holder.containerFavorite.setImageResource(R.drawable.star_activ)
                    }
                    else -> {
                        clubList[position].isFavorite = true
                        holder.containerFavorite.setImageResource(R.drawable.star_activ)
                    }
                }
                // Without a recordId the local flag still flips, but the listener is not called and
                // the progress bar is dismissed here.
                clubList[position].recordId?.let { it ->
                    listener.onFavoriteClicked(
                        it,
                        addOrRemove
                    )
                } ?: mainActivity.dismissProgressBar()
            }
        }
    }

    /**
     * Resolves each child view once through the synthetic accessors, so binding and click handling
     * reuse these references.
     */
    class ViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        val container: CardView = containerView.club_card_view
        val containerImage: ImageView = containerView.club_image
        val containerTitle: AppCompatTextView = containerView.club_title
        val containerAddress: AppCompatTextView = containerView.club_address
        val containerDistance: AppCompatTextView = containerView.club_distance
        val containerNavIcon: ImageView = containerView.nav_icon
        val containerEnterClubBtn: AppCompatTextView = containerView.enter_club_btn
        val containerFavorite: ImageView = containerView.club_star_iv
        val containerMain: ConstraintLayout = containerView.main_rel_lay
        val containerNews: RelativeLayout = containerView.news_rel_lay
        val containerProgress: ProgressBar = containerView.club_progress_bar
    }
}
