// Stand-in for the Swift module engine's SwiftModuleIOCache: the application service keeping read Swift modules on disk.
package com.jetbrains.swift.codeinsight.resolve.module

import com.intellij.openapi.application.ApplicationManager

interface SwiftModuleIOCache {
  companion object {
    @JvmStatic
    fun getInstance(): SwiftModuleIOCache = ApplicationManager.getApplication().getService(SwiftModuleIOCache::class.java)
  }
}
