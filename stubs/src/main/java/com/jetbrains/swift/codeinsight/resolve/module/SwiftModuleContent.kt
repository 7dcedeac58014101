// Stand-in for the Swift language engine's SwiftModuleContent: what reading a module gives, the Swift interface text and its groups.
package com.jetbrains.swift.codeinsight.resolve.module

interface SwiftModuleContent {
  val text: String

  val groups: List<String>

  val isCustom: Boolean
}
