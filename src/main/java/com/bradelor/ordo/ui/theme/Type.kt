package com.bradelor.ordo.ui.theme

import androidx.compose.material3.Typography

/**
 * 主题字体：沿用 Material 3 默认字号档；各组件按需直接给 fontSize。
 */
val ordoTypography = Typography()
