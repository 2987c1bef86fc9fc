package com.bradelor.ordo.ui.edit

import androidx.compose.runtime.Composable
import com.bradelor.ordo.core.presetRule
import com.bradelor.ordo.ui.theme.OrdoTokens

// Repeat-rule chip row; chips are only enabled once the task has a due time.
@Composable
private fun RepeatChips(state: TaskEditUiState, onPick: (String) -> Unit) {
    // List order sets chip order; only the keys reach onPick and presetRule, so labels can change
    // without affecting rules.
    val options = listOf("不重复" to "none", "每天" to "day", "每周" to "week", "每月" to "month", "每年" to "year", "自定义…" to "custom")
    options.forEach { (label, key) ->
        // "custom" is shown as selected while the custom rule editor is expanded
        val selected = if (key == "custom") state.repeatExpanded else presetRule(key) == state.repeatRule
        // A dueAt of zero or less disables every chip, including custom.
        ChoiceChip(label, selected, OrdoTokens.colors.brand, state.dueAt > 0L) { onPick(key) }
    }
}
