/*
 * Binds the shared provider behaviour to the COMPACT layout and its resource.
 */
package com.bradelor.ordo.widget

/**
 * Compact 2x2 variant.
 */
class OrdoWidget2x2Provider : OrdoWidgetProvider() {
    override val layout = WidgetLayout.COMPACT
}
