/*
 * Wraps calls into the macOS Foundation bridge. withNSAutoreleasePool drains its pool in finally,
 * so objects autoreleased by the block are freed even when it throws. runSafely logs any Throwable
 * as a warning and returns null instead. The two map helpers walk an NSArray or NSDictionary by
 * index and keep only entries whose transforms return non-null.
 */
package com.jetbrains.cidr

import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID
import com.jetbrains.cidr.execution.deviceSupport.OCDeviceLog

/**
 * Collection of useful wrappers for classes from `com.intellij.ui.mac.foundation` package.
 */
object FoundationUtil {
  @JvmStatic
  inline fun <R> withNSAutoreleasePool(function: () -> R): R {
    val pool = Foundation.NSAutoreleasePool()
    try {
      return function()
    }
    finally {
      pool.drain()
    }
  }

  @JvmStatic
  fun ID.toStringViaUTF8Safe(): String? {
    return runSafely { Foundation.toStringViaUTF8(this) }
  }

  @JvmStatic
  inline fun <R> runSafely(runnable: () -> R): R? {
    return try {
      runnable()
    }
    catch (e: Throwable) {
      OCDeviceLog.LOG.warn(e)
      null
    }
  }

  @JvmStatic
  inline fun <R : Any> mapNotNullNSArray(id: ID, transform: (ID) -> R?): List<R> {
    return buildList {
      val array = Foundation.NSArray(id)
      for (i in 0 until array.count()) {
        add(transform(array.at(i)) ?: continue)
      }
    }
  }

  @JvmStatic
  inline fun <K : Any, V : Any> mapNotNullNSDictionary(id: ID, transformKey: (ID) -> K?, transformValue: (ID) -> V?): Map<K, V> {
    return buildMap {
      val dictionary = Foundation.NSDictionary(id)
      val keys = dictionary.keys()
      for (i in 0 until keys.count()) {
        val key = keys.at(i)!!
        // A null mapped key or value drops the whole entry, and the value is looked up with the
        // original key ID, not the mapped key.
        val mappedKey = transformKey(key) ?: continue
        val value = dictionary.get(key)!!
        val mappedValue = transformValue(value) ?: continue
        put(mappedKey, mappedValue)
      }
    }
  }
}
