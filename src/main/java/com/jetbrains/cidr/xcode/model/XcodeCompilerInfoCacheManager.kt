/*
 * Exposes the compiler info cache, along with operations to serialize and reset it.
 */
package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache

interface XcodeCompilerInfoCacheManager {
  fun getCompilerInfoCache(): CompilerInfoCache

  fun serializeCache()
  fun reset()
}
