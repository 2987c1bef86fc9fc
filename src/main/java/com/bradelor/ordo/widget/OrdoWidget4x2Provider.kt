/*
 * Binds the shared provider behaviour to the WIDE layout and its resource.
 */
package com.bradelor.ordo.widget

class OrdoWidget4x2Provider : OrdoWidgetProvider() {
    override val layout = WidgetLayout.WIDE
}
