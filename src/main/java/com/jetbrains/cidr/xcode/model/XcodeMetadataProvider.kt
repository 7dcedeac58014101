/*
 * Supplies Xcode metadata as the project's CIDR workspace, returning null until that metadata
 * reports it is initialized.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceProvider

internal class XcodeMetadataProvider : CidrWorkspaceProvider {
  override fun getWorkspace(project: Project): CidrWorkspace? {
    val md = XcodeMetaData.getInstance(project)
    return if (md.isInitialized) md else null
  }
}
