// Stand-in for the Swift module engine's SwiftModuleIOCacheImpl: the module cache kept under a folder named for the given
// version, with one folder per SDK version, architecture and SDK; the engine writes and reads the modules, not done here.
package com.jetbrains.swift.codeinsight.resolve.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.CidrZipBackedCache

abstract class SwiftModuleIOCacheImpl(val cacheVersion: String)
  : CidrZipBackedCache<VirtualFile, Any, Any>(FileUtil.join("SwiftModules", cacheVersion), null, 1), SwiftModuleIOCache {
  /** Whether tests check the cache. */
  override val shouldBeTested: Boolean
    get() = true

  /** The SDK a cached module file was read for, from the folders it lies in. */
  abstract fun getSDKInfoByCachedFile(cachedFile: VirtualFile): SdkInfo

  override fun getRelativePath(key: VirtualFile): String? = getRelativePathToRoot(key)

  /** The engine reads a module from its folder; none is read here. */
  override fun readValue(dir: VirtualFile, key: VirtualFile): Any? = null

  /** The engine writes a module into its folder; nothing is written here. */
  override fun writeValue(dir: VirtualFile, project: Project, key: VirtualFile, value: Any) {}

  override fun getSavingProgressTitle(): String = "Saving Swift modules"
}
