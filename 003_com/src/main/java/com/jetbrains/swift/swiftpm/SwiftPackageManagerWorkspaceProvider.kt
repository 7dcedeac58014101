package com.jetbrains.swift.swiftpm

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceProvider

class SwiftPackageManagerWorkspaceProvider : CidrWorkspaceProvider {
  /**
   * Each project gets its own workspace instance, exposed through the CidrWorkspace type.
   */
  override fun getWorkspace(project: Project) = SwiftPackageManagerWorkspace.getInstance(project) as CidrWorkspace
}
