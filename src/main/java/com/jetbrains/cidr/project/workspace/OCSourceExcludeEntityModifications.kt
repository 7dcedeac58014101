/*
 * Top-level helpers, emitted for the JVM under the class name given above, that create a source
 * exclude builder and edit an existing source exclude entity inside a mutable storage.
 */
@file:JvmName("OCSourceExcludeEntityModifications")

package com.jetbrains.cidr.project.workspace

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import kotlin.jvm.JvmName
import kotlin.jvm.JvmOverloads

@JvmOverloads
@JvmName("createOCSourceExcludeEntity")
fun OCSourceExcludeEntity(
  excludeUrl: VirtualFileUrl,
  entitySource: EntitySource,
  init: (OCSourceExcludeEntityBuilder.() -> kotlin.Unit)? = null,
): OCSourceExcludeEntityBuilder = OCSourceExcludeEntityType(excludeUrl, entitySource, init)
/**
 * Runs the modification on a builder for the given entity within this storage and returns the
 * updated entity.
 */
fun MutableEntityStorage.modifyOCSourceExcludeEntity(
  entity: OCSourceExcludeEntity,
  modification: OCSourceExcludeEntityBuilder.() -> kotlin.Unit,
): OCSourceExcludeEntity {
  return modifyEntity(OCSourceExcludeEntityBuilder::class.java, entity, modification)
}
