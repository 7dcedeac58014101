// Stand-in for the Swift module engine's SwiftObjcFrameworkModule: an Objective-C framework seen from Swift as a module of its name.
package com.jetbrains.swift.codeinsight.resolve

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework
import com.jetbrains.cidr.lang.workspace.headerRoots.RealFramework

class SwiftObjcFrameworkModule(val framework: AppleFramework, private val configuration: OCResolveConfiguration) : SwiftModule {
  override fun getName(): String = (framework as RealFramework).name

  /** The engine collects the framework's headers; none here. */
  override fun getFiles(): List<VirtualFile> = emptyList()

  override fun getConfiguration(): OCResolveConfiguration = configuration
}
