/*
 * Keeps a single compiler-info cache in memory, creating it lazily on first request. Resetting
 * swaps in a fresh cache, and nothing is ever written out.
 */
package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache

class InMemoryXcodeCompilerInfoCacheManager : XcodeCompilerInfoCacheManager {
  private var infoCache: CompilerInfoCache? = null

  /**
   * Reads the field into a local once, so the null check and the returned value refer to the same
   * cache.
   */
  override fun getCompilerInfoCache(): CompilerInfoCache
    {
      val savedCache = infoCache
      if (savedCache == null) {
        val cache = CompilerInfoCache()
        infoCache = cache
        return cache
      }
      else {
        return savedCache
      }
    }

  /**
   * No-op: the cache lives only in memory.
   */
  override fun serializeCache() {
  }

  override fun reset() {
    // Installs a new empty cache instead of clearing to null, so the next `getCompilerInfoCache`
    // returns this instance.
    infoCache = CompilerInfoCache()
  }
}
