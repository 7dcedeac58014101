/*
 * Handles module maps for Xcode projects. When a header search root is a local framework built by
 * another target than the configuration being resolved, resolution is handed to a similar
 * configuration of the framework's target. File packs are created as XcodeFilePack.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.modulemap.symbols.impl.XcodeFilePack
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.xcode.frameworks.LocalFramework
import com.jetbrains.cidr.xcode.model.XcodeMetaData

class AppCodeModuleMapManager (project: Project) : ModuleMapManagerImpl(project) {
  override fun findDelegatingConfiguration(root: HeadersSearchRoot,
                                           configuration: OCResolveConfiguration): OCResolveConfiguration? {
    if (root !is LocalFramework) {
      return null
    }
    val frameworkTarget = root.target
    val configurationTarget = XcodeMetaData.getBuildConfigurationFor(configuration)?.target
    // Same target means the framework headers resolve within the given configuration itself, so no
    // delegate is needed.
    if (configurationTarget == frameworkTarget) {
      return null
    }
    return XcodeMetaData.findSimilarResolveConfigurationFor(configuration, frameworkTarget)
  }

  override fun createFilePack(): FilePack = XcodeFilePack()
}
