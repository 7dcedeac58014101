/*
 * Entity type for the generic exclude entity: it reports the entity class and offers an invoke
 * operator that creates a builder, fills both required fields, then applies an optional init
 * block.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

object OCExcludeEntityType : EntityType<OCExcludeEntity, OCExcludeEntityBuilder<OCExcludeEntity>>() {
  override val entityClass: Class<OCExcludeEntity> get() = OCExcludeEntity::class.java
  operator fun invoke(
    excludeUrl: VirtualFileUrl,
    entitySource: EntitySource,
    init: (OCExcludeEntityBuilder<OCExcludeEntity>.() -> kotlin.Unit)? = null,
  ): OCExcludeEntityBuilder<OCExcludeEntity> {
    val builder = builder()
    builder.excludeUrl = excludeUrl
    builder.entitySource = entitySource
    // Init runs after both fields are assigned, so it can read or overwrite them; a null init is
    // skipped.
    init?.invoke(builder)
    return builder
  }

}
