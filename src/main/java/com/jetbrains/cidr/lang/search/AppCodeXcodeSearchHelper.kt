/*
 * Answers Objective-C search questions from Xcode data: whether two files share a root module,
 * whether both belong to one Xcode project, and whether a symbol comes from an SDK other than the
 * context file's base SDK. A null file, or any lookup that finds nothing, yields false.
 */
package com.jetbrains.cidr.lang.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager
import com.jetbrains.cidr.xcode.model.XcodeMetaData

class AppCodeXcodeSearchHelper : OCSearchHelper {
  override fun checkAreFromSamePackage(project: Project, first: VirtualFile?, second: VirtualFile?): Boolean {
    if (first == null || second == null) {
      return false
    }
    // Both files are resolved under the second file's active configuration.
    val config = OCInclusionContextUtil.getActiveConfiguration(second, project) ?: return false
    val manager = ModuleMapManager.getInstance(project)
    val module1 = manager.findModule(first, config) ?: return false
    val module2 = manager.findModule(second, config) ?: return false
    // Files in different submodules of one root module count as the same package.
    return module1.rootModule == module2.rootModule
  }

  override fun checkAreFromSameProject(project: Project, first: VirtualFile?, second: VirtualFile?): Boolean {
    if (first == null || second == null) {
      return false
    }
    val metaData = XcodeMetaData.getInstance(project)
    // Both files must be contained in a single project; being spread over two projects gives
    // false.
    return metaData.allProjects.any { it.containsFile(first) && it.containsFile(second) }
  }

  override fun checkIsFromWrongSDK(
    project: Project,
    symbol: OCSymbol,
    contextFile: VirtualFile?
  ): Boolean {
    val elementFile = symbol.containingFile ?: return false
    if (contextFile != null) {
      val sdkManager = AppleSdkManager.getInstance()

      val elementSdk = sdkManager.sdks.find { VfsUtilCore.isAncestor(it.root, elementFile, false) } ?: return false
      val config = OCInclusionContextUtil.getActiveConfiguration(contextFile, project)
      val currentSdk = XcodeMetaData.getBuildSettings(config)?.baseSdk
      // Reference comparison, not equals, so the SDK instances must be the same; with no base SDK
      // the symbol is never reported.
      return currentSdk != null && currentSdk !== elementSdk
    }
    return false
  }


}
