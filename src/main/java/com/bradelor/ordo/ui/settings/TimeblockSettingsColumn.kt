/*
 * Renders the timeblock settings section: a caption, a hint line and a row of choice chips, one
 * for each entry of TIMEBLOCK_ALLOWED_MINUTES, labelled by timeblockMinutesLabel. Which chip is
 * selected comes only from the passed State, so a tap calls
 * ServiceLocator.settings.setTimeblockMinutes and the highlight moves once that State holds the
 * new value.
 */
package com.bradelor.ordo.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.TIMEBLOCK_ALLOWED_MINUTES
import com.bradelor.ordo.core.timeblockMinutesLabel
import com.bradelor.ordo.ui.theme.OrdoColors

@Composable
fun ColumnScope.InteractionTimeblockCardContent(c: OrdoColors, timeblockMinutes: androidx.compose.runtime.State<Int>) {
    Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp)) {
        Text("时间段", color = c.textTertiary, fontSize = 12.sp)
        Text(
            "拖进今日时间线的小时格时，默认排多久",
            modifier = Modifier.padding(top = 2.dp),
            color = c.textTertiary,
            fontSize = 11.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A chip is selected only if its value equals the current minutes exactly, so a stored
            // value outside the list leaves every chip unselected. Each click lambda captures its
            // own m and writes that value.
            TIMEBLOCK_ALLOWED_MINUTES.forEach { m ->
                ChoiceChip(timeblockMinutesLabel(m), m == timeblockMinutes.value, { ServiceLocator.settings.setTimeblockMinutes(m) }, modifier = Modifier.padding(end = 6.dp))
            }
        }
    }
}
