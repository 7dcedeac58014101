/*
 * Top-level helpers for editing and creating client entities, compiled into a Java class with the
 * name given here. The modify helper passes the entity and the builder class to the storage's
 * modifyEntity, which runs the block on a builder and returns the resulting entity. The create
 * helper forwards its arguments unchanged to the entity type's factory.
 */
@file:JvmName("OCWorkspaceClientEntityModifications")

package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage

@Suppress("unused")
public fun MutableEntityStorage.modifyOCWorkspaceClientEntity(
  entity: OCWorkspaceClientEntity,
  modification: OCWorkspaceClientEntityBuilder.() -> Unit,
): OCWorkspaceClientEntity {
  return modifyEntity(OCWorkspaceClientEntityBuilder::class.java, entity, modification)
}

@Suppress("unused")
@JvmOverloads
@JvmName("createOCWorkspaceClientEntity")
public fun createOCWorkspaceClientEntity(
  clientKey: String,
  version: Int,
  rootsFromEntities: Boolean,
  entitySource: EntitySource,
  init: (OCWorkspaceClientEntityBuilder.() -> Unit)? = null,
): OCWorkspaceClientEntityBuilder {
  return OCWorkspaceClientEntityType(clientKey, version, rootsFromEntities, entitySource, init)
}
