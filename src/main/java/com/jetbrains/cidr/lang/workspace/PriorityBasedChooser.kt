package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.settings.OCResolveContextSettings

/**
 * This extension chooses preselected resolve configuration based on priority assigned to
 * every configuration.
 */
class PriorityBasedChooser : OCResolveConfigurationChooser {
  override fun selectPreselectedResolveConfiguration(project: Project,
                                                     slice: OCResolveConfigurationSlice,
                                                     file: VirtualFile?): OCResolveConfiguration? {
    // The choice ignores file and depends only on the slice and project settings.
    return OCResolveContextSettings.getInstance(project).findPriorityConfiguration(slice.resolve(project)).first
  }

  // With none preselected, the least configuration (by name) is the suitable one.
  override fun selectSuitableResolveConfiguration(project: Project, slice: OCResolveConfigurationSlice): OCResolveConfiguration? =
    slice.resolve(project).minOrNull()
}
