/*
 * Declares the workspace entity for a module's header search paths: a parent entity with child
 * root entities, plus their mutable builders. The factory functions set the required fields on a
 * new builder from the entity type, run the optional init block and return the builder for adding
 * to a storage. The modify functions change a stored entity through its builder and return the
 * entity as changed.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.annotations.Child
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * The header search paths of one module; each root is a [HeaderSearchPathRootEntity].
 */
interface HeaderSearchPathsEntity : WorkspaceEntity {
  /**
   * Ties the paths to a module by its id, not by a reference to the module entity.
   */
  val moduleId: ModuleId

  /**
   * The roots are stored as child entities of this entity.
   */
  @Child
  val roots: List<HeaderSearchPathRootEntity>
}

interface HeaderSearchPathsEntityBuilder : WorkspaceEntity.Builder<HeaderSearchPathsEntity> {
  override var entitySource: EntitySource
  var moduleId: ModuleId
  var roots: List<HeaderSearchPathRootEntityBuilder>
}

interface HeaderSearchPathRootEntityBuilder : WorkspaceEntity.Builder<HeaderSearchPathRootEntity> {
  override var entitySource: EntitySource
  var url: VirtualFileUrl
  /**
   * Back-reference from a root builder to its parent builder, the other side of roots.
   */
  var headerSearchPaths: HeaderSearchPathsEntityBuilder
}



fun HeaderSearchPathsEntity(moduleId: ModuleId,
                            entitySource: EntitySource,
                            init: (HeaderSearchPathsEntityBuilder.() -> Unit)? = null): HeaderSearchPathsEntityBuilder {
  val builder = HeaderSearchPathsEntityType.builder()
  builder.moduleId = moduleId
  builder.entitySource = entitySource
  // init runs after the required fields are set, so it can read or override them.
  init?.invoke(builder)
  return builder
}

fun HeaderSearchPathRootEntity(url: VirtualFileUrl,
                               entitySource: EntitySource,
                               init: (HeaderSearchPathRootEntityBuilder.() -> Unit)? = null): HeaderSearchPathRootEntityBuilder {
  val builder = HeaderSearchPathRootEntityType.builder()
  builder.url = url
  builder.entitySource = entitySource
  init?.invoke(builder)
  return builder
}

/**
 * modifyEntity passes the builder of the stored entity to modification and returns the entity as
 * it is after the change.
 */
fun MutableEntityStorage.modifyHeaderSearchPathsEntity(entity: HeaderSearchPathsEntity,
                                                       modification: HeaderSearchPathsEntityBuilder.() -> Unit): HeaderSearchPathsEntity =
  modifyEntity(HeaderSearchPathsEntityBuilder::class.java, entity, modification)

/**
 * Same as above, but for a single root entity; a new url can be set through the builder.
 */
fun MutableEntityStorage.modifyHeaderSearchPathRootEntity(entity: HeaderSearchPathRootEntity,
                                                          modification: HeaderSearchPathRootEntityBuilder.() -> Unit): HeaderSearchPathRootEntity =
  modifyEntity(HeaderSearchPathRootEntityBuilder::class.java, entity, modification)
