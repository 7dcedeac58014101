// Stand-in for the Swift language engine's SwiftModuleReaderImpl: the application service that reads a module's Swift interface through SourceKit.
package com.jetbrains.swift.codeinsight.resolve.module

import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.SwiftSourceKitCompileArgumentsCollector.ModuleReadOption
import java.util.EnumSet

abstract class SwiftModuleReaderImpl {
  /** The module's content for the configuration; null when it cannot be read. */
  protected abstract fun doReadModule(configuration: OCResolveConfiguration, moduleInfo: ModuleInfo): SwiftModuleContent?

  /** Asks SourceKit for the module's interface with the given options and waits; no SourceKit runs here, so nothing is read. */
  protected open fun invokeReadingAndWait(configuration: OCResolveConfiguration,
                                          moduleInfo: ModuleInfo,
                                          options: EnumSet<ModuleReadOption>): SwiftModuleContent? = null
}
