// Stand-in for the Swift language engine's SwiftCustomIncludePathProvider: extra library search paths for the Swift
// modules of a resolve configuration.
package com.jetbrains.swift.codeinsight.resolve.module

import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

interface SwiftCustomIncludePathProvider {
  fun getCustomLibrarySearchPaths(configuration: OCResolveConfiguration): List<String>
}
