/*
 * Declares the workspace entity that holds the user-marked library, excluded and unexcluded root
 * URLs. Each of the three lists is annotated for URL indexing.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.annotations.IndexVfu
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

interface OCUserMarkedRootsEntity : WorkspaceEntity {

  @IndexVfu
  val libraryRoots: List<VirtualFileUrl>

  @IndexVfu
  val excludedRoots: List<VirtualFileUrl>

  @IndexVfu
  val unexcludedRoots: List<VirtualFileUrl>
}
