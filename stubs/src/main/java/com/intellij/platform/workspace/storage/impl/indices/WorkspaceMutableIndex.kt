// Stand-in for the host platform's mutable workspace index: the entity data a stored link points from.
package com.intellij.platform.workspace.storage.impl.indices

import com.intellij.platform.workspace.storage.impl.WorkspaceEntityData

interface WorkspaceMutableIndex<T> {
  fun index(entity: WorkspaceEntityData<*>, data: T)

  fun remove(entity: WorkspaceEntityData<*>, data: T)
}
