/*
 * Maps each settings group to its screen and supplies the building blocks those screens share.
 * These are a page scaffold with back handling, rounded cards, rows, trailing values and glyphs,
 * and choice chips. SettingsPage owns the back path and the scrolling, SettingsCard groups rows,
 * and SettingsRow takes trailing content such as SettingsValue, SettingsChevron or SettingsIcon.
 * Colours are read from OrdoTokens.colors inside each composable.
 */
package com.bradelor.ordo.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color.Companion.Unspecified
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.core.SettingsGroup
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens

/** 设置大类入口：按 [initialGroup] 打开对应子页，关闭回到上一页。 */
@Composable
fun SettingsRoute(initialGroup: SettingsGroup, onBack: () -> Unit) {
    // Each SettingsGroup value opens its own screen, and all of them get the same onBack, so
    // closing any screen returns to the caller.
    when (initialGroup) {
        SettingsGroup.APPEARANCE -> AppearanceSettingsScreen(onBack)
        SettingsGroup.INTERACTION -> InteractionSettingsScreen(onBack)
        SettingsGroup.REMINDER -> ReminderSettingsScreen(onBack)
        SettingsGroup.DATA -> DataSettingsScreen(onBack)
        SettingsGroup.AGENT -> AgentSettingsScreen(onBack)
        SettingsGroup.ABOUT -> AboutSettingsScreen(onBack)
    }
}

/** 设置子页骨架：顶栏（‹ 返回 + 标题）+ 可滚动内容。返回键同样走 [onClose]。 */
@Composable
fun SettingsPage(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val c = OrdoTokens.colors
    // System back and the ‹ 返回 button both call onClose, so a page closes the same way by either
    // route.
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(c.bgPage)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The minimum height keeps the back button's tap area at Dimens.touchRow, whatever the
            // text size.
            Box(
                Modifier.heightIn(min = Dimens.touchRow).clickable(onClick = onClose).padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) { Text("‹ 返回", color = c.brand, fontSize = 14.sp) }
            Text(title, color = c.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Medium)
        }
        // Only start padding is set here, and SettingsCard adds its own 16dp end padding, so cards
        // are inset evenly. The scroll comes before the padding, so the padding scrolls with the
        // content.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, bottom = 24.dp),
            content = content,
        )
    }
}

/** 圆角白卡，行之间由调用方自己画分隔线。 */
@Composable
fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    // The clip comes before the background, so the card colour is drawn with rounded corners.
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp, end = 16.dp)
            .clip(RoundedCornerShape(12.dp)).background(OrdoTokens.colors.bgCard),
        content = content,
    )
}

/** 设置行：左标题 + 灰说明，右侧 [trailing]；给了 [onClick] 整行可点。 */
@Composable
fun SettingsRow(
    title: String,
    description: String = "",
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val c = OrdoTokens.colors
    // clickable is applied before heightIn and padding, so the whole padded row responds to taps.
    // Without onClick, an empty Modifier leaves the row inert.
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = 52.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column take the spare width and pushes trailing to the end.
        Column(Modifier.weight(1f)) {
            Text(title, color = c.textPrimary, fontSize = 15.sp)
            // An empty description adds no second line and no top gap.
            if (description.isNotEmpty()) {
                Text(description, color = c.textTertiary, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
            }
        }
        trailing()
    }
}

/** 行尾的值文字；默认三级灰。 */
@Composable
fun SettingsValue(text: String, color: Color = Unspecified) {
    // Unspecified means no colour was given and becomes textTertiary; any other colour is used
    // unchanged.
    Text(
        text,
        color = if (color == Unspecified) OrdoTokens.colors.textTertiary else color,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 8.dp),
    )
}

/** 行尾箭头 `›`。 */
@Composable
fun SettingsChevron() {
    Text("›", color = OrdoTokens.colors.textTertiary, fontSize = 16.sp, modifier = Modifier.padding(start = 6.dp))
}

/** 进入下一层的箭头，与 [SettingsChevron] 同形。 */
@Composable
fun SettingsNavArrow() = SettingsChevron()

/** 行尾小图标（文字字形）。 */
@Composable
fun SettingsIcon(name: String) {
    // Only "lock" has its own glyph; every other name, including an unknown one, shows a bullet.
    val glyph = when (name) {
        "lock" -> "🔒"
        else -> "•"
    }
    Text(glyph, color = OrdoTokens.colors.textTertiary, fontSize = 14.sp, modifier = Modifier.padding(start = 8.dp))
}

/** 胶囊选项；不可用时灰显且不可点。 */
@Composable
fun ChoiceChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = OrdoTokens.colors
    // The caller's modifier goes first, so its size and padding sit outside the chip's clip,
    // background and tap area.
    Box(
        modifier
            .clip(RoundedCornerShape(Dimens.radiusChip))
            .background(if (selected) c.brand else c.bgInput)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = when {
                // selected is checked before enabled, so a selected chip keeps white text even
                // when disabled. Only an unselected, disabled chip gets the faded colour.
                selected -> Color.White
                enabled -> c.textSecondary
                else -> c.textTertiary.copy(alpha = 0.5f)
            },
            fontSize = 12.sp,
        )
    }
}
