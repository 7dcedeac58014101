/*
 * Shared identifiers for Swift Package Manager integration: the external-system id "SPM" with a
 * localized readable name, a project-model external source built from it, and fixed names for the
 * manifest framework, the resolved-dependency file and the build directory.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.roots.ProjectModelExternalSource
import com.intellij.openapi.util.NlsSafe
import kotlin.jvm.JvmField

object SwiftPackageManagerConstants {
  @JvmField
  val SYSTEM_ID = ProjectSystemId("SPM", SwiftPackageManagerBundle.message("swift.package.manager"))

  /**
   * Reads both values from SYSTEM_ID, so the external source's id and display name always match
   * the system id.
   */
  val EXTERNAL_SOURCE = object : ProjectModelExternalSource {
    override fun getDisplayName() = SYSTEM_ID.readableName

    override fun getId() = SYSTEM_ID.id
  }

  @NlsSafe
  const val MANIFEST_FRAMEWORK_NAME = "PackageDescription"

  @NlsSafe
  const val PACKAGE_RESOLVED: String = "Package.resolved"


  /**
   * The path where built artifacts and intermediate build files are stored.
   */
  @NlsSafe
  const val BUILD_DIR = ".build"

}
