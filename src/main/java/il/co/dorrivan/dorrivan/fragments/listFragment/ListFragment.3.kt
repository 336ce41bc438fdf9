package il.co.dorrivan.dorrivan.fragments.listFragment

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.adapters.CityAdapter
import il.co.dorrivan.dorrivan.adapters.ClubsAdapter
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.CardsBottomSheetFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.CategoryAdapter
import il.co.dorrivan.dorrivan.models.Card
import il.co.dorrivan.dorrivan.models.City
import il.co.dorrivan.dorrivan.models.CombinedCategoryAndSub
import il.co.dorrivan.dorrivan.utils.GenericTextWatcher
import il.co.dorrivan.dorrivan.utils.Repository
import unnamed.gone
import unnamed.hide
import unnamed.show

class ListFragment : BaseFragment(), ListAdapter.ClubClickListener, MessagesAdapter.MessageClickListener,
        CityAdapter.CityClickListener, ClubsAdapter.ClubsClickListener, CategoryAdapter.CategoryClickListener {
    private var typeOfFragment: String? = null
    private var cityAdapter: CityAdapter? = null
    internal var clubAdapter: ClubsAdapter? = null
    internal var categoryAdapter: CategoryAdapter? = null
    internal var categoriesAndSubCategories = arrayListOf<CombinedCategoryAndSub>()
    internal var cityWatcher: GenericTextWatcher? = null
    internal var gymWatcher: GenericTextWatcher? = null
    private var categoryWatcher: GenericTextWatcher? = null

    /**
     * Progress is dismissed on every path: after the refresh succeeds or fails, on a non-"0"
     * status, and in the trailing lambda.
     */
    internal fun onVoucherCardClicked(voucherCard: Card) {
        mainActivity?.showProgressBar()
        // This throws if the card has no number.
        val newProductId = voucherCard.cardNumber!!
        Repository.changeClientProduct(
            true,
            newProductId,
            { status, _ ->
                // will get status code :  0 if good
                if (status == "0") {
                    // The product list is re-fetched only after a "0" status, with no club filter.
                    Repository.getAllProductsList(
                        clubId = null,
                        onSuccess = { _, _ -> mainActivity?.dismissProgressBar() },
                        onFailure = { mainActivity?.dismissProgressBar() })
                } else {
                    mainActivity?.dismissProgressBar()
                }
            }) {
            mainActivity?.dismissProgressBar()
        }
    }

    private fun showCardsBottomSheetDialog(
        importantCardsList: List<Card>,
        listener: (voucherCard: Card) -> Unit
    ) {
        val cardsBottomSheetDialog = CardsBottomSheetFragment(
            importantCardsList,
            listener, {}
        )
        cardsBottomSheetDialog.show(
            mainActivity!!.supportFragmentManager,
            "CardsBottomSheetDialog"
        )
    }

    private fun initView(view: View) {
        // The fragment type is a string resource, so each branch compares against the localized
        // value.
        if (typeOfFragment == getString(R.string.favorites)) {
            mainActivity?.whatsappFab?.gone()
            showEditText(false)
            // A null favorites list is not `true` here, so it falls to the list branch.
            if (mainActivity?.favoriteClubs?.isEmpty() == true) {
                view.findViewById<ConstraintLayout>(R.id.no_favorites_found_tv)?.show()
                view.findViewById<RecyclerView>(R.id.rec_v)?.gone()

            } else {
                view.findViewById<ConstraintLayout>(R.id.no_favorites_found_tv)?.gone()
                view.findViewById<RecyclerView>(R.id.rec_v)?.show()
            }
        } else if (typeOfFragment == getString(R.string.messages)) {
            showEditText(false)
            // Messages reuse the favorites empty-state layout, with their own text and no
            // find-clubs button.
            if (sharedViewModel?.messagesList?.value?.isEmpty() == true) {
                view.findViewById<ConstraintLayout>(R.id.no_favorites_found_tv)?.show()
                view.findViewById<RecyclerView>(R.id.rec_v)?.gone()
                view.findViewById<TextView>(R.id.no_favorites_found_text)?.text = "רשימת ההודעות שלך ריקה!"
                view.findViewById<AppCompatTextView>(R.id.find_clubs_btn)?.hide()
            } else {
                view.findViewById<ConstraintLayout>(R.id.no_favorites_found_tv)?.gone()
                view.findViewById<RecyclerView>(R.id.rec_v)?.show()
            }
        } else if (typeOfFragment == getString(R.string.total_clubs_list)) {
            view.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.run {
                setBackgroundResource(R.color.colorPrimary)
            }
            view.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.run {
                setBackgroundResource(R.color.colorPrimary)
            }
            view.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.run {
                setBackgroundResource(R.color.colorPrimary)
            }
            showEditText(true)
            checkPerm()
        } else {
            showEditText(false)
        }
    }

    /**
     * Types: 10 fills cities, 20 clubs, 30 categories; other values do nothing. The default list
     * is read at call time.
     */
    private fun setAdapters(type: Int, allCities: List<City>? = citiesList) {
        when (type) {
            10 -> {
                val container = view?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)
                // A missing list or container yields a null adapter, which empties the
                // RecyclerView.
                cityAdapter =
                    if (allCities != null && container != null)
                        CityAdapter(
                            context,
                            allCities.toMutableList(),
                            container.height,
                            this
                        )
                    else null
                view?.findViewById<RecyclerView>(R.id.city_rv).run {
                    this?.adapter = cityAdapter
                }
            }
            20 -> {
                // A local copy lets the nullable property be smart-cast and read only once.
                val clubList = clubList
                val container =
                    view?.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)
                clubAdapter =
                    if (clubList != null && container != null)
                        ClubsAdapter(
                            activity,
                            clubList.toMutableList().sortedBy { it.name },
                            container.height,
                            this
                        )
                    else null
                view?.findViewById<RecyclerView>(R.id.club_rv).run {
                    this?.adapter = clubAdapter
                }
            }
            30 -> {
                val container =
                    view?.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)
                categoryAdapter = if (container != null)
                    CategoryAdapter(
                        activity,
                        categoriesAndSubCategories,
                        container.height,
                        this
                    ) else null
                view?.findViewById<RecyclerView>(R.id.expandedList1).run {
                    this?.adapter = categoryAdapter
                }
            }
        }
    }


    private fun editTextTouchListeners(view: View) {
        // Focus does not raise the soft keyboard, so these fields act as drop-down triggers.
        view.findViewById<EditText>(R.id.edittext_city_tv)?.showSoftInputOnFocus = false
        view.findViewById<EditText>(R.id.edittext_gym_tv)?.showSoftInputOnFocus = false
        view.findViewById<EditText>(R.id.edittext_categories)?.showSoftInputOnFocus = false
        // Touching a field fills its drop-down list
        view.findViewById<EditText>(R.id.edittext_city_tv)?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) setAdapters(10)
            // Returning false lets the EditText still handle the touch itself.
            false
        }
        view.findViewById<EditText>(R.id.edittext_gym_tv)?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) setAdapters(20)
            false
        }
        view.findViewById<EditText>(R.id.edittext_categories)?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) setAdapters(30)
            false
        }
    }

    internal fun clearCategoriText() {
        // The watcher is paused only while the text is cleared, then resumed.
        categoryWatcher?.pause(true)
        view?.findViewById<EditText>(R.id.edittext_categories)?.text?.clear()
        categoryWatcher?.pause(false)
    }

    internal fun clearClubText() {
        gymWatcher?.pause(true)
        view?.findViewById<EditText>(R.id.edittext_gym_tv)?.text?.clear()
        gymWatcher?.pause(false)
    }

    internal fun clearCityText() {
        cityWatcher?.pause(true)
        view?.findViewById<EditText>(R.id.edittext_city_tv)?.text?.clear()
        cityWatcher?.pause(false)
    }

}
