// Stand-in for the host platform's ResettableLazy: a lazy value that can be dropped and computed again.
package com.intellij.util

interface ResettableLazy<T> {
  fun getValue(): T

  fun reset()
}

fun <T> resettableLazy(initializer: () -> T): ResettableLazy<T> = object : ResettableLazy<T> {
  @Volatile
  private var holder: Lazy<T> = lazy(initializer)

  override fun getValue(): T = holder.value

  override fun reset() {
    holder = lazy(initializer)
  }
}
