/*
 * Draws a sub-page header row. On the left is a tappable back label, in the middle a title that
 * takes the remaining width, and on the right either a tappable trailing label or an empty spacer.
 * The caller supplies both click handlers. The trailing slot becomes tappable only when
 * trailingText is non-empty.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens

@Composable
fun MineSubHead(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    backText: String = "‹ 返回",
    trailingText: String = "",
    onTrailingClick: () -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The min height and the padding sit inside the clickable, so the whole padded area is the
        // tap target. The semantics description gives screen readers a fixed label that does not
        // depend on backText.
        Box(
            modifier = Modifier
                .heightIn(min = Dimens.touchRow)
                .clickable(onClick = onBack)
                .padding(horizontal = 12.dp)
                .semantics { contentDescription = "返回我的" },
            contentAlignment = Alignment.Center,
        ) {
            Text(text = backText, color = OrdoTokens.colors.brand, fontSize = 14.sp)
        }
        // weight(1f) gives the title all width left after the two side slots, so a long title
        // stays between them instead of pushing them off the row.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = OrdoTokens.colors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        // An empty trailingText, which is the default, drops the trailing action entirely, and
        // onTrailingClick can then never fire.
        if (trailingText.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .heightIn(min = Dimens.touchRow)
                    .clickable(onClick = onTrailingClick)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = trailingText, color = OrdoTokens.colors.brand, fontSize = 14.sp)
            }
        } else {
            // With 12 dp padding on each side the spacer reserves about 24 dp where the trailing
            // label would be.
            Spacer(Modifier.padding(horizontal = 12.dp))
        }
    }
}
