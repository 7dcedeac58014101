/*
 * Builder for library exclude entities that narrows both the workspace builder and the shared
 * exclude builder to OCLibraryExcludeEntity, redeclaring the same two fields so that each parent
 * resolves to one property.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

@GeneratedCodeApiVersion(3)
interface OCLibraryExcludeEntityBuilder : WorkspaceEntity.Builder<OCLibraryExcludeEntity>,
                                          OCExcludeEntityBuilder<OCLibraryExcludeEntity> {
  override var entitySource: EntitySource
  override var excludeUrl: VirtualFileUrl
}
