package il.co.dorrivan.dorrivan.fragments.listFragment

import android.animation.Animator
import android.graphics.Rect
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.adapters.CityAdapter
import il.co.dorrivan.dorrivan.adapters.ClubsAdapter
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.CategoryAdapter
import il.co.dorrivan.dorrivan.models.Category
import il.co.dorrivan.dorrivan.models.City
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.Message
import unnamed.ExtensionsUtils

class ListFragment : BaseFragment(), ListAdapter.ClubClickListener,
        MessagesAdapter.MessageClickListener,
        CityAdapter.CityClickListener, ClubsAdapter.ClubsClickListener,
        CategoryAdapter.CategoryClickListener {

    private var messagesAdapter: MessagesAdapter? = null

    /**
     * The sizes of these lists set how many dropdown rows height() reserves, from 1 up to a cap of
     * 5.
     */
    internal var customCityList: List<City> = ArrayList()
    internal var customClubsList: List<Club> = ArrayList()
    private var customCategoriesList: List<Category> = ArrayList()

    override fun onMessageClicked(message: Message) {
        // The dialog opens only when the date parses and the content is non-null, but the read
        // marking below runs either way.
        message.getCreatedDateStr()?.let { ExtensionsUtils.toMessageDate(it) }?.let { ExtensionsUtils.toCostumDate(it) }?.let { dateStr ->
            message.getSmsContent()?.let { msgContent ->
                OneButtonDialog(activity = activity,
                        titleIconDrawable = 5,
                        titleString = dateStr,
                        contentString = msgContent).apply { show() }.setOnDismissListener {
                    // Refreshes the rows once the dialog closes so the read state shows.
                    messagesAdapter?.notifyDataSetChanged()
                }
            }
        }
        if (!message.getRead()) {
            // Marks the matching item in the shared list too, since the clicked message may be a
            // different object with the same id.
            sharedViewModel?.getMessagesList()?.value?.forEach {
                if (it.getId() == message.getId()) it.setRead(true)
            }
            message.setRead(true)
            // The set from getStringSet must not be modified in place, so it is copied before the
            // id is added.
            val readMessages = HashSet(app.getPrefs()?.getStringSet("read_message", HashSet<String>()))
            message.getId()?.let { readMessages.add(it) }
            app.getPrefs()?.edit()?.putStringSet("read_message", readMessages)?.apply()
            // Runs after the preference write so the count is worked out from the updated read
            // state.
            mainActivity?.setMessageCount()
        }
    }

    // Space left between the view and the bottom of the visible window, minus room for the dropdown rows
    private fun height(view: View, type: Int): Int? {
        // Filled with the visible window area, so r.bottom is the bottom edge the dropdown must
        // fit above.
        val r = Rect()
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(r)
        return when (type) {
            10 -> {
                // The view passed in is this container itself, so findViewById returns it and
                // tvHeight equals view.height. With r.bottom 1800, view.y 1000, heights 100 and
                // two cities, the result is 1800 - 1000 - 100 - 300 = 400. A negative result means
                // the rows do not fit.
                view.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.height?.let { tvHeight ->
                    if (customCityList.size == 0) 0
                    else if (customCityList.size == 1) (r.bottom - view.y - view.height - (2 * tvHeight)).toInt()
                    else if (customCityList.size == 2) (r.bottom - view.y - view.height - (3 * tvHeight)).toInt()
                    else if (customCityList.size == 3) (r.bottom - view.y - view.height - (4 * tvHeight)).toInt()
                    else if (customCityList.size == 4) (r.bottom - view.y - view.height - (5 * tvHeight)).toInt()
                    else (r.bottom - view.y - view.height - (6 * tvHeight)).toInt()
                }
            }
            20 -> {
                view.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.height?.let { tvHeight ->
                    if (customClubsList.size == 1) (r.bottom - view.y - view.height - (2 * tvHeight)).toInt()
                    else if (customClubsList.size == 2) (r.bottom - view.y - view.height - (3 * tvHeight)).toInt()
                    else if (customClubsList.size == 3) (r.bottom - view.y - view.height - (4 * tvHeight)).toInt()
                    else if (customClubsList.size == 4) (r.bottom - view.y - view.height - (5 * tvHeight)).toInt()
                    else (r.bottom - view.y - view.height - (6 * tvHeight)).toInt()
                }
            }
            30 -> {
                // Types 30 and 40 are worked out the same way.
                if (customCategoriesList.isNullOrEmpty()) 0
                else view.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.height?.let { tvHeight ->
                    if (customCategoriesList.size == 1) (r.bottom - view.y - view.height - (2 * tvHeight)).toInt()
                    else if (customCategoriesList.size == 2) (r.bottom - view.y - view.height - (3 * tvHeight)).toInt()
                    else if (customCategoriesList.size == 3) (r.bottom - view.y - view.height - (4 * tvHeight)).toInt()
                    else if (customCategoriesList.size == 4) (r.bottom - view.y - view.height - (5 * tvHeight)).toInt()
                    else (r.bottom - view.y - view.height - (6 * tvHeight)).toInt()
                }
            }
            40 -> {
                if (customCategoriesList.isNullOrEmpty()) 0
                else view.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.height?.let { tvHeight ->
                    if (customCategoriesList.size == 1) (r.bottom - view.y - view.height - (2 * tvHeight)).toInt()
                    else if (customCategoriesList.size == 2) (r.bottom - view.y - view.height - (3 * tvHeight)).toInt()
                    else if (customCategoriesList.size == 3) (r.bottom - view.y - view.height - (4 * tvHeight)).toInt()
                    else if (customCategoriesList.size == 4) (r.bottom - view.y - view.height - (5 * tvHeight)).toInt()
                    else (r.bottom - view.y - view.height - (6 * tvHeight)).toInt()
                }
            }
            else -> 0
        }
    }

    private fun changeLayoutHeight(click: Boolean = false) {
        // A positive default means the list is reset to its place unless a measurement below
        // replaces it.
        var transY = 200f
        if (view != null && view?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container) != null) {
            // A click measures the city box without checking focus or turning the icon.
            if (click) {
                view?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.let {
                    height(it, 10)?.let { h -> transY = h.toFloat() }
                }
            } else {
                val isCityTvHasFocus = view?.findViewById<EditText>(R.id.edittext_city_tv)?.hasFocus()
                        ?: false
                // City focus takes priority over gym focus.
                if (isCityTvHasFocus) {
                    view?.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(180f)
                    view?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.let {
                        height(it, 10)?.let { h -> transY = h.toFloat() }
                    }
                } else {
                    val isGymTvHasFocus = view?.findViewById<EditText>(R.id.edittext_gym_tv)?.hasFocus()
                            ?: false
                    if (isGymTvHasFocus) {
                        view?.findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(180f)
                        view?.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.let {
                            height(it, 20)?.let { h -> transY = h.toFloat() }
                        }
                    }
                }
            }
            // Only a negative space moves the list up, by exactly the shortfall. Any other value
            // puts it back at 0.
            if (transY < 0) animateAutoCompleteView(transY) else view?.findViewById<ConstraintLayout>(R.id.listLayout)?.animate()?.translationY(0f)?.setDuration(200)
        }
    }

    private fun animateAutoCompleteView(transitionY: Float) {
        // The empty listener replaces any listener left on this view's shared animator.
        view?.findViewById<ConstraintLayout>(R.id.listLayout)?.animate()?.translationY(transitionY)?.setDuration(200)?.setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {}

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

}
