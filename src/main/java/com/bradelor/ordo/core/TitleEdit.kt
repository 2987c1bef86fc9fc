/*
 * Normalizes inline title input and decides whether an edit is blank, unchanged or saved.
 */
package com.bradelor.ordo.core

/**
 * 标题输入归一：把输入里的换行 / 制表压成单个空格再 trim。
 */
fun normalizeTitleInput(raw: String): String =
    raw.replace(Regex("[\\r\\n\\t]+"), " ").trim()

/** 归一后是否为空白。 */
fun isBlankTitleInput(raw: String): Boolean = normalizeTitleInput(raw).isEmpty()

/** 内联标题编辑的保存判定：空白 → Blank，与原标题（归一后）相同 → Unchanged，
 *  否则 → Save(归一标题)。 */
fun decideTitleCommit(original: String, input: String): TitleCommit {
    val t = normalizeTitleInput(input)
    if (t.isEmpty()) return TitleCommit.Blank
    // The original is normalized too, so "Buy milk" against the input "Buy\nmilk " is Unchanged.
    if (t == normalizeTitleInput(original)) return TitleCommit.Unchanged
    return TitleCommit.Save(t)
}
