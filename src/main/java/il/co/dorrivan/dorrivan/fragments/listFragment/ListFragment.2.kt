package il.co.dorrivan.dorrivan.fragments.listFragment

import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.adapters.CityAdapter
import il.co.dorrivan.dorrivan.adapters.ClubsAdapter
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.CategoryAdapter
import il.co.dorrivan.dorrivan.models.City
import il.co.dorrivan.dorrivan.models.WayType
import il.co.dorrivan.dorrivan.utils.CrashliticsAnswers
import il.co.dorrivan.dorrivan.utils.GenericTextWatcher
import il.co.dorrivan.dorrivan.utils.UserSingleton
import net.cachapa.expandablelayout.ExpandableLayout
import unnamed.delay
import unnamed.gone
import unnamed.onSafeClickListener

class ListFragment : BaseFragment(), ListAdapter.ClubClickListener, MessagesAdapter.MessageClickListener,
    CityAdapter.CityClickListener, ClubsAdapter.ClubsClickListener, CategoryAdapter.CategoryClickListener {

    private var categoryWatcher: GenericTextWatcher? = null
    var cityWatcher: GenericTextWatcher? = null
    var gymWatcher: GenericTextWatcher? = null

    private var typeOfFragment: String? = null
    private var wayType: WayType? = null
    var customCityList: MutableList<City> = mutableListOf()


    // type: 10 = city field, 20 = gym field, 30 = category field
    fun enableView(type: Int, enable: Boolean) {
        when (type) {
            20 -> {
                view?.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.alpha = if (enable) 1f else 0.5f
                view?.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.isEnabled = enable

                view?.findViewById<EditText>(R.id.edittext_gym_tv)?.isEnabled = enable
            }
            10 -> {
                view?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.alpha = if (enable) 1f else 0.5f
                view?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.isEnabled = enable

                view?.findViewById<EditText>(R.id.edittext_city_tv)?.isEnabled = enable
            }
            30 -> {
                view?.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.alpha =
                    if (enable) 1f else 0.5f
                view?.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.isEnabled = enable

                view?.findViewById<EditText>(R.id.edittext_categories)?.isEnabled = enable
            }
        }
    }

    override fun onResume() {
        super.onResume()
        setTextWatchersLogic()
    }


    private fun setTextWatchersLogic() {
        // Everything below applies only when the fragment shows the total clubs list.
        if (typeOfFragment == getString(R.string.total_clubs_list)) {
            onTextChanged()
            checkPerm()
            var isCityTextCompare = false;
            val cityTextFromEditText = view?.findViewById<EditText>(R.id.edittext_city_tv)?.text

            // City text is kept only if it equals a city name exactly, untrimmed and
            // case-sensitive; otherwise the field is cleared.
            if (cityTextFromEditText.isNullOrBlank().not()) {
                this.citiesList?.forEach {
                    if (it.name == view?.findViewById<EditText>(R.id.edittext_city_tv)?.text.toString()) {
                        isCityTextCompare = true
                    }
                }
            }

            if (!isCityTextCompare) {
                clearCityText()
            }

            var isClubTextCompare = false;
            val clubTextFromEditText = view?.findViewById<EditText>(R.id.edittext_gym_tv)?.text

            // Club names are compared with the trimmed field text, so surrounding spaces still
            // count as a match.
            if (clubTextFromEditText.isNullOrBlank().not()) {
                this.clubList?.forEach {
                    if (it.name == view?.findViewById<EditText>(R.id.edittext_gym_tv)?.text.toString().trim()) {
                        isClubTextCompare = true
                    }
                }
            }

            if (!isClubTextCompare) {
                clearClubText()
            }

            var isCategoryTestCompare = false;
            val categoryTextFromEditText = view?.findViewById<EditText>(R.id.edittext_categories)?.text

            if (categoryTextFromEditText.isNullOrBlank().not()) {
                mainActivity?.allCategories?.forEach {
                    if (it.categoryName == view?.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim()) {
                        isCategoryTestCompare = true
                    }
                }
            }

            if (!isCategoryTestCompare) {
                clearCategoriText()
            }

            // Only when a city is entered and the gym field is blank, customCityList is rebuilt to
            // hold at most one city, the lowercased name equal to the trimmed text; it stays empty
            // when none matches.
            if (view?.findViewById<EditText>(R.id.edittext_city_tv)?.text?.trim()?.isNotEmpty() == true) {
                var isClubEmpty = false
                view?.findViewById<EditText>(R.id.edittext_gym_tv)?.text?.let {
                    if (it.trim().isEmpty()) isClubEmpty = true
                }
                if (isClubEmpty) {
                    val customCity = this.citiesList?.find {
                        it.name?.lowercase() ==
                                view?.findViewById<EditText>(R.id.edittext_city_tv)?.text?.toString()?.trim()
                    }
                    customCityList.clear()
                    if (customCity != null) {
                        customCityList.add(customCity)
                    }
                }
            }

            // The WhatsApp button is hidden whenever a wayType is set.
            if (wayType != null) {
                mainActivity?.whatsappFab?.gone()
            }
        }
    }

    private fun setCategoryText(categoryName: String?) {
        // The watcher is paused while the text is set from code and resumed afterwards, so this
        // change is not handled like typing; the caret is moved to the end of the trimmed text.
        categoryWatcher?.pause(true)
        view?.findViewById<EditText>(R.id.edittext_categories)?.setText(categoryName)
        view?.findViewById<EditText>(R.id.edittext_categories)
            ?.setSelection(view?.findViewById<EditText>(R.id.edittext_categories)?.text.toString().trim().length)
        categoryWatcher?.pause(false)
    }

    override fun onPause() {
        super.onPause()
        // onResume rebuilds the watcher logic through setTextWatchersLogic, so the watchers are
        // destroyed on every pause to avoid stacking them.
        cityWatcher?.destroy()
        gymWatcher?.destroy()
        categoryWatcher?.destroy()

        view?.findViewById<ExpandableLayout>(R.id.club_dropdown)?.collapse()
        view?.findViewById<ExpandableLayout>(R.id.city_dropdown)?.collapse()
        view?.findViewById<ExpandableLayout>(R.id.category_dropdown)?.collapse()
        // Icon rotation and list offset return to 0 so the layout is back at rest after the
        // dropdowns collapse.
        view?.findViewById<ImageView>(R.id.gym_icon)?.animate()?.rotation(0f)
        view?.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()?.rotation(0f)
        view?.findViewById<ConstraintLayout>(R.id.listLayout)?.animate()?.translationY(0f)

        getApp().hideKeyboard(activity)
    }


    override fun onDestroyView() {
        super.onDestroyView()

        // Observers attached to the next view receive null rather than the previous dates.
        listFragmentViewModel.datesData.value = null
        keyboardEvents.removeKeyboardListener(view)
    }

    private fun initNotification() {
        if (UserSingleton.pageType == 1) {

            // A failure in the analytics event is only logged, so the message is still opened.
            try {
                CrashliticsAnswers.onNotificationEnterListFragment(
                    UserSingleton.userLoginData?.recordId,
                    UserSingleton.notificationMessageId,
                    "${UserSingleton.userLoginData?.firstName}${UserSingleton.userLoginData?.lastName}"
                )
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("notification event", "no user found")
            }
            // first below is reached only after firstOrNull found a match, so it does not throw
            // NoSuchElementException; both compare message IDs case-insensitively.
            val message =
                sharedViewModel?.messagesList?.value.isNullOrEmpty()
                    .not() && sharedViewModel?.messagesList?.value?.firstOrNull {
                    it.messageId?.uppercase() == UserSingleton.notificationMessageId.uppercase()
                } != null
            if (message) {
                sharedViewModel?.messagesList?.value?.first {
                    it.messageId?.uppercase() == UserSingleton.notificationMessageId.uppercase()
                }?.let { onMessageClicked(it) }
            }
            // Resetting pageType and the message ID makes this run once per notification; later
            // calls do nothing until pageType is 1 again.
            UserSingleton.pageType = -1
            UserSingleton.notificationMessageId = ""
        }
    }


    private fun clickListeners(view: View) {
        this.view!!.findViewById<ImageView>(R.id.navigation_btn)?.onSafeClickListener {
            mainActivity?.checkDrawer()
        }

        this.view!!.findViewById<ImageView>(R.id.back_btn)?.onSafeClickListener {
            mainActivity?.onBackPressed()
        }

        view.findViewById<AppCompatTextView>(R.id.find_clubs_btn)?.onSafeClickListener {
            delay(100L) {
                ClubsSearchAction(this)
            }
        }
    }


}
