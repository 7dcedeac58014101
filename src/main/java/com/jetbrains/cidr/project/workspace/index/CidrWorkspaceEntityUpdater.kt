/*
 * Collects the old and new URL of each renamed or moved file before the VFS applies the events,
 * then rewrites the workspace entities that point at those URLs in every open, undisposed project.
 * prepareChange builds the list of URL pairs once and shares it with one ProjectChangeApplier per
 * project. afterVfsChange runs the appliers one after another. Each applier updates its project's
 * model in one transaction, changing the URLs of entities found at the old URL or anywhere under
 * it.
 */
package com.jetbrains.cidr.project.workspace.index

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.AfterEventShouldBeFiredBeforeOtherListeners
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.workspaceModel.core.fileIndex.impl.getOldAndNewUrls
import com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntity
import com.jetbrains.cidr.lang.workspace.model.modifyOCResolveConfigurationStorageEntity
import com.jetbrains.cidr.project.workspace.model.HeaderSearchPathRootEntity
import com.jetbrains.cidr.project.workspace.model.modifyHeaderSearchPathRootEntity
import com.jetbrains.cidr.project.workspace.model.ModuleSearchPathRootEntity
import com.jetbrains.cidr.project.workspace.model.modifyModuleSearchPathRootEntity

/**
 * Rewrites search path URLs stored in the workspace model when files are renamed or moved.
 */
class CidrWorkspaceEntityUpdater : AsyncFileListener {
  /**
   * Returns null when no event changes a URL or no undisposed project is open, so no applier is
   * scheduled and afterVfsChange never runs.
   */
  override fun prepareChange(events: MutableList<out VFileEvent>): AsyncFileListener.ChangeApplier? {
    val changedUrlsList = mutableListOf<Pair<String, String>>()

    events.forEach { event ->
      when (event) {
          is VFilePropertyChangeEvent, is VFileMoveEvent -> {
              val (oldUrl, newUrl) = getOldAndNewUrls(event)
              // A pair whose old and new URL are equal is skipped, so such events alone leave the
              // list empty and the method returns null.
              if (oldUrl != newUrl) {
                  changedUrlsList += oldUrl to newUrl
              }
          }
          else -> Unit
      }
    }

    if (changedUrlsList.isEmpty()) return null

    // The set of projects is fixed here at prepare time, not when the change is applied, and every
    // applier reads the same list of pairs.
    val projectAppliers = ProjectManager.getInstance().openProjects
      .filter { it.isDisposed.not() }
      .map { ProjectChangeApplier(it, changedUrlsList) }

    if (projectAppliers.isEmpty()) return null

    // The model is rewritten in afterVfsChange, once the VFS has applied these events.
    return object : AsyncFileListener.ChangeApplier, AfterEventShouldBeFiredBeforeOtherListeners {
      override fun afterVfsChange() {
        projectAppliers.forEach { it.applyChanges() }
      }
    }
  }

  internal class ProjectChangeApplier(
    private val project: Project,
    private val changedUrlsList: List<Pair<String, String>>,
  ) {
    fun applyChanges() {
      val workspaceModel = WorkspaceModel.getInstance(project)
      val virtualFileManager = workspaceModel.getVirtualFileUrlManager()
      // All pairs for one project are applied in list order inside a single model update.
      workspaceModel.updateProjectModel("Update search path URLs on VFS change") { diff ->
        changedUrlsList.forEach { (oldUrl, newUrl) ->
          val oldFileUrl = virtualFileManager.storeAndGet(oldUrl)
          updateAffectedEntities(diff, oldFileUrl, oldUrl, newUrl, virtualFileManager)
          // Entities can point at a file inside a moved directory rather than at the directory
          // itself, so every stored URL under the old one is visited too.
          oldFileUrl.getSubTreeFileUrls().forEach {
            updateAffectedEntities(diff, it, oldUrl, newUrl, virtualFileManager)
          }
        }
      }
    }

    private fun updateAffectedEntities(
      diff: MutableEntityStorage,
      fileUrl: VirtualFileUrl,
      oldUrl: String,
      newUrl: String,
      virtualFileManager: VirtualFileUrlManager,
    ) {
      val index = diff.getVirtualFileUrlIndex()
      // distinct keeps an entity from being handled twice when the index lists it more than once
      // for the same URL.
      val entities = index.findEntitiesByUrl(fileUrl).distinct()
      for (entity in entities) {
        when (entity) {
          is HeaderSearchPathRootEntity -> {
            val modifiedUrl = newUrl + entity.url.url.substring(oldUrl.length)
            val newVfu = virtualFileManager.storeAndGet(modifiedUrl)
            diff.modifyHeaderSearchPathRootEntity(entity) {
              url = newVfu
            }
          }
          is ModuleSearchPathRootEntity -> {
            val modifiedUrl = newUrl + entity.url.url.substring(oldUrl.length)
            val newVfu = virtualFileManager.storeAndGet(modifiedUrl)
            diff.modifyModuleSearchPathRootEntity(entity) {
              url = newVfu
            }
          }
          is OCResolveConfigurationStorageEntity -> {
            // The lists are checked against the moved root rather than the matched fileUrl, so
            // every entry under the old root is rewritten and entries outside it are kept.
            val oldVfu = virtualFileManager.storeAndGet(oldUrl)
            diff.modifyOCResolveConfigurationStorageEntity(entity) {
              sourceUrls = sourceUrls.remapUnder(oldVfu, oldUrl, newUrl, virtualFileManager)
              userHeaderSearchRoots = userHeaderSearchRoots.remapUnder(
                oldVfu,
                oldUrl,
                newUrl,
                virtualFileManager,
              )
              headerSearchRoots = headerSearchRoots.remapUnder(oldVfu, oldUrl, newUrl, virtualFileManager)
              moduleSearchPaths = moduleSearchPaths.remapUnder(oldVfu, oldUrl, newUrl, virtualFileManager)
            }
          }
        }
      }
    }
  }
}
