package com.bradelor.ordo.ui.list

// Default content type for the list items: always null.
class ListTabContentDefaultKey : Function1<Any?, Nothing?> {
    /**
     * Ignores the item, so every list element gets the same null type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = ListTabContentDefaultKey()
    }
}
