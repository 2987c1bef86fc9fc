/*
 * Placeholder shown as a lazy list item when the user has no subscriptions, telling them they can
 * add a calendar address or paste .ics text.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.ui.theme.OrdoColors

/**
 * 订阅列表为空时的提示。
 */
@Composable
fun LazyItemScope.EmptySubscriptionsHint(colors: OrdoColors) {
    // Full width together with centered alignment centers the text across the list, and the 32dp
    // vertical padding gives the empty list some height.
    Text(
        "还没有订阅。可以添加日历地址，或直接粘贴 .ics 文本。",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        color = colors.textTertiary,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}
