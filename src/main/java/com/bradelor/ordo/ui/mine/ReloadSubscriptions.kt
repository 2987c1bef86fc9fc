/*
 * Calls reload at once and returns its result, rather than a handler.
 */
package com.bradelor.ordo.ui.mine

fun reloadSubscriptions(viewModel: SubscriptionViewModel) = viewModel.reload()
