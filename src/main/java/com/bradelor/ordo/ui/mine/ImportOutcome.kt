package com.bradelor.ordo.ui.mine

import com.bradelor.ordo.core.ImportResult

/** 单次导入的结果 */
sealed interface ImportOutcome {
    /** 导入成功 */
    data class Done(val result: ImportResult) : ImportOutcome
    /** 备份文件超出上限 */
    data object TooLarge : ImportOutcome
    /** 读取失败 */
    data object ReadFailed : ImportOutcome
}
