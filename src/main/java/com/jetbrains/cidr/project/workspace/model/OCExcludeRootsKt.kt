/*
 * Adds source-exclusion entities for the given URLs in a single workspace model update. Each new
 * entity is tagged with the given entity source and attached to the one user-marked roots entity.
 * Input duplicates are dropped, and so are URLs already excluded under the same source. Calling
 * twice with the same arguments therefore adds nothing the second time.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
suspend fun addOCExcludeRoots(project: Project, excludedRoots: List<VirtualFileUrl>, entitySource: EntitySource) {
  // distinct keeps the first occurrence of each URL in input order; an empty result returns before
  // any model update starts.
  val excludedRootsSet = excludedRoots.distinct()
  if (excludedRootsSet.isEmpty()) return
  WorkspaceModel.getInstance(project).update("Update OCSourceExcludeEntity ($entitySource)") { mutableEntityStorage ->
    val existingExcludedRoots = mutableEntityStorage.entities(OCSourceExcludeEntity::class.java)
      .filter { it.entitySource == entitySource }
      .map { it.excludeUrl }
      .toSet()
    // Only entities from this same source count as existing, so a URL excluded under another
    // source is still added here.
    val rootsToAdd = excludedRootsSet.filterNot { it in existingExcludedRoots }
    if (rootsToAdd.isEmpty()) return@update
    var ocUserMarkedRootsEntity = mutableEntityStorage.getOrCreateEmptyOCUserEntity()
    for (excludeUrl in rootsToAdd) {
      // The parent returned by each modification is reassigned, so the next URL is attached to the
      // result of the previous step.
      ocUserMarkedRootsEntity = mutableEntityStorage.modifyOCUserMarkedRootsEntity(ocUserMarkedRootsEntity) {
        mutableEntityStorage.addEntity(OCSourceExcludeEntity(excludeUrl = excludeUrl, entitySource = entitySource) {
          userMarkedRootsEntity = this@modifyOCUserMarkedRootsEntity
        })
      }
    }
  }
}
