package com.bradelor.ordo.ui.theme

import androidx.compose.runtime.Composable

object OrdoTokens {
    val colors: OrdoColors
        /**
         * Reads the CompositionLocal on each access, so callers must be in composition.
         */
        @Composable get() = LocalOrdoColors.current
    // Dimens e Motion: NON wrappati -- costanti, uso diretto
    // OrdoTokens.colors.brand, Dimens.md, Motion.base()
}
