package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * This extension chooses a resolve configuration associated with active run configuration as
 * a preselected one in resolution scope.
 */
class RunConfigurationBasedChooser : OCResolveConfigurationChooser {
  override fun selectPreselectedResolveConfiguration(project: Project,
                                                     slice: OCResolveConfigurationSlice,
                                                     file: VirtualFile?): OCResolveConfiguration? {
    // This returns null when the active run configuration has no associated resolve configuration.
    val selectedByRun: OCResolveConfiguration =
      OCWorkspaceRunConfigurationListener.getSelectedResolveConfiguration(project) ?: return null
    // A configuration outside the slice is never returned, even if the run configuration selects
    // it.
    return if (slice.contains(selectedByRun)) selectedByRun else null
  }
}
