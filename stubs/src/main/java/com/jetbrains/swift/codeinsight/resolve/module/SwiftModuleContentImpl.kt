// Stand-in for the Swift language engine's SwiftModuleContentImpl: the Swift interface text of a module, its groups, and whether it was read as a custom (workspace) module.
package com.jetbrains.swift.codeinsight.resolve.module

class SwiftModuleContentImpl(override val text: String,
                             override val groups: List<String> = emptyList(),
                             override val isCustom: Boolean = false) : SwiftModuleContent
