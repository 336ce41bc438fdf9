package il.co.dorrivan.dorrivan.fragments.listFragment

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.adapters.CityAdapter
import il.co.dorrivan.dorrivan.adapters.ClubsAdapter
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.CategoryAdapter
import il.co.dorrivan.dorrivan.models.Card
import il.co.dorrivan.dorrivan.models.CardType
import il.co.dorrivan.dorrivan.models.Category
import il.co.dorrivan.dorrivan.models.City
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.CombinedCategoryAndSub
import il.co.dorrivan.dorrivan.utils.UserSingleton
import net.cachapa.expandablelayout.ExpandableLayout
import unnamed.disableCopyPaste
import unnamed.gone
import unnamed.hide
import unnamed.show
import unnamed.toDate
import unnamed.toDateAndTime

class ListFragment : BaseFragment(), ListAdapter.ClubClickListener, MessagesAdapter.MessageClickListener,
    CityAdapter.CityClickListener, ClubsAdapter.ClubsClickListener,
    CategoryAdapter.CategoryClickListener {

    internal var listAdapter: ListAdapter? = null
    private var typeOfFragment: String? = null
    private val chosenIds = ArrayList<String>()

    internal var customCityList: MutableList<City> = ArrayList()
    internal var customClubsList: MutableList<Club> = ArrayList()
    private var customCategoriesList: MutableList<Category> = ArrayList()
    internal var categoriesAndSubCategories = ArrayList<CombinedCategoryAndSub>()

    private fun showMoreThenOneVoucherDialog(){
        OneButtonDialog(activity, 19).apply {
            // The cards are built only when the dialog is dismissed, so they reflect the voucher
            // list at that moment; a null list gives an empty bottom sheet.
            setOnDismissListener {
                val cards = ArrayList<Card>()
                UserSingleton.getUserVoucherListData()?.forEach {
                    cards.add(Card(
                        it.recordId,
                        it.planName ?: "שובר",
                        "בתוקף עד ${it.endDate?.toDateAndTime()?.toDate()}",
                        it.parallelStatus == 2,
                        CardType.VOUCHER, true))
                }

                showCardsBottomSheetDialog(
                    cards,
                    onItemClicked = onVoucherCardClicked(this@ListFragment)
                )
            }
            // Cancelable is turned off right after showing, so the dialog cannot be dismissed with
            // back or an outside tap.
            show()
            setCancelable(false)
        }
    }

    internal fun checkDropdownHeight(type: Int) {
        when(type){
            10 -> view?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.let { container ->
                val height = container.height
                // Each dropdown is as tall as its rows, one container height per entry up to five;
                // beyond that (and also for an empty or null list) it shows five rows plus about
                // half a row. With a 100 px container and 7 cities: 500 + 100 / 1.9 ≈ 552 px. A
                // container that has not been laid out yet has height 0, which makes the dropdown
                // 0 as well.
                view?.findViewById<ExpandableLayout>(R.id.city_dropdown)?.layoutParams?.height = when(customCityList?.size){
                    1 -> height * 1
                    2 -> height * 2
                    3 -> height * 3
                    4 -> height * 4
                    5 -> height * 5
                    else -> ((height * 5) +  (height / 1.9)).toInt()
                }
            }

            20 -> view?.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.let { container ->
                val height = container.height
                view?.findViewById<ExpandableLayout>(R.id.club_dropdown)?.layoutParams?.height = when(customClubsList?.size){
                    1 -> height * 1
                    2 -> height * 2
                    3 -> height * 3
                    4 -> height * 4
                    5 -> height * 5
                    else -> ((height * 5) +  (height / 1.9)).toInt()
                }
            }

            30 -> view?.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.let { container ->
                val height = container.height
                view?.findViewById<ExpandableLayout>(R.id.category_dropdown)?.layoutParams?.height = when(customCategoriesList?.size){
                    1 -> height * 1
                    2 -> height * 2
                    3 -> height * 3
                    4 -> height * 4
                    5 -> height * 5
                    else -> ((height * 5) +  (height / 1.9)).toInt()
                }
            }

            // Code 40 sizes the same category dropdown as code 30, but counts the combined
            // category and subcategory list.
            40 -> view?.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.let { container ->
                val height = container.height
                view?.findViewById<ExpandableLayout>(R.id.category_dropdown)?.layoutParams?.height = when(categoriesAndSubCategories?.size){
                    1 -> height * 1
                    2 -> height * 2
                    3 -> height * 3
                    4 -> height * 4
                    5 -> height * 5
                    else -> ((height * 5) +  (height / 1.9)).toInt()
                }
            }
        }
    }

    private fun showEditText(show: Boolean) {
        if (show) {
            view?.findViewById<Space?>(R.id.space)?.show()
            view?.findViewById<ConstraintLayout?>(R.id.edittext_city_tv_container)?.show()
            view?.findViewById<ConstraintLayout?>(R.id.edittext_gym_tv_container)?.show()
            view?.findViewById<ConstraintLayout?>(R.id.edittext_categories_tv_container)?.show()
        } else {
            view?.findViewById<Space?>(R.id.space)?.gone()
            view?.findViewById<ConstraintLayout?>(R.id.edittext_city_tv_container)?.gone()
            view?.findViewById<ConstraintLayout?>(R.id.edittext_gym_tv_container)?.gone()
            view?.findViewById<ConstraintLayout?>(R.id.edittext_categories_tv_container)?.gone()
        }
    }

    private fun checkPerm(){
        // Skips the icon update when the fragment is no longer attached.
        if (context != null) {
            if (getMainActivity()?.getIsLocationAvailable() == true) {
                view?.findViewById<ImageView?>(R.id.city_icon_no_perms)?.hide()
                view?.findViewById<ImageView?>(R.id.city_icon)?.show()
            } else {
                view?.findViewById<ImageView?>(R.id.city_icon_no_perms)?.show()
                view?.findViewById<ImageView?>(R.id.city_icon)?.hide()
            }
        }
    }

    private fun initToolbar() {
        requireView().findViewById<ImageView?>(R.id.back_btn)?.show()
        requireView().findViewById<ImageView?>(R.id.navigation_btn)?.show()

        // typeOfFragment must equal the text of one of these string resources; any other value
        // leaves the title unchanged and registers nothing. The names passed to addFragmentToList
        // are fixed and do not depend on the locale.
        when (typeOfFragment) {
            getString(R.string.total_clubs_list) -> {
                getMainActivity()?.addFragmentToList("total clubs list")
                requireView().findViewById<TextView?>(R.id.toolbar_tv)?.text =
                    getString(R.string.total_clubs_list)
            }
            getString(R.string.the_chosen_clubs) -> {
                getMainActivity()?.addFragmentToList("selected clubs")
                requireView().findViewById<TextView?>(R.id.toolbar_tv)?.text =
                    getString(R.string.the_chosen_clubs)
            }
            getString(R.string.favorites) -> {
                getMainActivity()?.addFragmentToList("favorites")
                requireView().findViewById<TextView?>(R.id.toolbar_tv)?.text =
                    getString(R.string.favorites)
            }
            getString(R.string.messages) -> {
                getMainActivity()?.addFragmentToList("messages")
                requireView().findViewById<TextView?>(R.id.toolbar_tv)?.text =
                    getString(R.string.messages)
            }
        }
    }

    private fun initAdapters(view: View) {
        getMainActivity()
        view.apply {
            if (typeOfFragment == getString(R.string.total_clubs_list)) {

                // Fills the city (10) and club (20) lists first, because the adapter below is
                // built from customClubsList.
                addListToCustomList(10)
                addListToCustomList(20)

                findViewById<EditText?>(R.id.edittext_gym_tv)?.disableCopyPaste()
                findViewById<EditText?>(R.id.edittext_city_tv)?.disableCopyPaste()
                findViewById<EditText?>(R.id.edittext_categories)?.disableCopyPaste()

                val list = ArrayList<Club>()
                customClubsList?.let { list.addAll(it) }

                // sortedWith returns a new sorted list, so the adapter's order does not follow
                // later edits to customClubsList.
                listAdapter = ListAdapter(activity, list.sortedWith(allClubsOrder()),this@ListFragment)
                findViewById<RecyclerView?>(R.id.rec_v)?.adapter = listAdapter

            } else {
                when (typeOfFragment) {
                    getString(R.string.the_chosen_clubs) -> {
                        val list = ArrayList<Club>()
                        // The list follows chosenIds order until sorted; an id appearing twice
                        // adds its club twice, and ids with no matching club are skipped. If
                        // allClubs is null, the list stays empty.
                        for (clubId in chosenIds) {
                            getMainActivity()?.mainActivityViewModel?.allClubs?.value?.let {
                                list.addAll(it.filter { club -> club.recordId == clubId })
                            }
                        }
                        // The comparator depends on whether the location provider is enabled when
                        // the list is built.
                        if (getMainActivity()?.isProviderEnabled() == true) {
                            listAdapter =
                                ListAdapter(activity, list.sortedWith(chosenClubsProviderOrder()), this@ListFragment)
                        } else {
                            listAdapter =
                                ListAdapter(activity, list.sortedWith(chosenClubsNoProviderOrder()), this@ListFragment)
                        }
                        findViewById<RecyclerView?>(R.id.rec_v)?.adapter = listAdapter
                    }

                    getString(R.string.favorites) -> {
                        // Refreshes the favorites before favoriteClubs is read below.
                        getFavorites()

                        if (getMainActivity()?.isProviderEnabled() == true){
                            // If favoriteClubs is null, listAdapter keeps its previous value,
                            // which is still attached to the RecyclerView.
                            getMainActivity()?.favoriteClubs?.let {
                                listAdapter =
                                    ListAdapter(activity, it.sortedWith(
                                        favoriteClubsProviderOrder()), this@ListFragment
                                    )
                            }
                        } else{
                            getMainActivity()?.favoriteClubs?.let {
                                listAdapter =
                                    ListAdapter(activity, it.sortedWith(
                                        favoriteClubsNoProviderOrder()), this@ListFragment
                                    )
                            }
                        }
                        findViewById<RecyclerView?>(R.id.rec_v)?.adapter = listAdapter
                    }

                    getString(R.string.messages) -> {
                        var isNotEmpty = false
                        sharedViewModel?.messagesList?.value?.let {
                            isNotEmpty = it.isNotEmpty()
                        }
                        // No adapter is set for a null or empty message list.
                        if (isNotEmpty) {
                            initMessageAdapter()
                        }
                    }
                }
            }
        }
    }

}
