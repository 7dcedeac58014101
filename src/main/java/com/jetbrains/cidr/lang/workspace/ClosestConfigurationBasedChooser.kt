/*
 * Picks a preselected resolve configuration for a slice, starting from the configuration that
 * OCWorkspaceRunConfigurationListener reports as selected for the project. If there is none, or
 * the slice already contains it, the result is null. Otherwise it returns the closest match among
 * the slice's resolved configurations.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal class ClosestConfigurationBasedChooser : OCResolveConfigurationChooser {

  override fun selectPreselectedResolveConfiguration(project: Project,
                                                     slice: OCResolveConfigurationSlice,
                                                     file: VirtualFile?): OCResolveConfiguration? {
    val configuration = OCWorkspaceRunConfigurationListener.getSelectedResolveConfiguration(project) ?: return null

    if (slice.contains(configuration)) return null
    return OCResolveConfigurationSelector.findClosestConfiguration(
      configuration,
      slice.resolve(project)
    )
  }
}
