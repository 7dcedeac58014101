package com.jetbrains.cidr.project.workspace

import com.intellij.platform.workspace.storage.EqualsBy
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.annotations.Abstract
import com.intellij.platform.workspace.storage.annotations.IndexVfu
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * A directory excluded from the roots; entities are compared by its URL.
 */
@Abstract
interface OCExcludeEntity : WorkspaceEntity {
  @EqualsBy
  @IndexVfu
  val excludeUrl: VirtualFileUrl
}

/** A directory excluded from a source root. */
interface OCSourceExcludeEntity : OCExcludeEntity

/** A directory excluded from a library root. */
interface OCLibraryExcludeEntity : OCExcludeEntity
