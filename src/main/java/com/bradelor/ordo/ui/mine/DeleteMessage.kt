/*
 * Shows the confirmation text naming the subscription to be deleted, and says that tasks already
 * imported from it are kept.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.data.entity.SubscriptionEntity
import com.bradelor.ordo.ui.theme.OrdoColors

@Composable
internal fun DeleteMessage(
    deleteTarget: SubscriptionEntity,
    colors: OrdoColors,
) {
    Text(
        "「${deleteTarget.name}」将被删除，已导入的任务会保留。",
        color = colors.textSecondary,
        fontSize = 14.sp,
    )
}
