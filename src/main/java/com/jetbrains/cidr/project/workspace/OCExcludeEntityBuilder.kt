/*
 * Declares the mutable builder shared by the exclude entity kinds, carrying an entity source and
 * the excluded location as a VirtualFileUrl, both of which must be set before the entity is built.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

@GeneratedCodeApiVersion(3)
interface OCExcludeEntityBuilder<T : OCExcludeEntity> : WorkspaceEntity.Builder<T> {
  override var entitySource: EntitySource
  var excludeUrl: VirtualFileUrl
}
