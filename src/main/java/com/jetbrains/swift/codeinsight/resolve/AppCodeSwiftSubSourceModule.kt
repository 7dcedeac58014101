package com.jetbrains.swift.codeinsight.resolve

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

/**
 * A submodule ("A.B") of a target's own Swift module "A", as the target's module map declares it:
 * Swift sees it through the headers the submodule includes.
 */
class AppCodeSwiftSubSourceModule(private val configuration: OCResolveConfiguration,
                                  val topLevelModule: SwiftModule,
                                  val moduleSymbol: ModuleMapSymbol) : AppCodeSwiftModule() {
  override fun getName(): String = moduleSymbol.qualifiedName

  override fun getFiles(): List<VirtualFile> = moduleSymbol.includeHeaders

  override fun isSourceModule(): Boolean = true

  override fun getConfiguration(): OCResolveConfiguration = configuration
}
