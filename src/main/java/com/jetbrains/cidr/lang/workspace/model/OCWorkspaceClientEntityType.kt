/*
 * Describes the client entity type to the workspace storage and offers a factory for its builders.
 * The factory sets the four required fields, lets an optional init block finish the builder, and
 * returns it. moduleId and configurations are not set by the factory, so they are left to init or
 * to later edits.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.jetbrains.cidr.lang.workspace.model.impl.OCWorkspaceClientEntityImpl

object OCWorkspaceClientEntityType : EntityType<OCWorkspaceClientEntity, OCWorkspaceClientEntityBuilder>() {
  override fun getEntityImplClass(): Class<out WorkspaceEntity> {
    return OCWorkspaceClientEntityImpl::class.java
  }

  override fun getEntityImplBuilderClass(): Class<out WorkspaceEntity.Builder<*>> {
    return OCWorkspaceClientEntityImpl.Builder::class.java
  }

  operator fun invoke(
    clientKey: String,
    version: Int,
    rootsFromEntities: Boolean,
    entitySource: EntitySource,
    init: (OCWorkspaceClientEntityBuilder.() -> Unit)? = null,
  ): OCWorkspaceClientEntityBuilder {
    val builder = builder()
    builder.clientKey = clientKey
    builder.version = version
    builder.rootsFromEntities = rootsFromEntities
    builder.entitySource = entitySource
    // init runs after the required fields, so it can add configurations or a moduleId or overwrite
    // the values just set.
    init?.invoke(builder)
    return builder
  }
}
