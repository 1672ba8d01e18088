package com.dratara.nav.ui.map

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Shows the clock time (HH:mm) reached after secRemaining seconds from now. */
internal fun updateArrivalTime(arrivalTime: MutableState<String>, secRemaining: Long) {
    // 24-hour clock with no date: 5400 seconds from 23:00 shows 00:30.
    arrivalTime.value = SimpleDateFormat("HH:mm", Locale.getDefault())
        .format(Date(System.currentTimeMillis() + secRemaining * 1000))
}
