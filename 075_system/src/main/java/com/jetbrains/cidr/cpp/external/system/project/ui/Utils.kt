/*
 * Helpers that tell whether a project already has a project model attached, through
 * external-system settings or a CIDR or OC workspace.
 */
package com.jetbrains.cidr.cpp.external.system.project.ui

import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspace

/**
 * Checks linked external-system settings, initialized CIDR workspaces, then OC workspace
 * configurations, and stops at the first that is not empty.
 */
fun isLinkedProject(project: Project): Boolean {
  if (isLinkedProjectExternal(project) ||
      CidrWorkspace.getInitializedWorkspaces(project).isNotEmpty() ||
      OCWorkspace.getInstance(project).configurations.isNotEmpty()) {
    return true
  }
  return false
}


fun isLinkedProjectExternal(project: Project): Boolean {
  // Reads the project's settings from every registered external-system manager.
  val settings = ExternalSystemApiUtil.getAllManagers().map { it.settingsProvider.`fun`(project) }
  return settings.flatMap { it.linkedProjectsSettings }.isNotEmpty()
}
