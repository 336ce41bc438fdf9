/*
 * Shows a club's classes in a list under a strip of six day circles and lets the user pick a day.
 * The club comes from the secondary constructor or the "club" bundle entry and goes into the view
 * model's bundleClub; that observer rebuilds the adapter and fetches classes by recordId. The
 * dates observer fills the circles and attaches click listeners. Once areClassesRetreived turns
 * true, setFirstAsSelectedItem chooses a day with classes, disables empty days and then clicks a
 * circle. Each click filters classItemsList for that circle's day and passes the result through
 * setClassesList to the adapter.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.utils.main

import java.util.ArrayList

import unnamed.dayOfMonth
import unnamed.delay
import unnamed.onSafeClickListener
import unnamed.setHeight
import unnamed.show
import unnamed.toDateFromFormattedString

class ClassesFragment() : BaseFragment() {

    /** Opens the club's classes without a bundle (MainActivity.reloadCartFragment). */
    constructor(club: Club, internalType: Int?) : this() {
        // The stored club is passed to the view model in onActivityCreated, after the bundleClub
        // observer is attached, so the observer still receives it.
        this.club = club
        this.internalType = internalType
    }
    var internalType: Int? = null

    /**
     * Created on first read with a ViewModelProvider scoped to this fragment and kept in the
     * backing field, so later reads return the same instance.
     */
    internal var classesViewModel: ClassesViewModel? = null
        get() {
            if (field == null) {
                field = ViewModelProvider(this).get(ClassesViewModel::class.java)
            }
            return field
        }
    /**
     * Looked up on every read through view!!, so it throws if read before the view exists;
     * setAdapter is its only reader.
     */
    private val classesRecyclerView: RecyclerView get() = view!!.findViewById(R.id.fragment_classes_rec_v)
    private var classesAdapter: ClassesAdapter? = null

    private var club: Club? = null

    override fun getLayout(): Int = R.layout.fragment_classes_list
    /**
     * A value from the bundle takes precedence over the view model's selectedDay when the
     * post-load click picks its circle.
     */
    internal var selectedDay: Int? = null
    /**
     * Stays null until setFirstAsSelectedItem runs, and circle clicks do nothing while it is null.
     */
    private var selectedItem: LinearLayout? = null
    /**
     * viewList, viewDatesList and viewWeekDaysList run in parallel: index i in each refers to the
     * same circle, filled in order from circle1 to circle6.
     */
    internal val viewList: MutableList<LinearLayout> = ArrayList()
    private val viewDatesList: MutableList<TextView> = ArrayList()
    private val viewWeekDaysList: MutableList<TextView> = ArrayList()


    override fun onArguments(bundle: Bundle) {
        super.onArguments(bundle)
        // A missing entry, or one that is not a Club, sets null; the observer then clears club and
        // the adapter, and no fetch happens.
        classesViewModel?.bundleClub?.value = bundle.getSerializable("club") as? Club
        selectedDay = bundle.getSerializable("selectedDay") as? Int
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initToolbar()
        setAdapter()
        mainActivity?.whatsappFab?.show()

        // Attached before the constructor's club is pushed on the next line, so that club triggers
        // the adapter rebuild and the fetch too.
        classesViewModel?.bundleClub?.observe(viewLifecycleOwner) {
            club = it
            setAdapter()
            club?.recordId?.let {
                mainActivity?.showProgressBar()
                classesViewModel?.getClassesFromList(it)
            }
        }
        // Runs only on the constructor path; on the bundle path club is still null here, and the
        // value set in onArguments reaches the observer instead.
        club?.let { classesViewModel?.bundleClub?.value = it }
        classesViewModel?.dates?.observe(viewLifecycleOwner) { dates ->
            if (dates != null) {
                view?.run {
                    // The lists are cleared before the six circles are looked up again, so each
                    // emission leaves exactly six entries per list.
                    viewList.clear()
                    viewDatesList.clear()
                    viewWeekDaysList.clear()

                    val circle1 = findViewById<LinearLayout>(R.id.circle1)
                    viewList.add(circle1)
                    val circle1date = findViewById<AppCompatTextView>(R.id.circle1date)
                    viewDatesList.add(circle1date)
                    val circle1day = findViewById<AppCompatTextView>(R.id.circle1day)
                    viewWeekDaysList.add(circle1day)

                    val circle2 = findViewById<LinearLayout>(R.id.circle2)
                    viewList.add(circle2)
                    val circle2date = findViewById<AppCompatTextView>(R.id.circle2date)
                    viewDatesList.add(circle2date)
                    val circle2day = findViewById<AppCompatTextView>(R.id.circle2day)
                    viewWeekDaysList.add(circle2day)

                    val circle3 = findViewById<LinearLayout>(R.id.circle3)
                    viewList.add(circle3)
                    val circle3date = findViewById<AppCompatTextView>(R.id.circle3date)
                    viewDatesList.add(circle3date)
                    val circle3day = findViewById<AppCompatTextView>(R.id.circle3day)
                    viewWeekDaysList.add(circle3day)

                    val circle4 = findViewById<LinearLayout>(R.id.circle4)
                    viewList.add(circle4)
                    val circle4date = findViewById<AppCompatTextView>(R.id.circle4date)
                    viewDatesList.add(circle4date)
                    val circle4day = findViewById<AppCompatTextView>(R.id.circle4day)
                    viewWeekDaysList.add(circle4day)

                    val circle5 = findViewById<LinearLayout>(R.id.circle5)
                    viewList.add(circle5)
                    val circle5date = findViewById<AppCompatTextView>(R.id.circle5date)
                    viewDatesList.add(circle5date)
                    val circle5day = findViewById<AppCompatTextView>(R.id.circle5day)
                    viewWeekDaysList.add(circle5day)

                    val circle6 = findViewById<LinearLayout>(R.id.circle6)
                    viewList.add(circle6)
                    val circle6date = findViewById<AppCompatTextView>(R.id.circle6date)
                    viewDatesList.add(circle6date)
                    val circle6day = findViewById<AppCompatTextView>(R.id.circle6day)
                    viewWeekDaysList.add(circle6day)

                }

                // Each of the first six entries must have the form "A_B": A becomes the date text
                // and B the weekday text. Fewer than six entries, or an entry without "_", throws
                // an index error.
                for (i in 0..5) {
                    viewDatesList[i].text = dates[i].split("_")[0]
                    viewWeekDaysList[i].text = dates[i].split("_")[1]
                }

                viewList.forEach {
                    // Keeps each circle square by setting its height to its width on every layout
                    // pass.
                    it.viewTreeObserver.addOnGlobalLayoutListener {
                        it.setHeight(it.width)
                    }
                }
                clickListeners()
            }
        }

        classesViewModel?.errorMessage?.observe(viewLifecycleOwner) {
            // Only the dialog's callback dismisses the progress bar; when the view model set
            // isError147, it also opens the main screen.
            mainActivity?.showErrorDialog(it) {
                mainActivity?.dismissProgressBar()
                if (classesViewModel?.isError147 == true) {
                    MainScreenFragment.open()
                }
            }
        }

        classesViewModel?.classesList?.observe(viewLifecycleOwner) {
            classesAdapter?.submitList(it)
        }

        classesViewModel?.areClassesRetreived?.observe(viewLifecycleOwner) {
            // setFirstAsSelectedItem runs at once. 300 ms later, on the main thread, a circle is
            // clicked: the bundle's selectedDay if set, otherwise the view model's, otherwise 0.
            // The progress dialog is then dismissed.
            if (it == true) {
                setFirstAsSelectedItem()
                delay(300L) {
                    main {
                        viewList[selectedDay ?: classesViewModel?.selectedDay ?: 0]
                            .performClick()
                        mainActivity?.progressDialog?.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Starts at the view model's selectedDay and marks that circle. It then collects the classes
     * whose start day matches the circle's date text. If that day is empty, it unmarks the circle
     * and recurses on the next index. For example, with days 0 and 1 empty, two recursive calls
     * end at day 2, which is clicked and whose list is set.
     */
    private fun setFirstAsSelectedItem() {
        if (viewList.isNotEmpty()) {
            val dateView = viewDatesList[classesViewModel?.selectedDay ?: 0]
            selectedItem = viewList[classesViewModel?.selectedDay ?: 0]
            dateView.isSelected = true
            viewList[classesViewModel?.selectedDay ?: 0].isSelected = true
            viewWeekDaysList[classesViewModel?.selectedDay ?: 0].isSelected = true
            dateView.isViewSelected()
            viewWeekDaysList[classesViewModel?.selectedDay ?: 0].isViewSelected()

            classesViewModel?.classItemsList?.filter {
                // Day-of-month strings with a leading "0" are compared by their second character
                // only. So "05" matches a date text that starts "5.", while "15" is compared whole
                // against "15".
                if ((it.lessonStartDate?.toDateFromFormattedString()?.dayOfMonth())?.get(0)
                        .toString() == "0"
                )
                    (it.lessonStartDate?.toDateFromFormattedString()
                        ?.dayOfMonth())?.get(1).toString() == dateView.text.split(".")[0]
                else
                    it.lessonStartDate?.toDateFromFormattedString()?.dayOfMonth() == dateView.text.split(
                        "."
                    )[0]

            }?.also { list ->
                if (list.isEmpty() && ((classesViewModel?.selectedDay ?: 0) < 5)) {
                    // no classes on this day: unmark it and move on to the next one
                    selectedItem?.isSelected = false
                    dateView.isSelected = false
                    viewWeekDaysList[classesViewModel?.selectedDay ?: 0].isSelected = false
                    dateView.isViewSelected()
                    viewWeekDaysList[classesViewModel?.selectedDay ?: 0].isViewSelected()
                    classesViewModel?.selectedDay =
                        (classesViewModel?.selectedDay ?: 0) + 1
                    setFirstAsSelectedItem()//recursive call
                    return
                }
                // the last day is empty as well: fall back to the first one
                if (list.isEmpty() && (classesViewModel?.selectedDay ?: 0) == 5) {
                    // At this point circle 5 is still selectedItem. The click on circle 0 below
                    // marks circle 0, and because selectedItem differs from it, the click listener
                    // unmarks circle 5.
                    classesViewModel?.selectedDay = 0
                }
                // The click shows the chosen day's classes; after falling back to the first day,
                // the last day's empty list must not replace them.
                viewList[classesViewModel?.selectedDay ?: 0].performClick()
                if (list.isNotEmpty()) classesViewModel?.setClassesList(list)
            }

            // Reached only in the last frame of the recursion, because every frame that recurses
            // returns first.
            setDisabledView()
        }
    }

    /**
     * Disables each circle whose date text matches no class, using the same day-of-month match.
     * Nothing is disabled when classItemsList is null or empty, and nothing here enables a circle
     * again.
     */
    private fun setDisabledView() {
        if (!classesViewModel?.classItemsList.isNullOrEmpty()) {
            viewDatesList.forEachIndexed { i, view ->
                val list = classesViewModel?.classItemsList?.filter {
                    if ((it.lessonStartDate?.toDateFromFormattedString()?.dayOfMonth())?.get(0)
                            .toString() == "0"
                    )
                        (it.lessonStartDate?.toDateFromFormattedString()
                            ?.dayOfMonth())?.get(1).toString() == view.text.split(".")[0]
                    else
                        it.lessonStartDate?.toDateFromFormattedString()
                            ?.dayOfMonth() == view.text.split(".")[0]

                }
                // list is null only when the view model's classItemsList is null.
                if (list != null && list.isEmpty())
                    viewList[i].isEnabled = false
            }

        }
    }

    private fun setAdapter() {
        // An adapter is built only when both mainActivity and club are non-null; otherwise
        // classesAdapter becomes null. The adapter's callback reads club when it is invoked, not
        // when it is built, and then refetches with the progress bar shown.
        classesAdapter = mainActivity?.let {
            val clb = club
            if (clb != null)
                ClassesAdapter(it, clb) {
                    club?.recordId?.let { id ->
                        it.showProgressBar()
                        classesViewModel?.getClassesFromList(id)
                    }
                }
            else
                null
        }
        classesRecyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.HORIZONTAL
            )
        )
        classesRecyclerView.adapter = classesAdapter
    }

    private fun initToolbar() {
        view?.findViewById<TextView>(R.id.toolbar_tv)?.text = getString(R.string.ordering_class_activity)
    }

    private fun clickListeners() {
        viewList.forEach { lay ->

            lay.onSafeClickListener {
                // The previous selection is read through it, so it must be non-null for a click to
                // have any effect.
                selectedItem?.let {
                    // The clicked circle is marked first and the previous one is unmarked only if
                    // it differs, so clicking the same circle again keeps it marked and just
                    // reloads its list.
                    classesViewModel?.selectedDay = viewList.indexOf(lay)
                    lay.isSelected = true
                    viewDatesList[viewList.indexOf(lay)].isSelected = true
                    viewWeekDaysList[viewList.indexOf(lay)].isSelected = true
                    viewDatesList[viewList.indexOf(lay)].isViewSelected()
                    viewWeekDaysList[viewList.indexOf(lay)].isViewSelected()
                    if (selectedItem != lay) {
                        selectedItem?.isSelected = false
                        viewDatesList[viewList.indexOf(it)].isSelected = false
                        viewWeekDaysList[viewList.indexOf(it)].isSelected = false
                        viewDatesList[viewList.indexOf(it)].isViewSelected()
                        viewWeekDaysList[viewList.indexOf(it)].isViewSelected()
                        selectedItem = lay
                    }

                    classesViewModel?.classItemsList?.filter {
                        if ((it.lessonStartDate?.toDateFromFormattedString()
                                ?.dayOfMonth())?.get(0)
                                .toString() == "0"
                        )
                            (it.lessonStartDate?.toDateFromFormattedString()
                                ?.dayOfMonth())?.get(1).toString() == viewDatesList[viewList.indexOf(
                                lay
                            )].text.split(".")[0]
                        else
                            it.lessonStartDate?.toDateFromFormattedString()
                                ?.dayOfMonth() == viewDatesList[viewList.indexOf(lay)].text.split(".")[0]
                    }?.also {
                        // The classesList observer submits this filtered list to the adapter.
                        classesViewModel?.setClassesList(it)
                    }

                }

            }
        }
        // Handlers for the toolbar's drawer and back buttons are attached again on every dates
        // emission, together with the circle handlers.
        view?.findViewById<ImageView>(R.id.navigation_btn)?.onSafeClickListener {
            mainActivity?.checkDrawer()
        }
        view?.findViewById<ImageView>(R.id.back_btn)?.onSafeClickListener {
            mainActivity?.onBackPressed()
        }
    }

    /**
     * Sets the text colour (white or black) and the font (bold or light, loaded from assets) from
     * isSelected. It only reads the flag, so it must be called after isSelected changes.
     */
    private fun TextView.isViewSelected() {
        this.setTextColor(
            if (isSelected)
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            else
                ContextCompat.getColor(
                    context,
                    R.color.black
                )
        )
        this.typeface = Typeface.createFromAsset(
            activity?.assets, "fonts/" +
                    if (isSelected)
                        "almoni_bold.otf"
                    else
                        "almoni_light.otf"
        )
    }
}
