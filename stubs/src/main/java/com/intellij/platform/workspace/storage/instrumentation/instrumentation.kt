// Stand-in for the host platform's workspace storage instrumentation: parent and children look-ups between stored entities.
package com.intellij.platform.workspace.storage.instrumentation

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase

/** Answers from the links the entities keep, giving the copy of each linked entity the storage holds now. */
class EntityStorageInstrumentation(private val storage: EntityStorage?) {
  private fun current(entity: WorkspaceEntity): WorkspaceEntity? {
    if (storage == null) return entity
    return storage.entities(WorkspaceEntity::class.java).firstOrNull { it == entity }
  }

  fun getManyChildren(connectionId: ConnectionId, parent: WorkspaceEntity): Sequence<WorkspaceEntity> =
    ((parent as? WorkspaceEntityBase)?.links?.get(connectionId) as? List<*>).orEmpty()
      .filterIsInstance<WorkspaceEntity>().mapNotNull { current(it) }.asSequence()

  fun getParent(connectionId: ConnectionId, child: WorkspaceEntity): WorkspaceEntity? =
    ((child as? WorkspaceEntityBase)?.links?.get(connectionId) as? WorkspaceEntity)?.let { current(it) }

  fun getParentBuilder(connectionId: ConnectionId, child: ModifiableWorkspaceEntityBase<*, *>): WorkspaceEntity.Builder<*>? =
    child.getParent(connectionId)
}

@JvmName("instrumentationOf")
fun getInstrumentation(storage: EntityStorage?): EntityStorageInstrumentation = EntityStorageInstrumentation(storage)

fun EntityStorage?.getInstrumentation(): EntityStorageInstrumentation = EntityStorageInstrumentation(this)
