/*
 * Top-level helpers, emitted for the JVM under the class name given above, that create a library
 * exclude builder and edit an existing library exclude entity inside a mutable storage.
 */
@file:JvmName("OCLibraryExcludeEntityModifications")

package com.jetbrains.cidr.project.workspace

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import kotlin.jvm.JvmName
import kotlin.jvm.JvmOverloads

@JvmOverloads
@JvmName("createOCLibraryExcludeEntity")
fun OCLibraryExcludeEntity(
  excludeUrl: VirtualFileUrl,
  entitySource: EntitySource,
  init: (OCLibraryExcludeEntityBuilder.() -> kotlin.Unit)? = null,
): OCLibraryExcludeEntityBuilder = OCLibraryExcludeEntityType(excludeUrl, entitySource, init)
/**
 * Runs the modification on a builder for the given entity within this storage and returns the
 * updated entity.
 */
fun MutableEntityStorage.modifyOCLibraryExcludeEntity(
  entity: OCLibraryExcludeEntity,
  modification: OCLibraryExcludeEntityBuilder.() -> kotlin.Unit,
): OCLibraryExcludeEntity = modifyEntity(OCLibraryExcludeEntityBuilder::class.java, entity, modification)
