// Stand-in for the Swift module engine's SwiftModuleIOCache: the application service keeping read Swift modules on disk.
package com.jetbrains.swift.codeinsight.resolve.module

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile

interface SwiftModuleIOCache {
  /** Where the file lies relative to the root of the module cache; the engine keeps the root, here there is none. */
  fun getRelativePathToRoot(file: VirtualFile): String? = null

  companion object {
    @JvmStatic
    fun getInstance(): SwiftModuleIOCache = ApplicationManager.getApplication().getService(SwiftModuleIOCache::class.java)
  }
}
