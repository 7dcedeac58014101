/*
 * Factory helpers that build class filters and BaseItemPrinter instances. Callers supply either a
 * class or a reified type, plus a rendering lambda or a RenderValueFunction.
 */
package com.jetbrains.cidr.ui

inline fun <reified T> filterByClass(): ItemClassPrinterFilter<T> = filterByClass(T::class.java)

fun <T> filterByClass(clazz: Class<T>): ItemClassPrinterFilter<T> {
  return object : ItemClassPrinterFilter<T> {
    override val itemClass = clazz
  }
}

inline fun <reified E> printerFor(
  noinline renderValueFunction: ComponentRenderer.(value: E, state: ItemState) -> Unit,
): BaseItemPrinter<E> {
  return printerFor(E::class.java , renderValueFunction)
}

/**
 * The anonymous printer sends every renderValue call to the lambda, with this renderer as the
 * receiver.
 */
fun <E> printerFor(
  clazz: Class<E>,
  renderValueFunction: ComponentRenderer.(value: E, state: ItemState) -> Unit,
): BaseItemPrinter<E> {
  return object : BaseItemPrinter<E>(filterByClass(clazz)) {
    override fun ComponentRenderer.renderValue(value: E, state: ItemState) {
      renderValueFunction(this, value, state)
    }
  }
}

/**
 * Wraps a RenderValueFunction in a receiver lambda so it can reuse the lambda-based overload.
 */
fun <E> printerFor(
  clazz: Class<E>,
  renderValueFunction: RenderValueFunction<E>,
): BaseItemPrinter<E> {
  return printerFor(clazz) { value, state ->
    renderValueFunction(this, value, state)
  }
}
