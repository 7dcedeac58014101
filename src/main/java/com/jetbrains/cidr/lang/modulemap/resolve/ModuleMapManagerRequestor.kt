/*
 * Decides whether module maps should be built by polling extensions registered under the
 * moduleMapManagerRequestor extension point. The companion functions ask each registered requestor
 * and answer true as soon as any one agrees. When no requestor is registered, building happens
 * only in unit test mode.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

interface ModuleMapManagerRequestor {
  fun shouldBuildModuleMaps(project: Project): Boolean

  /**
   * By default, the per-root decision ignores the root and configuration and uses the answer for
   * the root's project.
   */
  fun shouldBuildModuleMap(root: HeadersSearchRoot, configuration: OCResolveConfiguration?): Boolean =
    shouldBuildModuleMaps(root.project)

  companion object {
    private val EP_NAME: ExtensionPointName<ModuleMapManagerRequestor> =
      ExtensionPointName("cidr.lang.moduleMapManagerRequestor")

    fun shouldBuildModuleMaps(project: Project): Boolean {
      val requestors = EP_NAME.extensionList

      // An empty extension list yields false in production and true under unit tests.
      if (requestors.isEmpty()) {
        return ApplicationManager.getApplication().isUnitTestMode
      }

      return requestors.any { it.shouldBuildModuleMaps(project) }
    }

    fun shouldBuildModuleMap(root: HeadersSearchRoot, configuration: OCResolveConfiguration?): Boolean {
      val requestors = EP_NAME.extensionList

      if (requestors.isEmpty()) {
        return ApplicationManager.getApplication().isUnitTestMode
      }

      return requestors.any { it.shouldBuildModuleMap(root, configuration) }
    }
  }
}
