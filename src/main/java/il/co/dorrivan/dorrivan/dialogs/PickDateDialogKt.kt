/*
 * Reads and writes a TimePicker's hour and minute. From API 23 it uses the hour and minute
 * properties, and on older versions it uses currentHour and currentMinute, so callers get one
 * accessor pair on every version.
 */
@file:JvmName("PickDateDialogKt")

package il.co.dorrivan.dorrivan.dialogs

import android.os.Build
import android.widget.TimePicker

fun TimePicker.getComputedHour(): Int {
    return if (Build.VERSION.SDK_INT >= 23)
        this.hour
    else
        this.currentHour
}

fun TimePicker.setComputedHour(value: Int) {
    if (Build.VERSION.SDK_INT >= 23)
        this.hour = value
    else
        this.currentHour = value
}

fun TimePicker.getComputedMinute(): Int {
    return if (Build.VERSION.SDK_INT >= 23)
        this.minute
    else
        this.currentMinute
}

fun TimePicker.setComputedMinute(value: Int) {
    if (Build.VERSION.SDK_INT >= 23)
        this.minute = value
    else
        this.currentMinute = value
}
