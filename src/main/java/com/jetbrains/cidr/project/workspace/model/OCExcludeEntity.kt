/*
 * Declares an abstract workspace entity for an excluded URL that is owned by a user-marked roots
 * entity, and concrete subtypes inherit both properties.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.storage.EqualsBy
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.annotations.Abstract
import com.intellij.platform.workspace.storage.annotations.IndexVfu
import com.intellij.platform.workspace.storage.annotations.Parent
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

@Abstract
interface OCExcludeEntity : WorkspaceEntity {
  /**
   * The URL is marked as the equality key and is indexed by virtual file URL.
   */
  @EqualsBy
  @IndexVfu
  val excludeUrl: VirtualFileUrl

  @Parent val userMarkedRootsEntity: OCUserMarkedRootsEntity
}
