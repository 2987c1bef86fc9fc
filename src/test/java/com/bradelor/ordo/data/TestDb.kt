package com.bradelor.ordo.data

import android.content.Context

/**
 * Robolectric gives each test a new files dir, while OrdoDatabase keeps its instance in a static
 * field: close and forget it so [OrdoDatabase.get] opens this test's file.
 */
internal fun resetOrdoDatabase(context: Context) {
    val field = OrdoDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as OrdoDatabase?)?.close()
    field.set(null, null)
}
