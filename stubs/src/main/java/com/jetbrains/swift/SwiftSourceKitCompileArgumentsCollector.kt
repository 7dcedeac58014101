// Stand-in for the Swift language engine's SwiftSourceKitCompileArgumentsCollector: the compiler arguments SourceKit gets for a
// Swift file, from the registered collectors (none are registered without the engine).
package com.jetbrains.swift

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

abstract class SwiftSourceKitCompileArgumentsCollector {
  /** The arguments SourceKit compiles the file with; null when the collector has none for it. */
  abstract fun getArgumentsForFile(file: PsiFile, forModuleReading: Boolean): List<String>?

  /** Where a module is read from: the SDK, or the workspace's own (custom) search paths. */
  enum class ModuleReadOption {
    SDK, CUSTOM
  }

  companion object {
    private val EP_NAME = ExtensionPointName<SwiftSourceKitCompileArgumentsCollector>("swift.sourceKitCompileArgumentsCollector")

    /** The first registered collector that has arguments for the file. */
    @JvmStatic
    fun findInstance(file: PsiFile): SwiftSourceKitCompileArgumentsCollector? =
      EP_NAME.extensionList.firstOrNull { it.getArgumentsForFile(file, false) != null }
  }
}
