/*
 * Fallback printer that sends valid items to renderValue and invalid ones to renderInvalid.
 */
package com.jetbrains.cidr.ui

object DefaultItemPrinter : ParametrizedItemPrinter<Any?> {
    override fun ComponentRenderer.render(item: Any?, state: ItemState, isValid: Boolean) {
        if (isValid) {
            renderValue(item, state)
        } else {
            renderInvalid(item, state)
        }
    }
}
