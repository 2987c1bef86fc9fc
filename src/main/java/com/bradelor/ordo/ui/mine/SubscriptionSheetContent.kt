/*
 * Lays out a subscription's input fields in a column: a one-line name field, a multi-line source
 * field and a fixed hint text. Both fields read from and write straight to `MutableState` objects
 * that the caller owns, so the caller sees each edit at once. Every change is cut to a maximum
 * length before it is stored.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.data.entity.SUB_NAME_MAX
import com.bradelor.ordo.ui.theme.OrdoColors

@Composable
internal fun SubscriptionSheetContent(
    colors: OrdoColors,
    nameInput: MutableState<String>,
    sourceInput: MutableState<String>,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // `take(SUB_NAME_MAX)` keeps only the first `SUB_NAME_MAX` characters, so pasting a longer
        // name stores just that prefix and the field never holds more.
        OutlinedTextField(
            value = nameInput.value,
            onValueChange = { nameInput.value = it.take(SUB_NAME_MAX) },
            modifier = Modifier.fillMaxWidth(),
            readOnly = false,
            textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
            placeholder = { SubscriptionSheetNamePlaceholder(colors) },
            singleLine = true,
        )
        // Source text is capped at 60000 characters, so pasting 70000 characters keeps the first
        // 60000. The field shows 3 to 8 lines and scrolls past that.
        OutlinedTextField(
            value = sourceInput.value,
            onValueChange = { sourceInput.value = it.take(60000) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            readOnly = false,
            textStyle = LocalTextStyle.current.copy(fontSize = 13.sp),
            placeholder = { SubscriptionSheetSourcePlaceholder(colors) },
            singleLine = false,
            maxLines = 8,
            minLines = 3,
        )
        // Fixed explanatory text under the fields, drawn small in the tertiary text colour.
        Text(
            text = "地址订阅会立刻拉取一次；粘贴文本直接导入，之后没有地址可刷新。平时不联网，只有点「立即刷新」才拉取。",
            modifier = Modifier.padding(top = 8.dp),
            color = colors.textTertiary,
            fontSize = 11.sp,
        )
    }
}
