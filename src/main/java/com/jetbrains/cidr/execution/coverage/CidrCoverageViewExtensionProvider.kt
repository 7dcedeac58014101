/*
 * Declares an extension point whose registered providers build the coverage view extension from a
 * suite bundle and a set of source extensions. instance takes the first registered provider and
 * throws when none is registered.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.coverage.view.CoverageViewExtension
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

abstract class CidrCoverageViewExtensionProvider {
  companion object {
    private val EP_NAME = ExtensionPointName<CidrCoverageViewExtensionProvider>("cidr.coverage.coverageViewExtensionProvider")

    val instance get() = EP_NAME.extensionList.first()
  }

  abstract fun create(
    project: Project,
    suiteBundle: CoverageSuitesBundle,
    sourceFileExtensions: Collection<String>
  ): CoverageViewExtension
}
