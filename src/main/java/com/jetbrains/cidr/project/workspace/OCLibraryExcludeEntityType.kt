/*
 * Entity type for library exclude entities: it exposes the entity class and an invoke operator
 * that builds a builder from the URL and source, then applies an optional init block.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

object OCLibraryExcludeEntityType : EntityType<OCLibraryExcludeEntity, OCLibraryExcludeEntityBuilder>() {
  override val entityClass: Class<OCLibraryExcludeEntity> get() = OCLibraryExcludeEntity::class.java
  operator fun invoke(
    excludeUrl: VirtualFileUrl,
    entitySource: EntitySource,
    init: (OCLibraryExcludeEntityBuilder.() -> kotlin.Unit)? = null,
  ): OCLibraryExcludeEntityBuilder {
    val builder = builder()
    builder.excludeUrl = excludeUrl
    builder.entitySource = entitySource
    // Applied last, so init sees both required fields already set and may overwrite them.
    init?.invoke(builder)
    return builder
  }

}
