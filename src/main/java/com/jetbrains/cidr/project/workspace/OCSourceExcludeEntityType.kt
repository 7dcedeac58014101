/*
 * Entity type for source exclude entities: it exposes the entity class and an invoke operator that
 * builds a builder from the URL and source, then applies an optional init block.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

object OCSourceExcludeEntityType : EntityType<OCSourceExcludeEntity, OCSourceExcludeEntityBuilder>() {
  override val entityClass: Class<OCSourceExcludeEntity> get() = OCSourceExcludeEntity::class.java
  operator fun invoke(
    excludeUrl: VirtualFileUrl,
    entitySource: EntitySource,
    init: (OCSourceExcludeEntityBuilder.() -> kotlin.Unit)? = null,
  ): OCSourceExcludeEntityBuilder {
    val builder = builder()
    builder.excludeUrl = excludeUrl
    builder.entitySource = entitySource
    // Applied last, so init sees both required fields already set and may overwrite them.
    init?.invoke(builder)
    return builder
  }

}
