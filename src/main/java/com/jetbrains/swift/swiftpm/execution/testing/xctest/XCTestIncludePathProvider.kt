/*
 * Adds the directory that contains Xcode's XCTest framework to Swift library search paths. This
 * happens only for projects whose workspace holds a Swift package project and only on macOS.
 */
package com.jetbrains.swift.swiftpm.execution.testing.xctest

import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.codeinsight.resolve.module.SwiftCustomIncludePathProvider
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerExecutionHelper

class XCTestIncludePathProvider: SwiftCustomIncludePathProvider {
  /**
   * Availability depends on whether the configuration's project workspace reports a Swift package
   * project.
   */
  private fun isAvailable(configuration: OCResolveConfiguration): Boolean =
    configuration.project.let {SwiftPackageManagerWorkspace.getInstance(it).hasSwiftPackageProject()}

  override fun getCustomLibrarySearchPaths(configuration: OCResolveConfiguration): List<String> {
    if (!isAvailable(configuration)) { return emptyList() }
    if (!SystemInfo.isMac) { return emptyList() }
    // The framework directory may be null, and then no path is added.
    val xcteststFrameowrkDir = SwiftPackageManagerExecutionHelper.getInstance().xcodeXCTestFrameworkDir
    // The parent of the framework directory is used, for example /a/b/XCTest.framework gives /a/b.
    return listOfNotNull(xcteststFrameowrkDir?.parentFile?.absolutePath)
  }
}
