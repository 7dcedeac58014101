// Stand-in for the Swift language engine's SwiftLibraryModuleFile: the in-memory files a library module's interface is read
// into; here the whole interface is one file named after the module.
package com.jetbrains.swift.codeinsight.resolve.module

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

object SwiftLibraryModuleFile {
  @JvmStatic
  fun convertToVirtualFiles(moduleInfo: ModuleInfo, content: SwiftModuleContentImpl): List<VirtualFile> =
    listOf(LightVirtualFile("${moduleInfo.name}.swift", null as com.intellij.openapi.fileTypes.FileType?, content.text))
}
