package com.bradelor.ordo.ui.common

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.bradelor.ordo.core.UiPrefs

/**
 * App-wide UI preferences for composables without a ViewModel. Defaults to a plain [UiPrefs]
 * when nothing is provided.
 */
val LocalUiPrefs: ProvidableCompositionLocal<UiPrefs> = compositionLocalOf { UiPrefs() }
