package com.bradelor.ordo.data

import android.content.Context
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.TAB_SLOT4_DEFAULT
import com.bradelor.ordo.core.TAB_SLOT5_DEFAULT
import com.bradelor.ordo.data.migration.OrdoSchemaV2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Robolectric gives each test a new files dir, while OrdoDatabase keeps its instance in a static
 * field: close and forget it so [OrdoDatabase.get] opens this test's file.
 */
internal fun resetOrdoDatabase(context: Context) {
    val field = OrdoDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as OrdoDatabase?)?.close()
    field.set(null, null)
}

/** Empties every table and puts back the default categories, as a fresh install has them. */
internal fun emptyOrdoDatabase(context: Context) {
    runBlocking(Dispatchers.IO) {
        OrdoDatabase.get(context).run { clearAllTables(); openHelper.writableDatabase.execSQL(OrdoSchemaV2.SEED_CATEGORIES) }
    }
}

/** The database and the settings outlive a test in this JVM: put them back as after a fresh install. */
internal fun resetToFreshInstall(context: Context) {
    emptyOrdoDatabase(context)
    ServiceLocator.settings.setTabbar(TAB_SLOT4_DEFAULT, TAB_SLOT5_DEFAULT)
}
