package com.jetbrains.swift.swiftpm

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceProvider

class SwiftPackageManagerWorkspaceProvider : CidrWorkspaceProvider {
  /**
   * Each project gets its own workspace instance, exposed through the CidrWorkspace type.
   */
  override fun getWorkspace(project: Project) = SwiftPackageManagerWorkspace.getInstance(project) as CidrWorkspace

  /**
   * The package workspace is loaded through its own opening, which first links the opened manifest.
   */
  override fun loadWorkspace(project: Project) = SwiftPackageManagerWorkspace.getInstance(project).projectOpened()
}
