/*
 * Supplies the compilation-database workspace to the CIDR workspace lookup, or null when the
 * project has none.
 */
package com.jetbrains.cidr.cpp.compdb

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.project.workspace.CidrWorkspaceProvider

class CompDBWorkspaceProvider : CidrWorkspaceProvider {
    override fun getWorkspace(project: Project) = CompDBWorkspace.getInstance(project)
}
