/*
 * Turns a C header into one Swift library file for a module by asking SourceKit for the header's
 * Swift interface text.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve.c

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.swift.codeinsight.resolve.module.ModuleInfo
import com.jetbrains.swift.codeinsight.resolve.module.SwiftLibraryModuleFile
import com.jetbrains.swift.codeinsight.resolve.module.SwiftModuleContentImpl
import com.jetbrains.swift.sourcekitd.SourceKitServiceManager
import com.jetbrains.swift.swiftpm.SwiftPackageManagerLog
import java.io.File

object SwiftCHeaderConverter {
  fun readSwiftHeader(cHeader: File, moduleInfo: ModuleInfo, args: List<String> = emptyList()) : VirtualFile? {
    try {
      // Returns null when no SourceKit service is available.
      val sourceKit = SourceKitServiceManager.getInstance().sourceKit ?: return null
      // A null header text becomes empty content, so a file can still be produced that holds no
      // declarations.
      val text = sourceKit.getHeaderText(cHeader.absolutePath, moduleInfo.name, args) ?: ""
      return SwiftLibraryModuleFile.convertToVirtualFiles(moduleInfo, SwiftModuleContentImpl(text)).firstOrNull()
    }
    catch (e: Exception) {
      SwiftPackageManagerLog.LOG.warn("Failed to read Swift header", e)
      return null
    }
  }
}
