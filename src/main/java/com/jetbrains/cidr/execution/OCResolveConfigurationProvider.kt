/*
 * Supplies C-family resolve configurations and resolve roots for a file. Configurations come
 * straight from the inclusion-context utility, with no extra context passed. Roots depend on the
 * file's root kind: a header prefers its cached resolve root and otherwise falls back to every
 * header root in the import graph, while any other file is its own root.
 */
package com.jetbrains.cidr.execution

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.preprocessor.OCImportGraph
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil
import com.jetbrains.cidr.lang.preprocessor.OCResolveRootAndConfigurationCache
import com.jetbrains.cidr.lang.preprocessor.OCRootKind
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

class OCResolveConfigurationProvider: CidrResolveConfigurationProvider {
  override fun getAllResolveConfigurationsForFile(file: PsiFile, progress: ProgressIndicator?):
    Collection<OCResolveConfiguration> = OCInclusionContextUtil.getAllBuildConfigurationsForFile(file, null)

  override fun findRoots(project: Project, file: VirtualFile) = when (OCRootKind.getRootKind(file, project)) {
    OCRootKind.Include -> {
      val rootFile = OCResolveRootAndConfigurationCache.getInstance(project).getResolveRootAndActiveConfiguration(file).rootFile
      // The cached root is used only when it is itself a Root. A null or non-root entry falls
      // through to the import graph.
      if (rootFile != null && OCRootKind.getRootKind(rootFile, project) == OCRootKind.Root)
        setOf(rootFile)
      else {
        // Cancellation is checked before the graph lookup, which runs inside a blocking read
        // action.
        ProgressManager.checkCanceled()
        ReadAction.computeBlocking<Collection<VirtualFile>, Throwable> {
          OCImportGraph.getInstance(project).getAllHeaderRoots(file)
        }
      }
    }

    else -> setOf(file)
  }
}
