package il.co.dorrivan.dorrivan.fragments.listFragment

import android.text.format.DateUtils
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.adapters.CityAdapter
import il.co.dorrivan.dorrivan.adapters.ClubsAdapter
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.CategoryAdapter
import il.co.dorrivan.dorrivan.fragments.singleClubFragment.SingleClubFragment
import il.co.dorrivan.dorrivan.models.Category
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.ClubType
import il.co.dorrivan.dorrivan.models.CombinedCategoryAndSub
import il.co.dorrivan.dorrivan.models.MobileOrderData
import il.co.dorrivan.dorrivan.utils.GenericTextWatcher
import unnamed.delay
import unnamed.gone
import unnamed.hide
import unnamed.show
import unnamed.toDateFromFormattedString

class ListFragment : BaseFragment(),
    ListAdapter.ClubClickListener,
    MessagesAdapter.MessageClickListener,
    CityAdapter.CityClickListener,
    ClubsAdapter.ClubsClickListener,
    CategoryAdapter.CategoryClickListener {

    var listAdapter: ListAdapter? = null
    var categoryAdapter: CategoryAdapter? = null
    private var typeOfFragment: String? = null
    private var categoryWatcher: GenericTextWatcher? = null
    private var clickedClub: Club? = null
    var selectedCat: Category? = null
    var selectedSub: Category.SubCategoryList? = null
    var selectedClub: Club? = null


    override fun onCategoryClicked(category: Category?, position: Int) {
        try {
            selectedCat = category

            val list: MutableList<CombinedCategoryAndSub> = mutableListOf()
            category?.subCategoryList?.forEach {

                list.add(
                    CombinedCategoryAndSub(
                        null,
                        null,
                        it.subCategoryId,
                        it.subCategoryName,
                        3,
                        null
                    )
                )
            }

            //change the text in EditTv

            setCategoryText(category?.categoryName)

            enableView(10, false)
            enableView(20, false)

            // Clicked the last row: append the subcategories; otherwise expand or collapse them below the row
            val sameSize = categoryAdapter?.categoryList?.size == position + 1
            if (sameSize) {
                categoryAdapter?.categoryList?.addAll(list)
            } else {
                // The row after the clicked one decides its state. An empty subCategoryName there
                // means the subcategories are collapsed, so they are inserted right after the
                // clicked row. Otherwise rows equal to the ones just built are removed.
                if (categoryAdapter?.categoryList?.get(position + 1) != null) {
                    if (categoryAdapter?.categoryList?.get(position + 1)
                            ?.subCategoryName?.lowercase()?.isEmpty() == true
                    ) {
                        categoryAdapter?.categoryList?.addAll(
                            position + 1,
                            list
                        )
                    } else {
                        categoryAdapter?.categoryList?.removeAll(list)
                        this.getApp().hideKeyboard(activity)
                    }
                }
            }
            categoryAdapter?.notifyDataSetChanged()

            checkDropdownHeight(40)

            val expandableLayoutManager = requireView().findViewById<RecyclerView>(
                R.id.expandedList1
            )?.layoutManager as LinearLayoutManager

            // Scrolls the clicked category to the top of the list.
            expandableLayoutManager.scrollToPositionWithOffset(position, 0)

            selectedCat?.categoryId?.let {
                // A category-only lookup passes "0" where the subcategory id would go.
                il.co.dorrivan.dorrivan.utils.Repository.getMobileClubsIdsByCategory(
                    it,
                    "0",
                    { errorNumber, _, clubsId -> onGetClubsIdSuccess(errorNumber, clubsId) },
                    {}
                )
            }

        }catch (e: Exception) {
            // Any exception in this handler is printed and swallowed. The list keeps whatever
            // changes were already made.
            e.printStackTrace()
        }
    }

    override fun onSubCategoryClicked(subCategory: Category.SubCategoryList?) {
        try {

            selectedSub = subCategory

            //category selected
            categoryWatcher?.pause(true)
            view?.findViewById<EditText>(R.id.edittext_categories)?.setText(selectedSub?.subCategoryName)
            categoryWatcher?.pause(false)

            enableView(10, false)
            enableView(20, false)
            getApp().hideKeyboard(activity)


            // The selected club is cleared before the new lookup, so an earlier pick does not
            // carry over.
            selectedClub = null
            // The lookup runs only when both the subcategory id and the category id are non-null.
            // Otherwise no request is made.
            selectedSub?.subCategoryId?.let { subCategoryId ->
                selectedCat?.categoryId?.let { categoryId ->
                    il.co.dorrivan.dorrivan.utils.Repository.getMobileClubsIdsByCategory(
                        categoryId,
                        subCategoryId,
                        { errorNumber, _, clubsId -> onGetClubsIdSuccess(errorNumber, clubsId) },
                        {}
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onFavoriteClicked(clubId: String, addOrRemove: String) {
        try {
            il.co.dorrivan.dorrivan.utils.Repository.sendFavorite(
                clubId,
                addOrRemove,
                { errorNumber, _ -> onSendFavoriteSuccess(errorNumber, clubId, addOrRemove) }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onSendFavoriteSuccess(
        errorNumber: String?,
        clubId: String?,
        addOrRemove: String?,
    ) {

        // Without a network the handler stops here. The callback passed in dismisses the progress
        // bar.
        if (!this.getApp().isNetworkAvailable(activity) {
                getMainActivity()?.dismissProgressBar()
            })
           return


        // Only errorNumber "0" updates anything. Any other value leaves the favorite flags and the
        // list as they were, and does not dismiss the progress bar here.
        if (errorNumber == "0") {
           getMainActivity()?.dismissProgressBar()
           getMainActivity()?.mainActivityViewModel?.allClubs?.value?.let { allClubs ->
                allClubs.forEach { club ->
                    if (club.recordId == clubId) {
                        // addOrRemove "0" clears the flag and "1" sets it. Any other value changes
                        // nothing but still reaches checkFavorites.
                        if (addOrRemove == "0") {
                            club.isFavorite = false
                            // Copies in selectedClubToShow are matched by recordId and get the
                            // same flag, so both lists agree.
                            getMainActivity()?.selectedClubToShow?.forEach { clubToShow ->
                                if (clubToShow.recordId == club.recordId)
                                    clubToShow.isFavorite = false
                            }
                            OneButtonDialog(
                                activity,
                                9,
                                club.name
                            ).show()
                        } else if (addOrRemove == "1") {
                            club.isFavorite = true
                            getMainActivity()?.selectedClubToShow?.forEach { clubToShow ->
                                if (clubToShow.recordId == club.recordId)
                                    clubToShow.isFavorite = true
                            }

                            OneButtonDialog(
                                activity,
                                8,
                                club.name
                            ).show()
                        }
                        sharedViewModel?.checkFavorites()
                    }
                }
            }
            // How the list refreshes depends on which screen this fragment is showing, compared
            // against string resources.
            when (typeOfFragment) {
                getString(R.string.messages) -> initMessageAdapter()
                getString(R.string.total_clubs_list) -> {
                    view?.findViewById<RecyclerView>(R.id.rec_v)?.adapter?.notifyDataSetChanged()
                }

                getString(R.string.favorites) -> {
                    //get favorite list from MainActivity
                    val favoritesList =
                        getMainActivity()?.favoriteClubs?.filter { it.recordId != clubId }
                    favoritesList?.sortedByDescending { it.name }


                    if (favoritesList != null) {
                        if (favoritesList.isEmpty()) {
                            // The empty-state view appears only after delay(1000), while the list
                            // is hidden at once.
                            delay(1000) {
                                view?.findViewById<ConstraintLayout>(R.id.no_favorites_found_tv)
                                    ?.show()
                            }
                            view?.findViewById<RecyclerView>(R.id.rec_v)?.hide()
                        } else {
                            //hide no favorite text
                            view?.findViewById<RecyclerView>(R.id.rec_v)?.show()
                            view?.findViewById<ConstraintLayout>(R.id.no_favorites_found_tv)
                                ?.gone()
                            //set favorite list to MainActivity
                            getMainActivity()?.favoriteClubs = favoritesList.toMutableList()

                            // The adapter gets the favorites sorted by name in ascending order.
                            listAdapter?.setClubsList(favoritesList.sortedBy { it.name })
                            view?.findViewById<RecyclerView>(R.id.rec_v)?.adapter?.notifyDataSetChanged()
                        }
                    }


                }
            }

        }
    }

    override fun onExtraInfoClicked(
        clubId: String,
        clubName: String,
        terminal: String,
        binType: String,
        areaId: String
    ) {
        val bundle = bundleOf(
            "binType" to binType,
            "clubId" to clubId,
            "terminal" to terminal,
            "ClubName" to clubName,
            "areaId" to areaId
        )
        ACTIVITY?.open(SingleClubFragment::class.java.newInstance(), bundle, null)
    }

    override fun onEnterClubClicked(club: Club) {
        clickedClub = club

        // Without the activity nothing happens, though clickedClub is already set.
        val mainActivity = getMainActivity() ?: return

        // Demo users only get the demo dialog.
        if (mainActivity.isUserDemo) mainActivity.showDemoDialog()
        else {
            val orders: List<MobileOrderData>? =
                mainActivity.mainActivityViewModel?.orders?.value
            var orderToDelete : MobileOrderData? = null

            // Look for an order of this club supplied today
            orders?.let {
                // The first order for this club with a supply date of today wins. A null or
                // unparseable date becomes 0L, which is never today.
                for(order in it) {
                    // The numeric clubId is compared to recordId as text.
                    if (order.clubId.toString() == club.recordId &&
                        DateUtils.isToday(order.supplyDate?.toDateFromFormattedString()?.time ?: 0L)
                    ) {
                        orderToDelete = order
                        break
                    }
                }
            }
            // For STUDIO_FIZIKAL, R_BOX and STUDIO clubs with an order supplied today, this goes
            // straight to the club screen. Every other case goes through
            // mainActivity.onEnterClubClicked, with the same navigation passed as its callback.
            // orderToDelete is only tested for presence here.
            if ((club.type == ClubType.STUDIO_FIZIKAL || club.type == ClubType.R_BOX) && orderToDelete != null) {
                getMainActivity()?.goToMainWithClub(club)

            } else if (club.type == ClubType.STUDIO && orderToDelete != null) {
                getMainActivity()?.goToMainWithClub(club)
            }
            else mainActivity.onEnterClubClicked(club) { getMainActivity()?.goToMainWithClub(club) }
        }
    }

}
