// Stand-in for the host platform's ObservableProperty: a value whose changes can be listened to.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable

interface ObservableProperty<T> {
  fun get(): T

  operator fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): T = get()

  fun afterChange(listener: (T) -> Unit)

  /** The listener is dropped when [parentDisposable] is disposed. */
  fun afterChange(parentDisposable: Disposable?, listener: (T) -> Unit)
}
