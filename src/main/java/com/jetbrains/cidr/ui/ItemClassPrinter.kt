/*
 * Casts the item to itemClass and calls renderValue or renderInvalid depending on validity; a null
 * item renders nothing.
 */
package com.jetbrains.cidr.ui

interface ItemClassPrinter<E> : ParametrizedItemPrinter<E>, ItemClassPrinterFilter<E> {
  override fun ComponentRenderer.render(item: Any?, state: ItemState, isValid: Boolean) {
    itemClass.cast(item)?.let {
      if (isValid) renderValue(it, state) else renderInvalid(it, state)
    }
  }
}
