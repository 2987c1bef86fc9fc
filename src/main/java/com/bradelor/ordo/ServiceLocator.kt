package com.bradelor.ordo

import com.bradelor.ordo.data.OrdoRepository
import com.bradelor.ordo.data.OrdoSettings
import com.bradelor.ordo.ui.common.RepoUndoPort
import com.bradelor.ordo.ui.common.UndoPort
import com.bradelor.ordo.ui.common.UndoStore

/**
 * 轻量手动 DI：持有 [repo]、[settings] 和 [undoStore]。
 */
object ServiceLocator {
    /**
     * Set in OrdoApp.onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var repo: OrdoRepository
    lateinit var settings: OrdoSettings
    val undoStore: UndoStore = UndoStore()

    /**
     * Undo 用的 port：首次访问时用 RepoUndoPort 包装 [repo]。
     */
    val undoPort: UndoPort by lazy { RepoUndoPort(repo) }
}
