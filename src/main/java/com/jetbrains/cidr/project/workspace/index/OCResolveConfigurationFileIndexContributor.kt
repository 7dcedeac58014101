/*
 * Registers the header, module-search, user-header and source roots of each resolve configuration
 * with the workspace file index, attributed to the module found for the configuration's client.
 * Roots already claimed by explicit roots or module content roots are skipped, with different
 * filtering per root kind. Parent directories of sources that lie outside content roots become
 * non-indexable content and are excluded from external file sets. The dependency list makes the
 * index recompute configurations when clients, modules, user-marked roots or user-marked source
 * roots change.
 */
package com.jetbrains.cidr.project.workspace.index

import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.SourceRootEntity
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.workspaceModel.core.fileIndex.DependencyDescription
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetData
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetRegistrar
import com.intellij.workspaceModel.ide.impl.legacyBridge.module.findModule
import com.intellij.workspaceModel.ide.isEqualOrParentOf
import com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntity
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntity
import com.jetbrains.cidr.project.workspace.model.OCEntitySource
import com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity
import com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntitySource
import com.jetbrains.cidr.project.workspace.model.getAllExplicitRoots

class OCResolveConfigurationFileIndexContributor :
  WorkspaceFileIndexContributor<OCResolveConfigurationStorageEntity> {
  override val entityClass: Class<OCResolveConfigurationStorageEntity>
    get() = OCResolveConfigurationStorageEntity::class.java

  override val dependenciesOnOtherEntities: List<DependencyDescription<OCResolveConfigurationStorageEntity>>
    get() {
      fun allResolveConfigurations(workspaceEntity: WorkspaceEntity): Sequence<OCResolveConfigurationStorageEntity> {
        // Returns every resolve configuration in the snapshot that the changed entity belongs to;
        // an entity that is not a WorkspaceEntityBase, or has no snapshot, yields an empty
        // sequence and triggers no recomputation.
        return (workspaceEntity as? WorkspaceEntityBase)?.snapshot?.entities(OCResolveConfigurationStorageEntity::class.java) ?: emptySequence()
      }

      return listOf(
        // Client changes may affect the resolve configuration
        DependencyDescription.OnParent(
          OCWorkspaceClientEntity::class.java,
          { parentEntity -> parentEntity.configurations.asSequence() },
        ),
        // Module changes may affect every resolve configuration
        DependencyDescription.OnArbitraryEntity(
          ModuleEntity::class.java,
          ::allResolveConfigurations,
        ),
        // User-marked root changes may affect the registered roots
        DependencyDescription.OnArbitraryEntity(
          OCUserMarkedRootsEntity::class.java,
          ::allResolveConfigurations,
        ),
        DependencyDescription.OnArbitraryEntity(
          SourceRootEntity::class.java,
          {
            // Only source roots created from user-marked roots trigger recomputation; any other
            // source root yields nothing.
            if (it.entitySource == OCUserMarkedRootsEntitySource) {
              allResolveConfigurations(it)
            }
            else {
              emptySequence()
            }
          },
        ),
      )
    }

  private fun resolveModule(entity: OCResolveConfigurationStorageEntity, storage: EntityStorage): ModuleEntity? {
    // Prefers the module referenced by the client's moduleId; if the id is null or does not
    // resolve, falls back to the first module whose entitySource is an OCEntitySource, and returns
    // null if there is none.
    val id = entity.client.moduleId
    return id?.let { storage.resolve(it) }
           ?: storage.entities(ModuleEntity::class.java).firstOrNull { it.entitySource is OCEntitySource }
  }

  override fun registerFileSets(
    entity: OCResolveConfigurationStorageEntity,
    registrar: WorkspaceFileSetRegistrar,
    storage: EntityStorage,
  ) {
    // Configurations whose client does not take roots from entities register nothing.
    if (!entity.client.rootsFromEntities) return
    val moduleEntity = resolveModule(entity, storage) ?: return
    // Registration also stops when no module exists for the resolved module entity, because every
    // file set below carries that module in its data.
    val module = moduleEntity.findModule(storage) ?: return

    // 1. Get roots owned by other entities
    val explicitRoots = storage.getAllExplicitRoots()
    // Collected into a hash set because it serves both as a skip set and in the containment check
    // on source parents.
    val contentRoots = moduleEntity.contentRoots.mapTo(hashSetOf()) { it.url }
    val rootsOwnedByOtherEntities = explicitRoots + contentRoots

    // 2. Register roots which are not managed already by other entities

    fun List<VirtualFileUrl>.registerRootSet(ownedRoots: Set<VirtualFileUrl>, fileKind: WorkspaceFileKind, data: WorkspaceFileSetData?) {
      for (root in this) {
        if (!shouldSkip(root, ownedRoots)) {
          registrar.registerFileSet(root, fileKind, entity, data)
        }
      }
    }

    // Header and module search roots are filtered against both explicit and content roots and
    // registered as external, non-indexable sets with no data.
    entity.headerSearchRoots.registerRootSet(rootsOwnedByOtherEntities, WorkspaceFileKind.EXTERNAL_NON_INDEXABLE, null)
    entity.moduleSearchPaths.registerRootSet(rootsOwnedByOtherEntities, WorkspaceFileKind.EXTERNAL_NON_INDEXABLE, null)
    // User headers are only filtered against explicitly marked roots
    entity.userHeaderSearchRoots.registerRootSet(
      explicitRoots,
      WorkspaceFileKind.CONTENT,
      OCResolveHeaderData(module),
    )
    // Sources are also only filtered against explicitly marked roots
    val externalSourceRootParentsToRegister = LinkedHashSet<VirtualFileUrl>()
    for (rootSourceUrl in entity.sourceUrls) {
      if (shouldSkip(rootSourceUrl, explicitRoots)) continue
      registrar.registerFileSet(
        rootSourceUrl,
        WorkspaceFileKind.CONTENT,
        entity,
        OCResolveSourceData(module),
      )
      // Collect parent directories of sources lying outside of the content roots
      val parentUrl = rootSourceUrl.parent ?: continue
      if (shouldSkip(parentUrl, rootsOwnedByOtherEntities)) continue
      // A parent that equals or contains a content root is not collected: with content root /a/b,
      // parent /a is skipped, while parent /x is kept.
      if (contentRoots.any { contentRoot -> parentUrl.isEqualOrParentOf(contentRoot) }) continue
      externalSourceRootParentsToRegister.add(parentUrl)
    }

    // Register all parents of external source roots as non-indexable roots, excluded from external file sets
    for (url in externalSourceRootParentsToRegister) {
      registrar.registerFileSet(
        url,
        WorkspaceFileKind.CONTENT_NON_INDEXABLE,
        entity,
        OCResolveExternalSourceDirData(module),
      )
      // The same URL is excluded from EXTERNAL file sets so it is not also treated as external.
      registrar.registerExcludedRoot(url, WorkspaceFileKind.EXTERNAL, entity)
    }
  }
}
