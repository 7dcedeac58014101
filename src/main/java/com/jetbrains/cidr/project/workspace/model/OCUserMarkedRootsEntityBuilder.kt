/*
 * Declares the mutable form of the user-marked roots entity, with three lists of roots and a
 * source. It also provides a factory that fills a fresh builder and a storage extension that edits
 * a stored entity through that builder. The factory's init lambda runs only after the four fields
 * are set, and later edits go through modifyEntity.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

interface OCUserMarkedRootsEntityBuilder : WorkspaceEntity.Builder<OCUserMarkedRootsEntity> {
  override var entitySource: EntitySource
  var libraryRoots: MutableList<VirtualFileUrl>
  var excludedRoots: MutableList<VirtualFileUrl>
  var unexcludedRoots: MutableList<VirtualFileUrl>
}


/**
 * Each list is copied with toMutableList, so later edits to the builder's lists leave the caller's
 * lists untouched. The init lambda runs last, after all four fields are set, so it can read or
 * overwrite any of them.
 */
fun OCUserMarkedRootsEntity(libraryRoots: List<VirtualFileUrl>,
                            excludedRoots: List<VirtualFileUrl>,
                            unexcludedRoots: List<VirtualFileUrl>,
                            entitySource: EntitySource,
                            init: (OCUserMarkedRootsEntityBuilder.() -> Unit)? = null): OCUserMarkedRootsEntityBuilder {
  val builder = OCUserMarkedRootsEntityType.builder()
  builder.libraryRoots = libraryRoots.toMutableList()
  builder.excludedRoots = excludedRoots.toMutableList()
  builder.unexcludedRoots = unexcludedRoots.toMutableList()
  builder.entitySource = entitySource
  init?.invoke(builder)
  return builder
}

/**
 * The builder interface class is passed so modifyEntity knows which builder type the modification
 * lambda receives. The entity that modifyEntity returns is what the caller gets back.
 */
fun MutableEntityStorage.modifyOCUserMarkedRootsEntity(entity: OCUserMarkedRootsEntity,
                                                       modification: OCUserMarkedRootsEntityBuilder.() -> Unit): OCUserMarkedRootsEntity =
  modifyEntity(OCUserMarkedRootsEntityBuilder::class.java, entity, modification)
