/*
 * Wraps the single Swift file converted from a C target's header as a library module that still
 * reports itself as a source module.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve.c

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.codeinsight.resolve.SwiftLibraryModule
import com.jetbrains.swift.codeinsight.resolve.module.ModuleInfo

class SwiftPackageManagerCTargetModule(moduleInfo: ModuleInfo,
                                       configuration: OCResolveConfiguration,
                                       swiftHeader: VirtualFile)
  : SwiftLibraryModule(moduleInfo, configuration, listOf(swiftHeader)) {
  override fun isSourceModule(): Boolean = true
}
