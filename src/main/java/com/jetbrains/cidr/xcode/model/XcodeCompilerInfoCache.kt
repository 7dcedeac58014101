/*
 * Holds compiler info results in a size-bounded map with synchronized access and records whether
 * it changed since the last snapshot. freeze copies the entries for saving and clears that flag,
 * thaw loads saved entries back without marking a change, and reset empties the cache and marks it
 * changed.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.util.containers.FixedHashMap
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import org.jetbrains.annotations.TestOnly
import java.util.Collections
import java.util.LinkedHashMap

open class XcodeCompilerInfoCache : CompilerInfoCache() {
  @Volatile
  var dirty = false
    private set

  override fun createCacheMap(): MutableMap<CompilerSettingsKey, CompilerInfoCache.Result> {
    return Collections.synchronizedMap(FixedHashMap(MAX_ENTRIES, 16, 0.75f, true))
  }

  // For unit test purposes
  @TestOnly
  fun getCache(): Map<CompilerSettingsKey, CompilerInfoCache.Result> {
    return myCache
  }

  @TestOnly
  fun unsafeFreeze(): Map<CompilerSettingsKey, CompilerInfoCache.Result>? {
    return freeze()
  }

  /**
   * Returns null when nothing changed, so callers can skip saving; the copy and the flag reset
   * both happen under myLock.
   */
  internal fun freeze(): Map<CompilerSettingsKey, CompilerInfoCache.Result>? {
    synchronized(myLock) {
      if (!dirty) {
        return null
      }
      val frozen = LinkedHashMap<CompilerSettingsKey, CompilerInfoCache.Result>(myCache.size)
      myCache.forEach { key, value ->
        if (value.error == null) {
          frozen[key] = value
        }
      }
      dirty = false
      return frozen
    }
  }

  internal fun thaw(entries: Map<CompilerSettingsKey, CompilerInfoCache.Result>) {
    myCache.putAll(entries)
  }

  /**
   * Setting dirty makes the next freeze return an empty snapshot instead of null.
   */
  internal fun reset() {
    myCache.clear()
    dirty = true
  }

  override fun cacheDidChange() {
    dirty = true
  }

  companion object {
    const val MAX_ENTRIES = 12288
  }
}
