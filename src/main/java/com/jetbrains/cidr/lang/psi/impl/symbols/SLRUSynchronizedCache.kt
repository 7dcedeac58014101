/*
 * Wraps an SLRU cache of lazily computed values behind a lock. Lookups and clearing run under the
 * lock, while each value is computed by its cached lazy holder outside it.
 */
package com.jetbrains.cidr.lang.psi.impl.symbols

import com.intellij.openapi.progress.util.AtomicCancelableLazyValue
import com.intellij.util.containers.SLRUCache

abstract class SLRUSynchronizedCache<K, V : Any>(protectedQueueSize: Int, probationalQueueSize: Int) {
  private val myCache = SLRUCache.create<K, AtomicCancelableLazyValue<V>>(protectedQueueSize, probationalQueueSize) { key ->
    AtomicCancelableLazyValue.createValue { createValue(key) }
  }

  abstract fun createValue(key: K): V

  operator fun get(key : K) : V {
    // Only the holder lookup is locked, so a slow createValue runs without holding the cache lock.
    val value = synchronized(myCache) { myCache[key] }
    return value.value
  }

  fun getIfCached(key : K) : V? {
    val value = synchronized(myCache) { myCache.getIfCached(key) }
    // A holder whose value is not yet computed yields null instead of triggering or waiting for
    // computation.
    return if (value == null || !value.isComputed) null else value.value
  }

  companion object {
    @JvmStatic
    fun<K, V : Any> new(protectedQueueSize: Int, probationalQueueSize: Int, newValueProducer: (K) -> V): SLRUSynchronizedCache<K, V> =
      object : SLRUSynchronizedCache<K, V>(protectedQueueSize, probationalQueueSize) {
        override fun createValue(key: K): V = newValueProducer(key)
      }
  }

  fun clear() {
    synchronized(myCache) {
      myCache.clear()
    }
  }
}
