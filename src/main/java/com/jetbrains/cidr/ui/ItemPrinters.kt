package com.jetbrains.cidr.ui

/**
 * Renders one kind of list item into a [ComponentRenderer]; [BaseListRenderer] asks each printer in
 * turn and lets the first that [canRender] the item draw it.
 */
interface ItemPrinter {
  fun canRender(item: Any?): Boolean = true

  fun ComponentRenderer.render(item: Any?, state: ItemState, isValid: Boolean)
}

/**
 * The class of items a printer accepts.
 */
interface ItemClassPrinterFilter<E> {
  val itemClass: Class<E>

  fun accepts(item: Any?): Boolean = itemClass.isInstance(item)
}

/**
 * Draws one value of a printer, for callers that pass it as an object.
 */
fun interface RenderValueFunction<E> {
  operator fun invoke(renderer: ComponentRenderer, value: E, state: ItemState)
}

/**
 * A printer for the items the filter accepts; any other item is left to the next printer.
 */
abstract class BaseItemPrinter<E>(private val filter: ItemClassPrinterFilter<E>) : ItemClassPrinter<E> {
  override val itemClass: Class<E>
    get() = filter.itemClass

  override fun accepts(item: Any?): Boolean = filter.accepts(item)

  override fun canRender(item: Any?): Boolean = accepts(item)
}
