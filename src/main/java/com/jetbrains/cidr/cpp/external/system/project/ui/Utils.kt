/*
 * Reports whether a project is already set up through an external system, an initialized workspace
 * or workspace configurations.
 */
package com.jetbrains.cidr.cpp.external.system.project.ui

import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspace

fun isLinkedProject(project: Project): Boolean {
  // Gathers linked project settings from every registered external system manager; a single entry
  // counts as linked.
  if (ExternalSystemApiUtil.getAllManagers().map { it.settingsProvider.`fun`(project) }.flatMap { it.linkedProjectsSettings }.isNotEmpty()) {
    return true
  }
  if (CidrWorkspace.getInitializedWorkspaces(project).isNotEmpty()) {
    return true
  }
  if (OCWorkspace.getInstance(project).configurations.isNotEmpty()) {
    return true
  }
  return false
}
