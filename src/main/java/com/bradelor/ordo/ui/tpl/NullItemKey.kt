/*
 * A single shared function object that returns null for every argument, of any type.
 */
package com.bradelor.ordo.ui.tpl

object NullItemKey : Function1<Any?,Nothing?> {
  override fun invoke(p1: Any?) = null
}
