// Stand-in for the host platform's project model entities (modules, content and source roots, libraries) of the workspace model.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntityData
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.SymbolicEntityId
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.WorkspaceEntityWithSymbolicId
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

data class ModuleId(val name: String) : SymbolicEntityId<ModuleEntity> {
  override val presentableName: String get() = name
}

data class ModuleTypeId(val name: String)

data class SourceRootTypeId(val name: String)

data class LibraryRootTypeId(val name: String) {
  companion object {
    @JvmField val COMPILED = LibraryRootTypeId("CLASSES")
    @JvmField val SOURCES = LibraryRootTypeId("SOURCES")
  }
}

/**
 * The platform's library root also has inclusion options, which default to the root itself; this
 * stub has none.
 */
data class LibraryRoot(val url: VirtualFileUrl, val type: LibraryRootTypeId)

sealed class LibraryTableId {
  data class ModuleLibraryTableId(val moduleId: ModuleId) : LibraryTableId()
  data object ProjectLibraryTableId : LibraryTableId()
  data class GlobalLibraryTableId(val level: String) : LibraryTableId()
}

data class LibraryId(val name: String, val tableId: LibraryTableId) : SymbolicEntityId<LibraryEntity> {
  override val presentableName: String get() = name
}

enum class DependencyScope { COMPILE, TEST, RUNTIME, PROVIDED }

/**
 * This stub has no dependency item naming a particular SDK, which the platform has besides the
 * inherited one.
 */
sealed interface ModuleDependencyItem

data class LibraryDependency(val library: LibraryId, val exported: Boolean, val scope: DependencyScope) : ModuleDependencyItem

data class ModuleDependency(val module: ModuleId, val exported: Boolean, val scope: DependencyScope, val productionOnTest: Boolean) : ModuleDependencyItem

data object ModuleSourceDependency : ModuleDependencyItem

data object InheritedSdkDependency : ModuleDependencyItem

interface ModuleEntity : WorkspaceEntityWithSymbolicId {
  val name: String
  val type: ModuleTypeId?
  val dependencies: List<ModuleDependencyItem>
  val contentRoots: List<ContentRootEntity>
  override val symbolicId: ModuleId get() = ModuleId(name)

  interface Builder : WorkspaceEntity.Builder<ModuleEntity> {
    var name: String
    var type: ModuleTypeId?
    var dependencies: MutableList<ModuleDependencyItem>
    var contentRoots: List<ContentRootEntity.Builder>
  }
}
typealias ModuleEntityBuilder = ModuleEntity.Builder

object ModuleEntityType : EntityType<ModuleEntity, ModuleEntity.Builder>()

fun ModuleEntity(name: String, dependencies: List<ModuleDependencyItem>, entitySource: EntitySource,
                 init: (ModuleEntity.Builder.() -> Unit)? = null): ModuleEntity.Builder {
  val builder = ModuleEntityType.builder()
  builder.name = name
  builder.dependencies = dependencies.toMutableList()
  builder.entitySource = entitySource
  init?.invoke(builder)
  return builder
}

fun MutableEntityStorage.modifyModuleEntity(entity: ModuleEntity, modification: ModuleEntity.Builder.() -> Unit): ModuleEntity =
  modifyEntity(ModuleEntity.Builder::class.java, entity, modification)

interface ContentRootEntity : WorkspaceEntity {
  val url: VirtualFileUrl
  val excludedPatterns: List<String>
  val excludedUrls: List<ExcludeUrlEntity>
  val sourceRoots: List<SourceRootEntity>
  val module: ModuleEntity

  interface Builder : WorkspaceEntity.Builder<ContentRootEntity> {
    var url: VirtualFileUrl
    var excludedPatterns: List<String>
    var excludedUrls: List<ExcludeUrlEntity.Builder>
    var sourceRoots: List<SourceRootEntity.Builder>
    var module: ModuleEntity.Builder
  }
}
typealias ContentRootEntityBuilder = ContentRootEntity.Builder

object ContentRootEntityType : EntityType<ContentRootEntity, ContentRootEntity.Builder>()

fun ContentRootEntity(url: VirtualFileUrl, excludedPatterns: List<String>, entitySource: EntitySource,
                      init: (ContentRootEntity.Builder.() -> Unit)? = null): ContentRootEntity.Builder {
  val builder = ContentRootEntityType.builder()
  builder.url = url
  builder.excludedPatterns = excludedPatterns
  builder.entitySource = entitySource
  init?.invoke(builder)
  return builder
}

fun MutableEntityStorage.modifyContentRootEntity(entity: ContentRootEntity, modification: ContentRootEntity.Builder.() -> Unit): ContentRootEntity =
  modifyEntity(ContentRootEntity.Builder::class.java, entity, modification)

interface SourceRootEntity : WorkspaceEntity {
  val url: VirtualFileUrl
  val rootTypeId: SourceRootTypeId
  val contentRoot: ContentRootEntity

  interface Builder : WorkspaceEntity.Builder<SourceRootEntity> {
    var url: VirtualFileUrl
    var rootTypeId: SourceRootTypeId
    var contentRoot: ContentRootEntity.Builder
  }
}
typealias SourceRootEntityBuilder = SourceRootEntity.Builder

object SourceRootEntityType : EntityType<SourceRootEntity, SourceRootEntity.Builder>()

fun SourceRootEntity(url: VirtualFileUrl, rootTypeId: SourceRootTypeId, entitySource: EntitySource,
                     init: (SourceRootEntity.Builder.() -> Unit)? = null): SourceRootEntity.Builder {
  val builder = SourceRootEntityType.builder()
  builder.url = url
  builder.rootTypeId = rootTypeId
  builder.entitySource = entitySource
  init?.invoke(builder)
  return builder
}

fun MutableEntityStorage.modifySourceRootEntity(entity: SourceRootEntity, modification: SourceRootEntity.Builder.() -> Unit): SourceRootEntity =
  modifyEntity(SourceRootEntity.Builder::class.java, entity, modification)

interface ExcludeUrlEntity : WorkspaceEntity {
  val url: VirtualFileUrl

  interface Builder : WorkspaceEntity.Builder<ExcludeUrlEntity> {
    var url: VirtualFileUrl
  }
}

object ExcludeUrlEntityType : EntityType<ExcludeUrlEntity, ExcludeUrlEntity.Builder>()

fun ExcludeUrlEntity(url: VirtualFileUrl, entitySource: EntitySource,
                     init: (ExcludeUrlEntity.Builder.() -> Unit)? = null): ExcludeUrlEntity.Builder {
  val builder = ExcludeUrlEntityType.builder()
  builder.url = url
  builder.entitySource = entitySource
  init?.invoke(builder)
  return builder
}

interface LibraryEntity : WorkspaceEntityWithSymbolicId {
  val name: String
  val tableId: LibraryTableId
  val roots: List<LibraryRoot>
  override val symbolicId: LibraryId get() = LibraryId(name, tableId)

  interface Builder : WorkspaceEntity.Builder<LibraryEntity> {
    var name: String
    var tableId: LibraryTableId
    var roots: List<LibraryRoot>
  }
}

object LibraryEntityType : EntityType<LibraryEntity, LibraryEntity.Builder>()

fun LibraryEntity(name: String, tableId: LibraryTableId, roots: List<LibraryRoot>, entitySource: EntitySource,
                  init: (LibraryEntity.Builder.() -> Unit)? = null): LibraryEntity.Builder {
  val builder = LibraryEntityType.builder()
  builder.name = name
  builder.tableId = tableId
  builder.roots = roots
  builder.entitySource = entitySource
  init?.invoke(builder)
  return builder
}

fun MutableEntityStorage.modifyLibraryEntity(entity: LibraryEntity, modification: LibraryEntity.Builder.() -> Unit): LibraryEntity =
  modifyEntity(LibraryEntity.Builder::class.java, entity, modification)

fun ModuleEntity.getModuleLibraries(storage: EntityStorage): Sequence<LibraryEntity> =
  storage.entities(LibraryEntity::class.java)
    .filter { (it.tableId as? LibraryTableId.ModuleLibraryTableId)?.moduleId == symbolicId }

/**
 * Only the external system's id is kept here; the platform's entity also holds the linked project
 * path and further options, and refers back to its module.
 */
interface ExternalSystemModuleOptionsEntity : WorkspaceEntity {
  val externalSystem: String?

  interface Builder : WorkspaceEntity.Builder<ExternalSystemModuleOptionsEntity> {
    var externalSystem: String?
  }
}

object ExternalSystemModuleOptionsEntityType : EntityType<ExternalSystemModuleOptionsEntity, ExternalSystemModuleOptionsEntity.Builder>()

fun ExternalSystemModuleOptionsEntity(entitySource: EntitySource,
                                      init: (ExternalSystemModuleOptionsEntity.Builder.() -> Unit)? = null): ExternalSystemModuleOptionsEntity.Builder {
  val builder = ExternalSystemModuleOptionsEntityType.builder()
  builder.entitySource = entitySource
  init?.invoke(builder)
  return builder
}

val ModuleEntity.exModuleOptions: ExternalSystemModuleOptionsEntity?
  get() = EntityData.get(this, "exModuleOptions") as ExternalSystemModuleOptionsEntity?

var ModuleEntity.Builder.exModuleOptions: ExternalSystemModuleOptionsEntity.Builder?
  get() = EntityData.get(this, "exModuleOptions") as ExternalSystemModuleOptionsEntity.Builder?
  set(value) = EntityData.set(this, "exModuleOptions", value)

/**
 * The platform's entity also keeps a map of custom module options and refers back to its module;
 * this stub keeps only the root manager tag data.
 */
interface ModuleCustomImlDataEntity : WorkspaceEntity {
  val rootManagerTagCustomData: String?

  interface Builder : WorkspaceEntity.Builder<ModuleCustomImlDataEntity> {
    var rootManagerTagCustomData: String?
  }
}

val ModuleEntity.customImlData: ModuleCustomImlDataEntity?
  get() = EntityData.get(this, "customImlData") as ModuleCustomImlDataEntity?

fun MutableEntityStorage.modifyModuleCustomImlDataEntity(entity: ModuleCustomImlDataEntity,
                                                         modification: ModuleCustomImlDataEntity.Builder.() -> Unit): ModuleCustomImlDataEntity =
  modifyEntity(ModuleCustomImlDataEntity.Builder::class.java, entity, modification)
