/*
 * Mutable counterpart of the client entity: each read-only property becomes a var. The
 * configurations property takes configuration builders rather than finished entities, and
 * entitySource is overridden as a settable property.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity

@GeneratedCodeApiVersion(version = 3)
interface OCWorkspaceClientEntityBuilder : WorkspaceEntity.Builder<OCWorkspaceClientEntity> {
  override var entitySource: EntitySource
  var clientKey: String
  var version: Int
  var moduleId: ModuleId?
  var rootsFromEntities: Boolean
  var configurations: List<OCResolveConfigurationStorageEntityBuilder>
}
