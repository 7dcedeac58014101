// Stand-in for the Swift module engine's SwiftModuleIOCacheImpl: the module cache kept under a folder named for the given
// version, with one folder per SDK version, architecture and SDK; the engine writes and reads the modules, not done here.
package com.jetbrains.swift.codeinsight.resolve.module

import com.intellij.openapi.vfs.VirtualFile

abstract class SwiftModuleIOCacheImpl(val cacheVersion: String) : SwiftModuleIOCache {
  /** Whether tests check the cache. */
  open val shouldBeTested: Boolean
    get() = true

  /** The SDK a cached module file was read for, from the folders it lies in. */
  abstract fun getSDKInfoByCachedFile(cachedFile: VirtualFile): SdkInfo
}
