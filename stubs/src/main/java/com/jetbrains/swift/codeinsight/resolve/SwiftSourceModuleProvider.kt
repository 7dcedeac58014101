// Stand-in for the Swift language engine's SwiftSourceModuleProvider: the extension that builds the source module of a resolve configuration.
package com.jetbrains.swift.codeinsight.resolve

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

interface SwiftSourceModuleProvider {
  fun isAvailable(configuration: OCResolveConfiguration): Boolean

  fun createModule(configuration: OCResolveConfiguration): SwiftModule?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<SwiftSourceModuleProvider> = ExtensionPointName.create("swift.sourceModuleProvider")
  }
}
