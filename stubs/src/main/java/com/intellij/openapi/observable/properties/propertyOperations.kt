// Stand-in for the host platform's observable property operations of this package: two-way views of
// a property through a mapping.
@file:JvmName("PropertyOperations")
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable

/** A view that reads the property through [map] and writes to it through [backwardMap]. */
fun <T, R> ObservableMutableProperty<T>.transform(map: (T) -> R, backwardMap: (R) -> T): ObservableMutableProperty<R> {
  val source = this
  return object : ObservableMutableProperty<R> {
    override fun get(): R = map(source.get())
    override fun set(value: R) = source.set(backwardMap(value))
    override fun afterChange(listener: (R) -> Unit) = source.afterChange { listener(map(it)) }
    override fun afterChange(parentDisposable: Disposable?, listener: (R) -> Unit) =
      source.afterChange(parentDisposable) { listener(map(it)) }
  }
}

/** A view that reads the property through [map] and writes values to it as they are. */
fun <T> ObservableMutableProperty<T>.map(map: (T) -> T): ObservableMutableProperty<T> = transform(map) { it }
