/*
 * Supplies the coverage view for CIDR suites by handing the project's coverage view state,
 * together with the bundle and source extensions, to a directory-based view extension.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.coverage.view.CoverageViewExtension
import com.intellij.coverage.view.CoverageViewManager
import com.intellij.openapi.project.Project

class CidrDefaultCoverageViewExtensionProvider : CidrCoverageViewExtensionProvider() {
  /**
   * Each call constructs a new extension and reads the view state from the project's
   * CoverageViewManager at that moment.
   */
  override fun create(
    project: Project,
    suiteBundle: CoverageSuitesBundle,
    sourceFileExtensions: Collection<String>
  ): CoverageViewExtension {
    // Builds the directory-based coverage view for the given source file extensions.
    return CidrDirectoryCoverageViewExtension(project, suiteBundle, CoverageViewManager.getInstance(project).stateBean, sourceFileExtensions)
  }
}
