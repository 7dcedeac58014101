// Stand-in for the Swift language engine's SwiftEmptyModules: tells a module read that gave nothing.
package com.jetbrains.swift.codeinsight.resolve.module

object SwiftEmptyModules {
  /** Whether the read content holds no declarations. */
  @JvmStatic
  fun isEmptyContent(moduleInfo: ModuleInfo, content: SwiftModuleContent): Boolean = content.text.isBlank()
}
