/*
 * Storage helpers for user-marked roots: one collects every explicitly marked root, and the other
 * finds or creates the entity that exclusion entries attach to.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.jps.entities.SourceRootEntity
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import org.jetbrains.annotations.VisibleForTesting

/**
 * Unites source roots tagged with OCUserMarkedRootsEntitySource with the library and excluded
 * roots of the first user-marked entity. Unexcluded roots are left out.
 */
fun EntityStorage.getAllExplicitRoots(): Set<VirtualFileUrl> =
  entities(SourceRootEntity::class.java).filter { it.entitySource == OCUserMarkedRootsEntitySource }.map { it.url }.toSet() +
  (entities(OCUserMarkedRootsEntity::class.java).firstOrNull()?.let { entity -> entity.libraryRoots + entity.excludedRoots } ?: emptySet())

/**
 * Only the first existing entity is used. When there is none, one with three empty lists is added.
 */
@VisibleForTesting
fun MutableEntityStorage.getOrCreateEmptyOCUserEntity(): OCUserMarkedRootsEntity = entities(OCUserMarkedRootsEntity::class.java).firstOrNull() ?: addEntity(
  OCUserMarkedRootsEntity(emptyList(), emptyList(), emptyList(), entitySource = OCUserMarkedRootsEntitySource))
