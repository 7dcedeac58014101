// Stand-in for the host platform's workspace storage implementation bases: entity data records, stored entities and their builders.
package com.intellij.platform.workspace.storage.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.SymbolicEntityId
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.indices.WorkspaceMutableIndex
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** The values of one entity; [storeId] names the entity through all its modified copies. */
abstract class WorkspaceEntityData<E : WorkspaceEntity> : Cloneable {
  lateinit var entitySource: EntitySource
  var storeId: Long = 0

  fun isEntitySourceInitialized(): Boolean = ::entitySource.isInitialized

  abstract fun getEntityInterface(): Class<out WorkspaceEntity>

  abstract fun newInstance(): E

  abstract fun newBuilderInstance(): ModifiableWorkspaceEntityBase<E, *>

  abstract fun getMetadata(): EntityMetadata

  abstract fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*>

  abstract fun getRequiredParents(): List<Class<out WorkspaceEntity>>

  open fun equalsIgnoringEntitySource(other: Any?): Boolean = this == other

  open fun hashCodeIgnoringEntitySource(): Int = hashCode()

  open fun equalsByKey(other: Any?): Boolean = equalsIgnoringEntitySource(other)

  open fun hashCodeByKey(): Int = hashCodeIgnoringEntitySource()

  @Suppress("UNCHECKED_CAST")
  public override fun clone(): WorkspaceEntityData<E> = super.clone() as WorkspaceEntityData<E>
}

/** Entity data holding links by symbolic id to other entities. */
interface SoftLinkable {
  fun getLinks(): Set<SymbolicEntityId<*>>

  fun index(index: WorkspaceMutableIndex<SymbolicEntityId<*>>)

  fun updateLinksIndex(prev: Set<SymbolicEntityId<*>>, index: WorkspaceMutableIndex<SymbolicEntityId<*>>)

  fun updateLink(oldLink: SymbolicEntityId<*>, newLink: SymbolicEntityId<*>): Boolean
}

/** One end of a parent-child link: [isThisFieldChild] is true where the holder keeps its children. */
data class EntityLink(val isThisFieldChild: Boolean, val connectionId: ConnectionId)

private val nextStoreId = AtomicLong()

/** A stored entity: reads its values from its data and its parent and children from [links], as the storage holds them. */
abstract class WorkspaceEntityBase(private val data: WorkspaceEntityData<*>) : WorkspaceEntity {
  var snapshot: EntityStorage? = null
  val links: MutableMap<ConnectionId, Any?> = HashMap()

  fun readField(fieldName: String) {
  }

  abstract fun connectionIdList(): List<ConnectionId>

  /** A builder over a copy of this entity's values and links. */
  fun toBuilder(): ModifiableWorkspaceEntityBase<*, *> {
    @Suppress("UNCHECKED_CAST")
    val builder = data.newBuilderInstance() as ModifiableWorkspaceEntityBase<WorkspaceEntity, WorkspaceEntityData<WorkspaceEntity>>
    builder.result = data.clone() as WorkspaceEntityData<WorkspaceEntity>
    for ((connectionId, value) in links) {
      val isChild = value is List<*>
      builder.entityLinks[EntityLink(isChild, connectionId)] = value
    }
    return builder
  }

  override fun equals(other: Any?): Boolean =
    other is WorkspaceEntityBase && other.javaClass == javaClass && other.data.storeId == data.storeId

  override fun hashCode(): Int = data.storeId.hashCode()

  override fun toString(): String = javaClass.simpleName + "(" + data.storeId + ")"
}

/** A builder of one entity: keeps the data it is given and its parent and children links until it is added to a storage. */
abstract class ModifiableWorkspaceEntityBase<T : WorkspaceEntity, E : WorkspaceEntityData<T>>(var result: E?) : WorkspaceEntity.Builder<T> {
  var diff: MutableEntityStorage? = null
  val changedProperty: MutableSet<String> = LinkedHashSet()
  val modifiable: AtomicBoolean = AtomicBoolean(false)
  val entityLinks: MutableMap<EntityLink, Any?> = HashMap()
  private var built: WorkspaceEntity? = null

  fun getEntityData(forModification: Boolean = false): E = result ?: error("No data in the builder of ${getEntityClass().simpleName}")

  fun checkModificationAllowed() {
  }

  abstract fun getEntityClass(): Class<T>

  abstract fun checkInitialization()

  abstract fun connectionIdList(): List<ConnectionId>

  abstract fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?)

  open fun afterModification() {
  }

  open fun index() {
  }

  fun index(builder: WorkspaceEntity.Builder<*>, propertyName: String, value: Any?) {
  }

  fun updateChildToParentReferences(parents: Set<WorkspaceEntity>?) {
  }

  /** The children, a stored one as a builder over it (a builder made from a stored entity links to stored children). */
  fun getChildren(connectionId: ConnectionId): List<WorkspaceEntity.Builder<*>> =
    (entityLinks[EntityLink(true, connectionId)] as? List<*>).orEmpty().map { if (it is WorkspaceEntityBase) it.toBuilder() else it }
      .filterIsInstance<WorkspaceEntity.Builder<*>>()

  fun changeChildren(children: List<WorkspaceEntity.Builder<*>>, connectionId: ConnectionId) {
    entityLinks[EntityLink(true, connectionId)] = children
    for (child in children) {
      (child as? ModifiableWorkspaceEntityBase<*, *>)?.entityLinks?.put(EntityLink(false, connectionId), this)
    }
  }

  fun getParent(connectionId: ConnectionId): WorkspaceEntity.Builder<*>? =
    entityLinks[EntityLink(false, connectionId)] as? WorkspaceEntity.Builder<*>

  fun changeParentOfMany(parent: WorkspaceEntity.Builder<*>?, connectionId: ConnectionId) {
    entityLinks[EntityLink(false, connectionId)] = parent
    if (parent is ModifiableWorkspaceEntityBase<*, *>) {
      val siblings = parent.getChildren(connectionId)
      if (this !in siblings) parent.entityLinks[EntityLink(true, connectionId)] = siblings + this
    }
  }

  /** Makes the stored entity of this builder and of the builders it links to; [added] receives each one. */
  fun toEntity(storage: EntityStorage, added: MutableList<WorkspaceEntity>): WorkspaceEntity {
    built?.let { return it }
    checkInitialization()
    afterModification()
    val data = getEntityData().clone()
    if (data.storeId == 0L) data.storeId = nextStoreId.incrementAndGet()
    getEntityData().storeId = data.storeId
    val entity = data.newInstance() as WorkspaceEntityBase
    entity.snapshot = storage
    built = entity
    added.add(entity)
    for ((link, value) in entityLinks) {
      entity.links[link.connectionId] = when (value) {
        is ModifiableWorkspaceEntityBase<*, *> -> value.toEntity(storage, added)
        is List<*> -> value.map { if (it is ModifiableWorkspaceEntityBase<*, *>) it.toEntity(storage, added) else it }
        else -> value
      }
    }
    built = null
    return entity
  }
}
