/*
 * Maps a list position to a content type by passing items[p1] to contentType. A position outside
 * items throws.
 */
package com.bradelor.ordo.ui.tpl

import com.bradelor.ordo.core.TemplateRowView

class ItemContentTypeLambda(
  private val contentType: Function1<Any,Any>,
  private val items: List<TemplateRowView>
) : Function1<Int,Any> {
  override fun invoke(p1: Int) = contentType(items[p1])
}
