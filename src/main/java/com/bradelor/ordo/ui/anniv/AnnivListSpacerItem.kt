/*
 * Adds a blank spacer of the theme's lg height as an item inside the anniversary lazy list.
 */
package com.bradelor.ordo.ui.anniv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bradelor.ordo.ui.theme.Dimens

/** 纪念日列表中的间距 Item。 */
@Composable
fun LazyItemScope.AnnivListSpacerItem() {
    Spacer(Modifier.height(Dimens.lg))
}
