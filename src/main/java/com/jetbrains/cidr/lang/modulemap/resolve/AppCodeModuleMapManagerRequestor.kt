/*
 * Module map requestor that always asks for module maps to be built for a project and leaves the
 * decision for each header root to the interface's default.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

class AppCodeModuleMapManagerRequestor : ModuleMapManagerRequestor {
  override fun shouldBuildModuleMaps(project: Project): Boolean = true

  override fun shouldBuildModuleMap(root: HeadersSearchRoot, configuration: OCResolveConfiguration?) = super.shouldBuildModuleMap(root, configuration)
}
