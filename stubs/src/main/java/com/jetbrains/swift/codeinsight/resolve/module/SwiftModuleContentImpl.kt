// Stand-in for the Swift language engine's SwiftModuleContentImpl: the Swift interface text of a module.
package com.jetbrains.swift.codeinsight.resolve.module

class SwiftModuleContentImpl(val text: String)
