/*
 * Adds the directories holding the C targets' headers and module maps to the library search paths,
 * so Swift resolution can find those C modules.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve.c

import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.codeinsight.resolve.module.SwiftCustomIncludePathProvider
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace

class SwiftPackageManagerCTargetsIncludePathProvider : SwiftCustomIncludePathProvider {
  override fun getCustomLibrarySearchPaths(configuration: OCResolveConfiguration): List<String> {
    val project = configuration.project

    val workspace = SwiftPackageManagerWorkspace.getInstance(project)
    // Projects without a Swift package, and packages without state, both get an empty list.
    if (!workspace.hasSwiftPackageProject()) {
      return emptyList()
    }

    val state = workspace.state ?: return emptyList()
    // Paths are the parent directories of every header and module map; a directory holding both
    // appears twice, since the list is not deduplicated.
    return (state.cTargetsHeaders.values + state.cTargetsModuleMaps.values).map { it.parentFile.absolutePath }
  }
}
