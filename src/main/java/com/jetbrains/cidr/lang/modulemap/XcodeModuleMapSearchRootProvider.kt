/*
 * Supplies extra header search roots for module map lookup: each project header search root from
 * the project's Xcode metadata is expanded into its possible module map locations, flattened into
 * one list.
 */
package com.jetbrains.cidr.lang.modulemap

import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapSearchRootProvider
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.xcode.model.XcodeMetaData

class XcodeModuleMapSearchRootProvider: ModuleMapSearchRootProvider {
  override fun getExtraHeaderSearchRoots(configuration: OCResolveConfiguration): List<HeadersSearchRoot> {
    return XcodeMetaData.getInstance(configuration.project).getProjectHeaderSearchRoots(configuration)
      .flatMap { it.getPossibleModuleMapLocations() }
  }
}
