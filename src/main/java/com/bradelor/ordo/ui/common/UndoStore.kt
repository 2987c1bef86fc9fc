package com.bradelor.ordo.ui.common

/**
 * One-slot storage for a pending delete-undo. A ViewModel stashes the [DeletedBundle] here and
 * later [take]s it to undo.
 */
class UndoStore {
    /**
     * Volatile makes each write visible to reads from other threads.
     */
    @Volatile
    private var bundle: DeletedBundle? = null

    /** Overwrite any pending bundle with [next] — only the most recent delete is undoable. */
    fun remember(next: DeletedBundle) {
        bundle = next
    }

    /** The pending bundle, without clearing it. Non-null ⇒ an undo is available. */
    fun peek(): DeletedBundle? = bundle

    /** Return and clear the pending bundle so the caller can restore those rows. */
    fun take(): DeletedBundle? {
        val pending = bundle
        // A later take() then returns null, so a bundle is handed out once.
        bundle = null
        return pending
    }

    /** Drop the pending bundle. */
    fun clear() {
        bundle = null
    }

    fun hasPending(): Boolean = bundle != null
}
