/*
 * Extension point for choosing a resolve configuration from a slice, either a preselected one,
 * optionally for a given file, or a suitable fallback. Both methods return null by default, so an
 * implementation overrides only the choice it supports.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface OCResolveConfigurationChooser {

  fun selectPreselectedResolveConfiguration(project: Project, slice: OCResolveConfigurationSlice, file: VirtualFile?): OCResolveConfiguration? = null
  fun selectSuitableResolveConfiguration(project: Project, slice: OCResolveConfigurationSlice): OCResolveConfiguration? = null

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<OCResolveConfigurationChooser>("cidr.projectModel.resolveConfigurationChooser")

    fun selectSuitableResolveConfiguration(
      project: Project,
      slice: OCResolveConfigurationSlice
    ): OCResolveConfiguration? =
      EP_NAME.extensionList.firstNotNullOfOrNull {
        it.selectSuitableResolveConfiguration(project, slice)
      }
  }
}
