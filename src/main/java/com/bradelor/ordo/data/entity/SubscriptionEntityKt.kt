@file:JvmName("SubscriptionEntityKt")

package com.bradelor.ordo.data.entity

const val SUB_MAX = 30

const val SUB_NAME_MAX = 40

/**
 * Also the first entry of SUB_COLORS, and the subscription's default colour.
 */
const val SUB_COLOR_DEFAULT = "brand"

/** Colours a subscription can be given. */
val SUB_COLORS: List<String> = listOf("brand", "success", "warning", "danger")
