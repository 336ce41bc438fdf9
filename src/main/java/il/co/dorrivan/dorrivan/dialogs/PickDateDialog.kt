/*
 * Shows a full-screen picker where the user chooses one date from a JSON array of timestamps and a
 * 24-hour time in 15-minute steps, then passes both to block as strings. The TimePicker's inner
 * hour and minute wheels get their labels from the hours and minutes lists. Whenever the date or
 * the hour changes, those lists are rebuilt and applied again, so the last listed date offers no
 * time later than now plus preOrderAllowTime hours. onCreate sets dialog before the helpers run,
 * because every helper finds its views through it.
 */
package il.co.dorrivan.dorrivan.dialogs

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import il.co.dorrivan.dorrivan.R
import java.util.Calendar
import java.util.Date
import unnamed.onSafeClickListener
import unnamed.toLongDate

class PickDateDialog(
    context: Context,
    val data: String,
    val preOrderAllowTime: Int?,
    val block: (String, String) -> Unit
) : Dialog(context, R.style.full_screen_dialog_fade_in) {
    /**
     * Points at this dialog once onCreate runs; until then every dialog?. lookup in the helpers
     * does nothing.
     */
    var dialog: Dialog? = null
    /**
     * Minute step size; on submit it also turns the minute wheel's index back into minutes.
     */
    private val TIME_PICKER_INTERVAL = 15
    private val datesList: MutableList<String> = mutableListOf()
    /**
     * Labels for the hour wheel, whose value is an index into this list; filtering always keeps a
     * run starting at 00, so the index equals the hour.
     */
    private var hours = (0..23).map { if (it < 10) "0$it" else "$it" }
    /**
     * Holds the labels 00, 15, 30 and 45; the minute wheel's value is an index from 0 to 3 into
     * this list.
     */
    private var minutes = (0..45 step TIME_PICKER_INTERVAL).map { if (it == 0) "00" else "$it" }

    /**
     * Returns now plus preOrderAllowTime hours, or just now when it is null; e.g. 14:05 plus 3
     * gives 17:05, and 22:30 plus 3 rolls over to 01:30 the next day.
     */
    private fun getMaxAllowTime(): Date {
        val maxAllowTime = Calendar.getInstance()
        preOrderAllowTime?.let {
            maxAllowTime.add(Calendar.HOUR_OF_DAY, preOrderAllowTime)
        }
        return maxAllowTime.time
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.dialog_pick_date_for_class)
        dialog = this
        // Dates are parsed before initViews sizes the date wheel from datesList.
        getDateAsString()
        clickListener()
        initViews()
    }


    private fun getDateAsString() {
        val gson = Gson()
        val type = object : TypeToken<List<Long>>() {}.type
        // Expects data to be a JSON array of numbers; each number becomes one label, kept in the
        // same order.
        val timestamps = gson.fromJson<List<Long>>(data, type)
        datesList.clear()
        timestamps.forEach {
            datesList.add(it.toLongDate())
        }
    }

    private fun initViews() {
        dialog?.run {
            val timePicker = findViewById<TimePicker>(R.id.pick_time_date_picker)
            timePicker?.run {
                setIs24HourView(true)
                setTimePickerInterval(this)
                setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener {
                    // Starts from the wheel values at the moment the listener is attached, so the
                    // first callback can tell which field moved.
                    var lastHour: Int? = timePicker.getComputedHour()
                    var lastMinute: Int? = timePicker.getComputedMinute()

                    override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
                        // On the last date a new hour may lift or set the minute cap.
                        if (lastHour != hourOfDay) updateTimePickerMinutes()
                        // re-apply the hour when hour and minute changed in the same step
                        if (((lastMinute == null) || (lastMinute != minute))) {
                            if ((lastHour == null) || (lastHour != hourOfDay)) {
                                timePicker.setComputedHour(hourOfDay)
                            } else {
                                lastHour = hourOfDay
                            }
                        } else {
                            lastHour = hourOfDay
                        }
                        lastMinute = minute
                    }
                })
            }
        }
        dialog?.run {
            val numberPicker = findViewById<NumberPicker>(R.id.pick_date_date_picker)
            numberPicker?.run {
                // Drops the old labels before the range changes, so an array shorter than the new
                // range is never used to draw the wheel.
                displayedValues = null
                minValue = 0
                maxValue = datesList.size - 1
                wrapSelectorWheel = false
                displayedValues = datesList.toTypedArray()
                // Picking another date rebuilds the hour list, which is capped only on the last
                // date.
                setOnValueChangedListener { _, _, newVal ->
                    updateTimePickerHours(newVal)
                }
                // The date shown first is capped as well, when it is the last one.
                updateTimePickerHours(value)
            }
        }
    }

    private fun clickListener() {
        dialog?.run {
            findViewById<ImageView>(R.id.close_dialog_btn)?.onSafeClickListener {
                dialog?.dismiss()
            }
        }
        dialog?.run {
            findViewById<AppCompatTextView>(R.id.create_order_btn)?.onSafeClickListener {
                // The hour wheel's index is the hour itself, since hours always starts at 00.
                val hour = dialog?.findViewById<TimePicker>(R.id.pick_time_date_picker)?.let {
                    it.getComputedHour()
                }
                // The minute wheel reports an index, so index 2 times 15 gives 30.
                val minute = dialog?.findViewById<TimePicker>(R.id.pick_time_date_picker)?.let {
                    it.getComputedMinute() * TIME_PICKER_INTERVAL
                }

                // Takes the label of the selected date rather than its timestamp, and falls back
                // to index 0 if the value lookup gives null.
                val date = dialog?.run {
                    findViewById<NumberPicker>(R.id.pick_date_date_picker)?.run {
                        displayedValues?.get(dialog?.findViewById<NumberPicker>(R.id.pick_date_date_picker)?.value
                            ?: 0)
                    }
                }
                date?.let {
                    // Sends the date label and a time such as 9:15 or 17:00; the hour is not
                    // zero-padded, and a zero minute is written as 00.
                    block(date, "$hour:${if(minute == null || minute == 0) if(minute == 0) "00" else null else minute}")
                }
            }

        }
    }

    private fun setTimePickerInterval(timePicker: TimePicker) {
        try {
            // This reaches the TimePicker's inner hour and minute NumberPickers by their framework
            // ids. If one is missing, !! throws and the catch logs it and stops there. Each
            // picker's old labels are dropped before its range changes, as for the date picker.
            timePicker.findViewById<NumberPicker>(Resources.getSystem().getIdentifier("hour", "id", "android"))!!.let { picker ->
                if (picker.value >= hours.size) {
                    picker.value = hours.size - 1
                }
                picker.displayedValues = null
                picker.minValue = 0
                picker.maxValue = hours.size - 1
                picker.displayedValues = hours.toTypedArray()
                picker.wrapSelectorWheel = true
            }
            timePicker.findViewById<NumberPicker>(Resources.getSystem().getIdentifier("minute", "id", "android"))!!.let { picker ->
                if (picker.value >= minutes.size) {
                    picker.value = minutes.size - 1
                }
                picker.displayedValues = null
                picker.minValue = 0
                picker.maxValue = minutes.size - 1
                picker.displayedValues = minutes.toTypedArray()
                picker.wrapSelectorWheel = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resets hours to the whole day, then drops the hours after the cap's hour, but only when the
     * last date is selected; a 17:05 cap leaves 00 to 17. The minutes for the current hour are
     * then recomputed, and both wheels are applied again.
     */
    private fun updateTimePickerHours(selectedDateIndex: Int) {
        hours = (0..23).map { if (it < 10) "0$it" else "$it" }
        if (selectedDateIndex == datesList.size - 1) {
            val maxAllowTime = Calendar.getInstance()
            maxAllowTime.time = getMaxAllowTime()
            val maxAllowedHour = maxAllowTime.get(Calendar.HOUR_OF_DAY)
            hours = hours.filter { it.toInt() <= maxAllowedHour }
        }
        updateTimePickerMinutes()
        dialog?.findViewById<TimePicker>(R.id.pick_time_date_picker)?.let { picker ->
            setTimePickerInterval(picker)
        }
    }

    private fun updateTimePickerMinutes() {
        // Starts again from all four steps, so a cap left from an earlier hour or date is not
        // carried over.
        minutes = (0..45 step TIME_PICKER_INTERVAL).map { if (it == 0) "00" else "$it" }
        val hour = dialog?.findViewById<TimePicker>(R.id.pick_time_date_picker)?.let { it.getComputedHour() } ?: 0
        val maxAllowTime = Calendar.getInstance()
        maxAllowTime.time = getMaxAllowTime()
        val maxAllowedMinute = maxAllowTime.get(Calendar.MINUTE)
        // Minutes are capped only at the last listed hour of the last date. With a 17:20 cap, hour
        // 17 offers 00 and 15.
        if (hour == hours.last().toInt() && dialog?.findViewById<NumberPicker>(R.id.pick_date_date_picker)?.value == datesList.size - 1) {
            minutes = minutes.filter { it.toInt() <= maxAllowedMinute }
        }
        dialog?.findViewById<TimePicker>(R.id.pick_time_date_picker)?.let { picker ->
            setTimePickerInterval(picker)
        }
    }

}
