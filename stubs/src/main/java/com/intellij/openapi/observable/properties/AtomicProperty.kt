// Stand-in for the host platform's AtomicProperty: a thread-safe observable value; listeners run on
// the thread that changes it.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

open class AtomicProperty<T>(private val initial: T) : ObservableMutableProperty<T> {
  private val value = AtomicReference(initial)
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun get(): T = value.get()

  override fun set(value: T) {
    this.value.set(value)
    fireChanged(value)
  }

  fun updateAndGet(update: (T) -> T): T {
    val result = value.updateAndGet(update)
    fireChanged(result)
    return result
  }

  fun getAndSet(newValue: T): T {
    val old = value.getAndSet(newValue)
    fireChanged(newValue)
    return old
  }

  fun reset() = set(initial)

  private fun fireChanged(newValue: T) = listeners.forEach { it(newValue) }

  override fun afterChange(listener: (T) -> Unit) {
    listeners.add(listener)
  }

  override fun afterChange(parentDisposable: Disposable?, listener: (T) -> Unit) {
    listeners.add(listener)
    if (parentDisposable != null) Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
  }
}
