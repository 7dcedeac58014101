package com.jetbrains.cidr.project.workspace

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Names the module created for the initialized workspaces, e.g. after the build system's project name.
 */
interface CidrWorkspaceModuleNameProvider {
  /** @return null when this provider has no name for [workspaces] */
  fun getModuleName(project: Project, workspaces: List<CidrWorkspace>): String?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CidrWorkspaceModuleNameProvider> = ExtensionPointName.create("cidr.project.workspaceModuleNameProvider")

    /** The first name a registered provider gives, or null. */
    @JvmStatic
    fun getEffectiveModuleName(project: Project, workspaces: List<CidrWorkspace>): String? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.getModuleName(project, workspaces) }
  }
}
