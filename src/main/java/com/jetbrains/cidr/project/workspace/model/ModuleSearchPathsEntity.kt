/*
 * Declares the workspace entity for a module's module search paths: a parent entity holding child
 * root entities, with a builder for each kind. Each factory fills a new builder from its entity
 * type with the given url or module id and the entity source, applies the optional init and
 * returns the builder. The modify extensions open a stored entity as its builder, apply the change
 * and return the result.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.annotations.Child
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * The module search paths of one module; each root is a [ModuleSearchPathRootEntity].
 */
interface ModuleSearchPathsEntity : WorkspaceEntity {
  /**
   * The module is named only by its id; the entity holds no direct link to a module entity.
   */
  val moduleId: ModuleId

  /**
   * Each root is kept as a child entity of this one.
   */
  @Child
  val roots: List<ModuleSearchPathRootEntity>
}

interface ModuleSearchPathsEntityBuilder : WorkspaceEntity.Builder<ModuleSearchPathsEntity> {
  override var entitySource: EntitySource
  var moduleId: ModuleId
  var roots: List<ModuleSearchPathRootEntityBuilder>
}

interface ModuleSearchPathRootEntityBuilder : WorkspaceEntity.Builder<ModuleSearchPathRootEntity> {
  override var entitySource: EntitySource
  var url: VirtualFileUrl
  /**
   * Points a root builder back to the parent it belongs to, mirroring roots.
   */
  var moduleSearchPaths: ModuleSearchPathsEntityBuilder
}



fun ModuleSearchPathsEntity(moduleId: ModuleId,
                            entitySource: EntitySource,
                            init: (ModuleSearchPathsEntityBuilder.() -> Unit)? = null): ModuleSearchPathsEntityBuilder {
  val builder = ModuleSearchPathsEntityType.builder()
  builder.moduleId = moduleId
  builder.entitySource = entitySource
  // The required fields are already filled when init runs, so it may change them.
  init?.invoke(builder)
  return builder
}

fun ModuleSearchPathRootEntity(url: VirtualFileUrl,
                               entitySource: EntitySource,
                               init: (ModuleSearchPathRootEntityBuilder.() -> Unit)? = null): ModuleSearchPathRootEntityBuilder {
  val builder = ModuleSearchPathRootEntityType.builder()
  builder.url = url
  builder.entitySource = entitySource
  init?.invoke(builder)
  return builder
}

/**
 * The changed entity comes back from modifyEntity once modification has run on its builder.
 */
fun MutableEntityStorage.modifyModuleSearchPathsEntity(entity: ModuleSearchPathsEntity,
                                                       modification: ModuleSearchPathsEntityBuilder.() -> Unit): ModuleSearchPathsEntity =
  modifyEntity(ModuleSearchPathsEntityBuilder::class.java, entity, modification)

/**
 * Works like the parent version, for one root entity.
 */
fun MutableEntityStorage.modifyModuleSearchPathRootEntity(entity: ModuleSearchPathRootEntity,
                                                          modification: ModuleSearchPathRootEntityBuilder.() -> Unit): ModuleSearchPathRootEntity =
  modifyEntity(ModuleSearchPathRootEntityBuilder::class.java, entity, modification)
