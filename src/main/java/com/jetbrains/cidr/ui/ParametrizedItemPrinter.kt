/*
 * Default rendering: each value goes through convertValue, then is appended as normal text or as
 * an error.
 */
package com.jetbrains.cidr.ui

interface ParametrizedItemPrinter<E> : ItemPrinter {
  fun ComponentRenderer.renderValue(value: E, state: ItemState) {
    appendValue(convertValue(value, state), state)
  }

  fun ComponentRenderer.renderInvalid(value: E, state: ItemState) {
    appendError(convertValue(value, state), state)
  }

  /**
   * Returns the item unchanged by default; override it to change what both rendering paths
   * display.
   */
  fun convertValue(item: E, state: ItemState): Any? = item
}
