/*
 * Workspace entity for one client, holding its version, optional module, roots flag and child
 * configurations. Its symbolic id is built from clientKey alone, so equal keys give equal ids.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.EqualsBy
import com.intellij.platform.workspace.storage.WorkspaceEntityWithSymbolicId

interface OCWorkspaceClientEntity : WorkspaceEntityWithSymbolicId {
  @EqualsBy
  val clientKey: String
  val version: Int
  val moduleId: ModuleId?
  val rootsFromEntities: Boolean
  val configurations: List<OCResolveConfigurationStorageEntity>

  override val symbolicId: OCWorkspaceClientId
    get() = OCWorkspaceClientId(clientKey)

}
