/*
 * Declares the builders and factory functions for the source and library exclude entities. Each
 * entity carries only an excluded directory URL and a link to the user-marked roots entity that
 * owns it. Each factory sets the URL and source on a new builder from its entity type, runs the
 * optional init and returns the builder.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/** A directory excluded from a source root. */
interface OCSourceExcludeEntity : OCExcludeEntity

/** A directory excluded from a library root. */
interface OCLibraryExcludeEntity : OCExcludeEntity

interface OCSourceExcludeEntityBuilder : WorkspaceEntity.Builder<OCSourceExcludeEntity> {
  override var entitySource: EntitySource
  var excludeUrl: VirtualFileUrl
  /**
   * Back-reference to the owning user-marked roots builder. The two builders differ only in the
   * entity type they build.
   */
  var userMarkedRootsEntity: OCUserMarkedRootsEntityBuilder
}

interface OCLibraryExcludeEntityBuilder : WorkspaceEntity.Builder<OCLibraryExcludeEntity> {
  override var entitySource: EntitySource
  var excludeUrl: VirtualFileUrl
  var userMarkedRootsEntity: OCUserMarkedRootsEntityBuilder
}



fun OCSourceExcludeEntity(excludeUrl: VirtualFileUrl,
                          entitySource: EntitySource,
                          init: (OCSourceExcludeEntityBuilder.() -> Unit)? = null): OCSourceExcludeEntityBuilder {
  val builder = OCSourceExcludeEntityType.builder()
  builder.excludeUrl = excludeUrl
  builder.entitySource = entitySource
  // init sees the URL and source already set and may change them.
  init?.invoke(builder)
  return builder
}

fun OCLibraryExcludeEntity(excludeUrl: VirtualFileUrl,
                           entitySource: EntitySource,
                           init: (OCLibraryExcludeEntityBuilder.() -> Unit)? = null): OCLibraryExcludeEntityBuilder {
  val builder = OCLibraryExcludeEntityType.builder()
  builder.excludeUrl = excludeUrl
  builder.entitySource = entitySource
  init?.invoke(builder)
  return builder
}
