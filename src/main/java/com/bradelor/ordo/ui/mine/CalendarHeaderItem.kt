/*
 * Draws the header of the subscription list: a bold title over a smaller subtitle on the left, and
 * a close text action on the right that calls onDismiss. As a LazyItemScope extension, it is
 * emitted as one item of a lazy list.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.ui.theme.OrdoColors

/**
 * 订阅列表的头部：标题 + 关闭按钮。
 */
@Composable
fun LazyItemScope.CalendarHeaderItem(
    colors: OrdoColors,
    onDismiss: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the text column take all width the close action leaves, which pushes that
        // action to the row's right end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "订阅日历",
                color = colors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "从 .ics 链接订阅，自动导入事件",
                modifier = Modifier.padding(top = 2.dp),
                color = colors.textTertiary,
                fontSize = 12.sp,
            )
        }
        // The size is passed as a plain number, and tapping only forwards to onDismiss.
        SheetTextAction("关闭", colors.textSecondary, fontSize = 13) { onDismiss() }
    }
}
