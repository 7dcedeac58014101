// Stand-in for the Swift language engine's SwiftLibraryModule: a module read from a library's interface files.
package com.jetbrains.swift.codeinsight.resolve

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.codeinsight.resolve.module.ModuleInfo

open class SwiftLibraryModule(val moduleInfo: ModuleInfo, private val configuration: OCResolveConfiguration, private val files: List<VirtualFile>) :
  SwiftModule {
  override fun getName(): String = moduleInfo.name

  override fun getFiles(): List<VirtualFile> = files

  override fun getConfiguration(): OCResolveConfiguration = configuration
}
