/*
 * Extension point for creating the coverage view extension. getInstance returns the first
 * registered provider. create builds a CoverageViewExtension from the project, the suite bundle,
 * the view state and the source file extensions to show.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.coverage.view.CoverageViewExtension
import com.intellij.coverage.view.CoverageViewManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

abstract class CidrCoverageViewExtensionProvider {

  companion object {

    private val EP_NAME: ExtensionPointName<CidrCoverageViewExtensionProvider> = ExtensionPointName("cidr.coverage.coverageViewExtensionProvider")

    /**
     * first() throws NoSuchElementException when no provider is registered.
     */
    fun getInstance(): CidrCoverageViewExtensionProvider = EP_NAME.extensionList.first()
  }

  abstract fun create(project: Project,
                      suiteBundle: CoverageSuitesBundle,
                      stateBean: CoverageViewManager.StateBean,
                      sourceFileExtensions: Collection<String>): CoverageViewExtension
}
