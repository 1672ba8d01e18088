/*
 * Renders a button label for the arrive-by time: the chosen time formatted with the given pattern,
 * or a prompt string when none is set.
 */
package com.dratara.nav.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dratara.nav.R
import java.text.SimpleDateFormat
import java.util.Date

internal class ArriveByText(
    private val fmt: SimpleDateFormat,
    private val arriveByTime: MutableState<Long?>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
        // Reading arriveByTime.value here makes the label recompose when it changes; the value is
        // taken as epoch milliseconds.
        Text(
            text = if (arriveByTime.value != null) fmt.format(Date(arriveByTime.value!!)) else stringResource(id = R.string.arrive_by_set),
        )
    }
}
