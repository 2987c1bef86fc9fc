/*
 * Outcome of saving an inline title edit; decideTitleCommit picks one of the three cases.
 */
package com.bradelor.ordo.core

/**
 * 标题内联编辑的保存判定结果。
 */
sealed interface TitleCommit {
    /** 归一后与原标题相同。 */
    data object Unchanged : TitleCommit

    /** 归一后为空白。 */
    data object Blank : TitleCommit

    data class Save(val title: String) : TitleCommit
}
