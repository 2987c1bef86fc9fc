/*
 * Shows bundled legal documents from the legal.json asset as one settings page with a row of tabs.
 * LegalScreen reads and parses the asset a single time. Any failure to open or parse it leaves an
 * empty list, and the page then shows a load-failure message. Each tab sets the selected index.
 * The chosen document's blocks are sent by type to the heading, table or paragraph renderer, and
 * all three take their colors from OrdoTokens.
 */
package com.bradelor.ordo.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.ui.theme.OrdoTokens

/** 内置法务文本：从 assets/legal.json 读取，标题+段落+表格。 */
@Composable
fun LegalScreen(initialKey: String, onClose: () -> Unit) {
    val c = OrdoTokens.colors
    val context = LocalContext.current
    // Because remember has no keys, the asset is read once while this composable stays in the
    // composition. runCatching turns a missing file or a parse exception into an empty list.
    val docs = remember {
        runCatching {
            LegalPack.parse(
                context.assets.open("legal.json").bufferedReader().use { it.readText() }
            )
        }.getOrDefault(emptyList())
    }
    SettingsPage("隐私与条款", onClose) {
        if (docs.isEmpty()) {
            // 资源缺失/解析失败时明示。
            Text(
                "法务文本加载失败，请升级应用后重试", color = c.textTertiary, fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
            )
            // Returning here ends the page content early, so no tabs, divider or footer are drawn.
            return@SettingsPage
        }
        // indexOfFirst gives -1 when no document's key equals initialKey, and coerceAtLeast(0)
        // then opens the first document. For example, an unmatched key makes the -1 become 0.
        var idx by remember { mutableIntStateOf(docs.indexOfFirst { it.key == initialKey }.coerceAtLeast(0)) }

        // With horizontalScroll, a row of titles wider than the screen can be scrolled instead of
        // clipped.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The selected chip gets a brand background and white text. Tapping another chip
            // writes its index to idx, which recomposes the page with that document.
            docs.forEachIndexed { i, d ->
                Text(
                    d.title,
                    color = if (idx == i) Color.White else c.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (idx == i) c.brand else c.bgInput)
                        .clickable { idx = i }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
        HorizontalDivider(color = c.divider, modifier = Modifier.padding(top = 12.dp))
        // getOrNull returns null for an index outside docs, and then no blocks are drawn.
        val doc = docs.getOrNull(idx)
        // A block whose type is neither "h" nor "table" is drawn as a paragraph.
        doc?.blocks?.forEach { b ->
            when (b.type) {
                "h" -> HeadingBlock(b)
                "table" -> TableBlock(b)
                else -> ParagraphBlock(b)
            }
        }
        Text(
            "更新与生效日期以文首标注为准；如有疑问请联系开发者。",
            color = c.textTertiary, fontSize = 11.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
        )
    }
}

@Composable
private fun HeadingBlock(b: LegalBlock) {
    val c = OrdoTokens.colors
    // Level 1 maps to 18sp and level 2 to 16sp. Any other level, such as 0 or 3, gets 14sp.
    val size = when (b.level) { 1 -> 18; 2 -> 16; else -> 14 }
    Text(
        b.text, color = c.textPrimary, fontSize = size.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 6.dp),
    )
}

@Composable
private fun ParagraphBlock(b: LegalBlock) {
    val c = OrdoTokens.colors
    Text(
        b.text, color = c.textSecondary, fontSize = 13.sp, lineHeight = 21.sp,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    )
}

@Composable
private fun TableBlock(b: LegalBlock) {
    val c = OrdoTokens.colors
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(c.bgInput)
            .padding(8.dp)
    ) {
        // Every cell has weight 1f, so a row's width is split evenly among its own cells. Header
        // and body columns line up only when they have the same number of cells.
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            b.head.forEach { cell ->
                Text(cell, color = c.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            }
        }
        b.rows.forEach { row ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                row.forEach { cell ->
                    Text(cell, color = c.textTertiary, fontSize = 11.sp, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
