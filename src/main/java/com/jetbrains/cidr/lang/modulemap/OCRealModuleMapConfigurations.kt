/*
 * Serves module map queries from the project's global module map cache. Framework search roots are
 * recognised by type alone, a root's public headers come from its cached module map, and a
 * framework's headers come from the framework object itself.
 */
package com.jetbrains.cidr.lang.modulemap

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager
import com.jetbrains.cidr.lang.workspace.OCModuleMapConfigurations
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework
import com.jetbrains.cidr.lang.workspace.headerRoots.FrameworksSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import java.util.function.Consumer

internal class OCRealModuleMapConfigurations(
  val myProject: Project
) : OCModuleMapConfigurations() {
  override fun isFrameworkSearchRoot(root: HeadersSearchRoot): Boolean = root is FrameworksSearchRoot

  override fun providePublicHeadersForRoot(root: HeadersSearchRoot, allowedModules: AllowedModules, processor: Consumer<in VirtualFile>) {
    // A root with no cached module map yields nothing, and the processor is never called.
    val moduleMap = ModuleMapManager.getInstance(myProject).globalCache.getModuleMap(root) ?: return
    // Headers from all allowed modules are gathered into one list before any reach the processor.
    moduleMap.getModules().filter { it.moduleName in allowedModules }
      .flatMap {
        // Cancellation is checked once per allowed module, so a long scan can stop between
        // modules.
        ProgressManager.checkCanceled()
        it.includeHeaders
      }
      .forEach { processor.accept(it) }
  }

  override fun getPublicHeadersToInclude(framework: AppleFramework): List<VirtualFile> {
    return framework.getPublicHeadersToInclude()
  }
}
