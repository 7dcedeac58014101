/*
 * Finds the resolve configurations that apply to a C++ file. Every file that is not a header is
 * its own only root. For a header, the backend's include graph is asked over the protocol for root
 * ids, and those ids are mapped back to files through the workspace model. The build
 * configurations reached from each root are then merged without duplicates. A separate helper
 * picks one configuration for a file and falls back to the preselected one.
 */
package com.jetbrains.cidr.radler.projectmodel

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.VirtualFileUrls
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.execution.CidrResolveConfigurationProvider
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.rider.cpp.fileType.CppHeaderFileType
import com.jetbrains.rider.cpp.utils.callWithCancellation
import com.jetbrains.rider.model.cppIncludeGraph
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.projectView.workspace.getId
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities
import com.jetbrains.rider.projectView.workspace.getProjectModelEntity
import com.jetbrains.rider.protocol.protocol

class RadResolveConfigurationProvider : CidrResolveConfigurationProvider {
  object Util {
    fun getResolveConfigurationOrFallback(project: Project, file: VirtualFile): OCResolveConfiguration? {
      val workspace = OCWorkspace.getInstance(project)
      // Prefers a preselected or suitable configuration among those the workspace lists for the
      // file. If none is found, it falls back to the file's preselected configuration, which can
      // still be null.
      val config = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, workspace.getConfigurationsForFile(file)).first
                   ?: OCResolveConfigurations.getPreselectedConfiguration(file, project)
      return config
    }
  }

  private val myLogger = Logger.getInstance(RadResolveConfigurationProvider::class.java)

  override fun getAllResolveConfigurationsForFile(
    file: PsiFile,
    progress: ProgressIndicator?
  ): Collection<OCResolveConfiguration> {
    val project = file.project
    val virtualFile = file.virtualFile

    val roots = findRoots(project, virtualFile)
    // For a header, finding roots needs a blocking round trip to the backend, so cancellation is
    // checked before the per-root work starts.
    progress?.checkCanceled()

    // A set, so a configuration reached through several roots appears only once.
    val result = HashSet<OCResolveConfiguration>()
    for (root in roots) {
      result.addAll(OCResolveConfigurations.getAllBuildConfigurationsOfTargetsOfFile(root, project))
    }
    return result
  }

  override fun findRoots(project: Project, file: VirtualFile): Collection<VirtualFile> {
    if (!FileTypeManager.getInstance().isFileOfType(file, CppHeaderFileType)) {
      return setOf(file)
    }

    val workspace = WorkspaceModel.getInstance(project)
    // If the header maps to no project model entity, or to more than one, no roots are returned
    // and the file gets no configurations.
    val entity = workspace.getProjectModelEntities(file, project).singleOrNull()
      ?.getId(project) ?: return emptyList()

    // The backend reply is cast unchecked to a list of numbers, and each id is narrowed to Int to
    // look up its entity.
    @Suppress("UNCHECKED_CAST")
    val rootIds = project.solution.cppIncludeGraph.collectHeaderRoots.callWithCancellation(project.protocol, entity) as List<Number>
    val roots = arrayListOf<VirtualFile>()
    for (id in rootIds) {
      val rootFile = workspace.getProjectModelEntity(id.toInt())?.url?.let { VirtualFileUrls.getVirtualFile(it) }
      // Ids whose entity, URL or file cannot be found are logged at debug level and skipped, so
      // one stale id does not empty the whole result.
      if (rootFile == null) {
        myLogger.debug("could not find file for id $id")
        continue
      }
      roots.add(rootFile)
    }
    return roots
  }
}
