/*
 * Displays a list of clubs as square cards in a RecyclerView and fills each card's name, address,
 * distance and favorite star from a Club. Card sizes and margins are taken from the device screen
 * width. onCreateViewHolder stores the host MainActivity, and the bind code and click handlers
 * then use it for location state, strings and the progress bar. Most clicks go to a
 * MapClubClickListener, but navigation opens a chooser for a geo intent directly. In read-only
 * mode the star and the enter-club button are hidden.
 */
package il.co.dorrivan.dorrivan.fragments.mapFragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.models.Club

import unnamed.gone
import unnamed.onSafeClickListener

/**
 * activity must be a MainActivity by the time views are created, because onCreateViewHolder casts
 * it. isReadWriteMode defaults to true.
 */
class MapAdapter(var activity: Activity?, var clubList: List<Club>, var listener: MapClubClickListener,var isReadWriteMode:Boolean = true) :
    RecyclerView.Adapter<MapAdapter.ViewHolder>() {

    /**
     * Assigned on every onCreateViewHolder call, which RecyclerView makes before binding that
     * holder, so the bind code and the click lambdas can rely on it.
     */
    lateinit var mainActivity: MainActivity
    val app = App.instance

    /**
     * Full screen width in pixels, read from system resources. Every card size and margin is a
     * fraction of it, e.g. 1080 px gives a 518 px square card.
     */
    val width : Int = Resources.getSystem().displayMetrics.widthPixels


    /**
     * Replaces the list reference and redraws every row, with no per-item diff.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setClubsList(clubs: List<Club>){
        clubList = clubs
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mainActivity = (activity as MainActivity)
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_club_square, parent, false))
    }

   override fun getItemCount(): Int {
        return clubList.size
    }


    /**
     * Margins change only when left, right and bottom are all non-null; top is always non-null.
     * requestLayout runs either way.
     */
    private fun setMargins(view: View, left: Int?,top : Int, right: Int?,bottom : Int?) {
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            if (right != null && bottom != null && left != null) {
                params.setMargins(left, top, right, bottom)
            }
            view.requestLayout()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val club = clubList[position]


            (holder.container.layoutParams)?.width = (width * 0.48).toInt()
        (holder.container.layoutParams)?.height = (width * 0.48).toInt()

        // The first card gets a small left and a wider right margin, the last card the reverse,
        // and middle cards small margins on both sides. At 1080 px these are 8, 16 and 8 px, with
        // a 21 px bottom margin.
        if (position == 0) {
            setMargins(holder.container,(width*0.0075).toInt(),0,(width*0.015).toInt(),(width*0.02).toInt())
        } else if(position == clubList.size - 1){
            setMargins(holder.container,(width*0.015).toInt(),0,(width*0.0075).toInt(),(width*0.02).toInt())
        } else {
            setMargins(holder.container,(width*0.0075).toInt(),0,(width*0.0075).toInt(),(width*0.02).toInt())
        }

        // Holders are not recycled, so views hidden with gone(), or given zero height, never carry
        // over to another club's card.
        holder.setIsRecyclable(false)
        holder.containerTitle.text = club.name
        holder.containerAddress.text = club.address
        // club.distance is shown to one decimal, e.g. 3.46 becomes "3.5", inside the km string
        // resource.
        if(mainActivity.getIsLocationAvailable() && club.distance != null){
            // show the distance from the user's location
            holder.containerDistance.text = mainActivity.getString(R.string.num_of_km_from_your_location,
                java.lang.String.format("%.1f",club.distance))

        } else { // location or distance is unavailable
            holder.containerDistance.gone()
        }

        // A null isFavorite is shown as not favorite, like false.
        when (club.isFavorite) {
            true -> {
                holder.containerFavorite.setImageResource(R.drawable.star_activ)
            }
            false -> {
                holder.containerFavorite.setImageResource(R.drawable.star_not_activ)
            }
            else -> {
                holder.containerFavorite.setImageResource(R.drawable.star_not_activ)
            }
        }

        // In read-only mode the enter-club button is also collapsed by setting its height to 0.
        if(!isReadWriteMode) { // club in readonly mode - hide the star
            holder.containerFavorite.gone()
            (holder.containerEnterClub.layoutParams).height = 0
        }


        setClickListeners(holder,position)
    }


    private fun setClickListeners(holder: ViewHolder?, position: Int) {
        // The club is captured at bind time, so the star, extra-info, enter and navigate handlers
        // act on this object even after setClubsList.
        val club = clubList[position]  //the selected club

        //Favorite star -> Click
        holder?.containerFavorite?.onSafeClickListener {
            // The click acts only when isNetworkAvailable returns true. The lambda it receives
            // dismisses the main activity's progress bar.
            if (app.isNetworkAvailable(activity) {
                mainActivity.dismissProgressBar()
            }) {
                // The local flag is toggled first, then the listener gets "0" to remove or "1" to
                // add. Null counts as not favorite, so the first click adds. Nothing is sent
                // without a recordId.
                when (club.isFavorite) {
                    true -> {
                        club.isFavorite = false
                        club.recordId?.let { listener.onStarClicked(it, "0" , club.name!!) }
                    }
                    false -> {
                        club.isFavorite = true
                        club.recordId?.let { listener.onStarClicked(it, "1" , club.name!!) }
                    }
                    else -> {
                        club.isFavorite = true
                        club.recordId?.let { listener.onStarClicked(it, "1" , club.name!!) }
                    }
                }
            }
        }

        //Extra Information Button -> Click
        holder?.containerExtraInfo?.onSafeClickListener {
            if (app.isNetworkAvailable(activity) {
                mainActivity.dismissProgressBar()
            }) {
                val recordId = club.recordId
                val name = club.name
                val terminalId = club.terminalId
                val binType = club.binType
                val areaID = club.areaID
                // If any of these five fields is null, the click does nothing.
                if (recordId != null && name != null && terminalId != null && binType != null && areaID != null) {
                    listener.onExtraInfoClicked(recordId, name, terminalId, binType, areaID, isReadWriteMode = isReadWriteMode)
                }
            }
        }


        // enter club Button -> Click
        holder?.containerEnterClub?.onSafeClickListener {
            listener.onEnteredClubClicked(club)
        }

        //The element card -> Click
            holder?.container?.onSafeClickListener {
                // clubList is read at click time, so after setClubsList this position may point to
                // another club or be out of range. The catch prints the exception rather than
                // crashing.
                try {
                    listener.onMapAdapterContainerClicked(clubList[position])
                } catch (e : Exception){
                    e.printStackTrace()
                }
            }


            //Navigate Button -> Click
            holder?.containerNavigate?.onSafeClickListener {
                // This geo URI asks a map app to search for the club's latitude and longitude. The
                // chooser lets the user pick which app opens it.
                val geo = "geo:0,0?q=${club.latitude}, ${club.longitude}"
                val gmmIntentUri: Uri = Uri.parse(geo)
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                activity?.startActivityForResult(
                    Intent.createChooser(
                        mapIntent,
                        "בחר אפליקציית ניווט!"
                    ), 8976
                )

            }


    }


    /**
     * Callbacks for card actions. The adapter calls every one of them except onNavigateClicked.
     */
    interface MapClubClickListener {
        fun onStarClicked(clubId: String,addOrRemove : String, clubName : String)
        fun onExtraInfoClicked(clubId : String, clubName : String, terminal : String, binType : String, areaId : String, isReadWriteMode : Boolean = true)
        fun onNavigateClicked(totalPrice: String , position: Int)
        fun onEnteredClubClicked(club: Club)
        fun onMapAdapterContainerClicked(club: Club)
    }

        /**
         * Looks up each card's views once, when the holder is created, and keeps them for binding.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container = itemView.findViewById<CardView>(R.id.map_card_view)
        val containerTitle = itemView.findViewById<TextView>(R.id.item_tv)
        val containerDistance = itemView.findViewById<TextView>(R.id.item_distance_tv)
        val containerAddress = itemView.findViewById<AppCompatTextView>(R.id.item_address_tv)
        val containerNavigate = itemView.findViewById<ImageView>(R.id.item_navigate_btn)
        val containerExtraInfo = itemView.findViewById<ImageView>(R.id.item_extra_info_btn)
        val containerFavorite = itemView.findViewById<ImageView>(R.id.star_iv)
        val containerEnterClub = itemView.findViewById<TextView>(R.id.enter_club_btn)
    }

}
