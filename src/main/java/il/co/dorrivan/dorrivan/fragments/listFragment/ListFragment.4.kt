package il.co.dorrivan.dorrivan.fragments.listFragment

import android.widget.EditText
import android.widget.ImageView
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.adapters.CityAdapter
import il.co.dorrivan.dorrivan.adapters.ClubsAdapter
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.CategoryAdapter
import il.co.dorrivan.dorrivan.models.Category
import il.co.dorrivan.dorrivan.models.City
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.CombinedCategoryAndSub
import il.co.dorrivan.dorrivan.utils.GenericTextWatcher
import il.co.dorrivan.dorrivan.utils.UserSingleton
import net.cachapa.expandablelayout.ExpandableLayout

/**
 * Search screen with three linked filters (category, city, club). Each has a text field, a
 * filtered list and a collapsible dropdown.
 */
class ListFragment : BaseFragment() , ListAdapter.ClubClickListener, MessagesAdapter.MessageClickListener,
    CityAdapter.CityClickListener, ClubsAdapter.ClubsClickListener , CategoryAdapter.CategoryClickListener {
    private var categoryWatcher: GenericTextWatcher? = null

    var categoryAdapter : CategoryAdapter? = null

    private var cityAdapter : CityAdapter? = null

    var clubAdapter : ClubsAdapter? = null


    var categoriesAndSubCategories: ArrayList<CombinedCategoryAndSub>? = ArrayList()


    var cityWatcher: GenericTextWatcher? = null
    var gymWatcher: GenericTextWatcher? = null
    var selectedCat : Category? = null

    var selectedCity : City? = null


    var selectedClub : Club? = null


    /**
     * Set once the multiple-voucher dialog has been shown and never cleared here, so the dialog
     * appears at most once per fragment instance.
     */
    private var vouchersAlreadyShown : Boolean = false

    var customCityList: MutableList<City>? = ArrayList()
    var customClubsList: MutableList<Club>? = ArrayList()
    private var customCategoriesList: MutableList<Category>? = ArrayList()
    /**
     * A non-empty list switches city search to tempCityCategory instead of the full city list.
     */
    val selectedClubFromCategory: MutableList<String>? = ArrayList()
    private var tempCityCategory: MutableList<City>? = ArrayList()


    // Attaches watchers to the category, city and gym inputs that filter their lists.
    // A dropdown opens for an empty field or from three characters on, and closes otherwise.
    private fun onTextChanged() {
        // The old watcher is destroyed before a new one is made, so calling this again replaces
        // the category watcher instead of adding a second one.
        this.categoryWatcher?.destroy()
        this.categoryWatcher = GenericTextWatcher(this.getView()?.findViewById<EditText>(R.id.edittext_categories), {
            if(this.getView()?.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim().length == 0) {
                this.selectedCat = null
                this.getView()?.findViewById<ImageView>(R.id.categories_arrow)?.animate()?.rotation(180f)
                this.clearCategoriText()
                // The full list is restored only when the custom list is shorter than the source,
                // that is, after a filter shrank it. An already full list is not rebuilt on each
                // keystroke.
                if(this.getMainActivity()?.allCategories != null && this.customCategoriesList != null && this.customCategoriesList!!.size < this.getMainActivity()?.allCategories!!.size) {
                    this.addListToCustomList(30)
                    this.clearCategoriText()
                }

            } else {
                when (this.getView()?.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim().length) {
                    // One or two characters drop the selection and restore the full list, but the
                    // dropdown stays closed (see the length check below). Filtering starts at
                    // three characters.
                    1,2  -> {
                        this.selectedCat = null
                        if(this.getMainActivity()?.allCategories != null && this.customCategoriesList != null && this.customCategoriesList!!.size < this.getMainActivity()?.allCategories!!.size) {
                            this.addListToCustomList(30)
                            this.setAdapters(30)
                        }
                    }
                    else -> {
                        this.categoryAdapter?.categoryList?.clear()


                        val searchSTR = this.getView()?.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim().toLowerCase()
                        this.customCategoriesList = this.getMainActivity()?.allCategories?.filter { it.categoryName?.toLowerCase()?.contains(searchSTR) == true } as MutableList<Category>

                    }
                }
            }
            // Dropdown rule, with lengths counted after trim: "" opens the full list, "ab" closes
            // it, "abc" opens the filtered list. A field holding only spaces counts as empty.
            if (this.getView()?.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim().length == 0 || this.getView()?.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim().length >= 3) {
                this.checkDropdownHeight(30)
                this.categoryAdapter?.categoryList?.clear()
                // An empty result becomes a single "no data found" row, so the dropdown shows a
                // message instead of closing to nothing. The height is checked again because the
                // row count changed.
                if(this.customCategoriesList?.isEmpty() == true) {
                    this.customCategoriesList?.add(Category(categoryName = getString(R.string.no_data_found)))
                    this.checkDropdownHeight(30)
                    this.customCategoriesList?.forEach {
                        this.categoriesAndSubCategories?.add(CombinedCategoryAndSub(it.categoryId, it.categoryName))
                    }
                } else {
                    this.customCategoriesList?.forEach {
                        this.categoriesAndSubCategories?.add(CombinedCategoryAndSub(it.categoryId, it.categoryName))
                    }
                }
                this.categoriesAndSubCategories?.let { this.categoryAdapter?.categoryList = it }
                this.categoryAdapter?.notifyDataSetChanged()
                // The dropdown is looked up through getView(), which can be null, so it is checked
                // before the non-null calls below.
                if(this.getView()?.findViewById<ExpandableLayout>(R.id.category_dropdown) != null) {
                    if (!this.getView()!!.findViewById<ExpandableLayout>(R.id.category_dropdown).isExpanded) {
                        this.getView()!!.findViewById<ExpandableLayout>(R.id.category_dropdown).expand()
                    }
                }
                // The current rotation is compared first so an arrow already pointing the right
                // way is not animated again.
                if(this.getView()?.findViewById<ImageView>(R.id.categories_arrow)?.rotation != 180f) {
                    this.getView()?.findViewById<ImageView>(R.id.categories_arrow)?.animate()?.rotation(180f)
                }
            } else {
                if(this.getView()?.findViewById<ExpandableLayout>(R.id.category_dropdown) != null) {
                    if (this.getView()!!.findViewById<ExpandableLayout>(R.id.category_dropdown).isExpanded) {
                        this.getView()!!.findViewById<ExpandableLayout>(R.id.category_dropdown).collapse()
                    }
                }
                if(this.getView()?.findViewById<ImageView>(R.id.categories_arrow)?.rotation != 0f) {
                    this.getView()?.findViewById<ImageView>(R.id.categories_arrow)?.animate()?.rotation(0f)
                }
            }
        })

        // The city and gym watchers are attached only when their field exists in the current view.
        if(this.getView()?.findViewById<EditText>(R.id.edittext_city_tv) != null) {
            this.cityWatcher?.destroy()
            this.cityWatcher = GenericTextWatcher(this.getView()!!.findViewById<EditText>(R.id.edittext_city_tv), {
                if (this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().length == 0) {
                    selectedCity = null
                    // Clearing the city re-enables the view only when no club is selected either.
                    // The gym field does the same with the city in the branch below.
                    if(selectedClub == null) {
                        this.enableView(30,true)
                    }
                    this.getView()?.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(180f)
                    // When clubs were narrowed by a category, selectedClubFromCategory is
                    // non-empty. Clearing the city field then restores tempCityCategory instead of
                    // the full city list.
                    if(this.selectedClubFromCategory?.isEmpty() != true) {



                        // In the list helper calls of this method, 10 goes with the city list, 20
                        // with the clubs and 30 with the categories.
                        this.customCityList = this.tempCityCategory
                        this.setAdapters(10,this.customCityList)
                        this.checkDropdownHeight(10)

                    } else {
                        if(this.getCitiesList() != null && this.customCityList != null && this.customCityList!!.size < this.getCitiesList()!!.size) {
                            this.addListToCustomList(10)
                            this.clearClubText()
                        }
                    }



                } else {
                    when (this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().length) {
                        1,2  -> {
                            this.selectedCity = null
                            if(this.selectedClubFromCategory?.isEmpty() == true) {

                                if(this.getClubList() != null && this.customClubsList != null && this.customClubsList!!.size < this.getClubList()!!.size) {
                                    this.addListToCustomList(20)
                                    this.setAdapters(20)
                                }
                            }
                        }
                        else -> {
                            // City filtering follows the same rule: typed text is matched against
                            // all cities only when no clubs came from a category, otherwise
                            // against tempCityCategory.
                            if(this.selectedClubFromCategory?.isEmpty() == true) {
                                if (this.getCitiesList() != null && this.getCitiesList()!!.isNotEmpty()) {

                                    val searchSTR = this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().toLowerCase()
                                    this.customCityList = this.getCitiesList()?.filter { it.name?.toLowerCase()?.contains(searchSTR) == true } as MutableList<City>

                                }
                            } else {
                                val searchSTR = this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().toLowerCase()
                                this.customCityList = this.tempCityCategory?.filter { it.name?.toLowerCase()?.contains(searchSTR) == true } as MutableList<City>

                            }
                        }
                    }
                }
                if (this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().length == 0 || this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().length >= 3) {
                    this.checkDropdownHeight(10)
                    if(this.customCityList?.isEmpty() == true) {
                        this.customCityList?.add(City(name = getString(R.string.no_data_found)))
                        this.checkDropdownHeight(10)
                    }
                    this.customCityList?.let { this.cityAdapter?.setList(it) }
                    this.cityAdapter?.notifyDataSetChanged()
                    if(this.getView()?.findViewById<ExpandableLayout>(R.id.city_dropdown) != null) {
                        if (!this.getView()!!.findViewById<ExpandableLayout>(R.id.city_dropdown).isExpanded) {
                            this.getView()!!.findViewById<ExpandableLayout>(R.id.city_dropdown).expand()
                        }
                    }
                    if(this.getView()?.findViewById<ImageView>(R.id.city_icon_no_perms)?.rotation != 180f) {
                        this.getView()?.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(180f)
                    }
                } else {
                    if(this.getView()?.findViewById<ExpandableLayout>(R.id.city_dropdown) != null) {
                        if (this.getView()!!.findViewById<ExpandableLayout>(R.id.city_dropdown).isExpanded) {
                            this.getView()!!.findViewById<ExpandableLayout>(R.id.city_dropdown).collapse()
                        }
                    }
                    if(this.getView()?.findViewById<ImageView>(R.id.city_icon_no_perms)?.rotation != 0f) {
                        this.getView()?.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(0f)
                    }
                }
            })
        }

        if(this.getView()?.findViewById<EditText>(R.id.edittext_gym_tv) != null) {
            this.gymWatcher?.destroy()
            this.gymWatcher = GenericTextWatcher(this.getView()!!.findViewById<EditText>(R.id.edittext_gym_tv), {
                if (this.getView()?.findViewById<EditText>(R.id.edittext_gym_tv)?.text.toString().trim().length == 0) {
                    this.getView()?.findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(180f)
                    this.customClubsList?.clear()
                    this.selectedClub = null
                    if(selectedCity == null) {
                        this.enableView(30,true)
                    }
                    if(this.getView()?.findViewById<EditText>(R.id.edittext_city_tv) != null) {
                        if (this.getView()!!.findViewById<EditText>(R.id.edittext_city_tv).length() < 3) {
                            if(this.getClubList() != null && this.customCityList != null && this.customCityList!!.size < this.getClubList()!!.size) {
                                this.addListToCustomList(20)
                            }
                        } else {
                            this.customClubsList?.clear()
                            val searchSTR = this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().toLowerCase()
                            this.customClubsList = this.getClubList()?.filter { it.areaName?.contains(searchSTR) == true } as MutableList<Club>
                            this.checkDropdownHeight(20)
                        }
                    }
                } else {
                    when (this.getView()?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString().trim().length) {
                        1,2  -> {
                            this.selectedClub = null
                            if (this.getClubList() != null && this.customClubsList != null && this.customClubsList!!.size < this.getClubList()!!.size) {
                                this.addListToCustomList(20)
                                this.setAdapters(20)
                            }
                        }
                        else -> {
                            this.selectedClub = null
                            // With a city chosen, clubs are first limited to those whose areaID
                            // equals the city's recordId, then matched by name, so a name search
                            // never leaves the chosen city.
                            if (this.selectedCity != null) {
                                this.customClubsList = this.getClubList()?.filter { it.areaID == selectedCity?.recordId } as? MutableList<Club>
                                val searchSTR = this.getView()?.findViewById<EditText>(R.id.edittext_gym_tv)?.text.toString().trim().toLowerCase()
                                this.customClubsList = this.customClubsList?.filter { it.name?.toLowerCase()?.contains(searchSTR) == true } as MutableList<Club>
                            } else {
                                val searchSTR = this.getView()?.findViewById<EditText>(R.id.edittext_gym_tv)?.text.toString().trim().toLowerCase()
                                this.customClubsList = this.getClubList()?.filter { it.name?.toLowerCase()?.contains(searchSTR) == true } as MutableList<Club>
                            }
                        }
                    }
                }
                if (this.getView()?.findViewById<EditText>(R.id.edittext_gym_tv)?.text.toString().trim().length == 0 || this.getView()?.findViewById<EditText>(R.id.edittext_gym_tv)?.text.toString().trim().length >= 3) {
                    this.checkDropdownHeight(20)
                    if(this.customClubsList?.isEmpty() != true) {
                        // The adapter gets a name-sorted copy, so customClubsList itself keeps
                        // filter order. Clubs with a null name sort first.
                        this.customClubsList?.let { clubs -> this.clubAdapter?.setClubsList(clubs.sortedBy { it.name }) }
                    } else {
                        this.customClubsList?.add(Club(name = getString(R.string.no_data_found)))
                        this.checkDropdownHeight(20)
                        this.customClubsList?.let { clubs -> this.clubAdapter?.setClubsList(clubs.sortedBy { it.name }) }
                        // The voucher dialog appears only when a club search finds nothing and the
                        // user holds more than one voucher. The flag stops it from showing again
                        // on later empty results in this fragment.
                        if(UserSingleton.numOfVouchers > 1 && !this.vouchersAlreadyShown) {
                            this.showMoreThenOneVoucherDialog()
                            this.vouchersAlreadyShown = true
                        }
                    }
                    this.clubAdapter?.notifyDataSetChanged()
                    if (this.getView()?.findViewById<ExpandableLayout>(R.id.club_dropdown) != null) {
                        if (!this.getView()!!.findViewById<ExpandableLayout>(R.id.club_dropdown).isExpanded) {
                            this.getView()!!.findViewById<ExpandableLayout>(R.id.club_dropdown).expand()
                        }
                    }
                    if(this.getView()?.findViewById<ImageView>(R.id.gym_icon)?.rotation != 180f) {
                        this.getView()?.findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(180f)
                    }

                } else {
                    if(this.getView()?.findViewById<ExpandableLayout>(R.id.club_dropdown) != null) {
                        if (this.getView()!!.findViewById<ExpandableLayout>(R.id.club_dropdown).isExpanded) {
                            this.getView()!!.findViewById<ExpandableLayout>(R.id.club_dropdown).collapse()
                        }
                    }

                    if(this.getView()?.findViewById<ImageView>(R.id.gym_icon)?.rotation != 0f) {
                        this.getView()?.findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(0f)
                    }
                }
            })
        }
    }



}
