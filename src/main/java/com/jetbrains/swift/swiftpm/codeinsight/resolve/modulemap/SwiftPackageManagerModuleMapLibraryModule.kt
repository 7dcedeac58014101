package com.jetbrains.swift.swiftpm.codeinsight.resolve.modulemap

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.codeinsight.resolve.SwiftLibraryModule
import com.jetbrains.swift.codeinsight.resolve.SwiftModuleManager

/**
 * A C library of a Swift package (a system target, or a C target with its own module map), as the
 * module its module map declares: Swift sees it through the headers the module includes.
 */
class SwiftPackageManagerModuleMapLibraryModule private constructor(val moduleSymbol: ModuleMapSymbol,
                                                                    configuration: OCResolveConfiguration)
  : SwiftLibraryModule(SwiftModuleManager.getInstance(configuration.project).createModuleInfo(configuration, moduleSymbol.name),
                       configuration, moduleSymbol.includeHeaders) {
  companion object {
    @JvmStatic
    fun create(moduleSymbol: ModuleMapSymbol, configuration: OCResolveConfiguration): SwiftPackageManagerModuleMapLibraryModule =
      SwiftPackageManagerModuleMapLibraryModule(moduleSymbol, configuration)
  }
}
