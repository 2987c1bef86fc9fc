/*
 * Maps a list position to a key by passing items[p1] to key. An out-of-range position throws.
 */
package com.bradelor.ordo.ui.tpl

import com.bradelor.ordo.core.TemplateRowView

class ItemKeyLambda(
  private val key: Function1<Any,Any>,
  private val items: List<TemplateRowView>
) : Function1<Int,Any> {
  override fun invoke(p1: Int) = key(items[p1])
}
