/*
 * Derives a project's external system id from its initialized workspaces.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtilCore

val Project.externalSystemIdOrNull : String?
  get() {
    val workspaces = CidrWorkspace.getInitializedWorkspaces(this)

    // Null unless external storage is enabled; otherwise the client key of the first workspace
    // that has a non-null one, or null if none does.
    return if (ProjectUtilCore.isExternalStorageEnabled(this))  workspaces.firstOrNull { it.getClientKey() != null }?.getClientKey()
    else null
  }
