/*
 * Describes one build of a Swift package target: the target, project path, product file and build
 * directory, reported under the package manager's external source.
 */
package com.jetbrains.swift.swiftpm.execution

import com.intellij.openapi.roots.ProjectModelExternalSource
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import com.jetbrains.swift.swiftpm.SwiftPackageManagerConstants
import java.io.File
import java.io.Serializable

class SwiftPackageManagerBuildConfiguration(
  val target: SwiftPackageManagerBuildTarget,
  val projectPath: String,
  val product: File,
  val buildWorkingDir: File
) : CidrBuildConfiguration, Serializable {

  /**
   * Every instance returns the same bundle message, whatever its target.
   */
  override val name: String get() = SwiftPackageManagerBundle.message("configuration.name")

  override fun getExternalSource(): ProjectModelExternalSource? = SwiftPackageManagerConstants.EXTERNAL_SOURCE
}
