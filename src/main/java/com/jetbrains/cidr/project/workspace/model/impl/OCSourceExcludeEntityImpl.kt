/*
 * Stores one excluded url of a source root: an exclude url and a source in a data record, with a
 * link to a user-marked roots entity kept by the storage. The record makes entity views and
 * builders. The view reads fields through readField and looks up its parent through the snapshot's
 * instrumentation. The builder records changes and, in checkInitialization, requires source and
 * url. This child declares its own one-to-abstract-many connection id, separate from the library
 * exclude's.
 */
package com.jetbrains.cidr.project.workspace.model.impl

import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.GeneratedCodeImplVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.EntityLink
import com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityData
import com.intellij.platform.workspace.storage.impl.containers.MutableWorkspaceList
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.instrumentation.getInstrumentation
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.cidr.project.workspace.model.*

/** Record behind OCSourceExcludeEntity: its excludeUrl; the parent is kept by the storage. */
class OCSourceExcludeEntityData : WorkspaceEntityData<OCSourceExcludeEntity>() {
  // Declared lateinit, so reading it before assignment throws; isExcludeUrlInitialized lets checks
  // test it first.
  lateinit var excludeUrl: VirtualFileUrl

  internal fun isExcludeUrlInitialized(): Boolean = ::excludeUrl.isInitialized

  override fun getEntityInterface(): Class<out WorkspaceEntity> = OCSourceExcludeEntity::class.java

  override fun newInstance(): OCSourceExcludeEntity = OCSourceExcludeEntityImpl(this)

  override fun newBuilderInstance(): ModifiableWorkspaceEntityBase<OCSourceExcludeEntity, *> = OCSourceExcludeEntityImpl.Builder(null)

  override fun getMetadata(): EntityMetadata =
    MetadataStorageImpl.getMetadataByTypeFqn("com.jetbrains.cidr.project.workspace.model.OCSourceExcludeEntity") as EntityMetadata

  // Builds a new builder from exclude url and source only. The parents argument is not consulted,
  // so no parent link is carried into the new builder.
  override fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*> =
    OCSourceExcludeEntityType(excludeUrl, entitySource)

  // Names the user-marked roots entity as the parent type this record lists as required.
  override fun getRequiredParents(): List<Class<out WorkspaceEntity>> = listOf(OCUserMarkedRootsEntity::class.java)

  // Only source and exclude url are compared, so two records with the same values under different
  // parents are equal.
  override fun equals(other: Any?): Boolean =
    other is OCSourceExcludeEntityData && other.entitySource == entitySource && other.excludeUrl == excludeUrl

  // Example: a source hash of 1 and an exclude url hash of 9 give 31*1+9 = 40; overflow wraps in
  // Int arithmetic.
  override fun hashCode(): Int = 31 * entitySource.hashCode() + excludeUrl.hashCode()
}

/** A directory excluded from a source root, as the storage holds it. */
@GeneratedCodeApiVersion(3)
@GeneratedCodeImplVersion(7)
class OCSourceExcludeEntityImpl(private val dataSource: OCSourceExcludeEntityData) : OCSourceExcludeEntity, WorkspaceEntityBase(dataSource) {
  internal companion object {
    /**
     * Created from OCUserMarkedRootsEntity to this type as one to abstract many. It is a separate
     * id from the library exclude's, so the two kinds of exclude sit on different links of the
     * same parent type.
     */
    internal val USERMARKEDROOTSENTITY_CONNECTION_ID: ConnectionId = ConnectionId.create(OCUserMarkedRootsEntity::class.java, OCSourceExcludeEntity::class.java, ConnectionId.ConnectionType.ONE_TO_ABSTRACT_MANY, false)

    private val connections = listOf(USERMARKEDROOTSENTITY_CONNECTION_ID)
  }

  override val excludeUrl: VirtualFileUrl
    get() {
      readField("excludeUrl")
      return dataSource.excludeUrl
    }

  /**
   * Throws when the snapshot holds no parent for this entity, instead of returning null.
   */
  override val userMarkedRootsEntity: OCUserMarkedRootsEntity
    get() = getInstrumentation(snapshot).getParent(USERMARKEDROOTSENTITY_CONNECTION_ID, this) as? OCUserMarkedRootsEntity
            ?: error("Parent userMarkedRootsEntity not found for OCSourceExcludeEntity")

  override val entitySource: EntitySource
    get() {
      readField("entitySource")
      return dataSource.entitySource
    }

  override fun connectionIdList(): List<ConnectionId> = connections

  /**
   * newBuilderInstance passes a null result; the no-argument constructor supplies an empty record.
   */
  class Builder(result: OCSourceExcludeEntityData?) : ModifiableWorkspaceEntityBase<OCSourceExcludeEntity, OCSourceExcludeEntityData>(result), OCSourceExcludeEntityBuilder {
    constructor() : this(OCSourceExcludeEntityData())

    override fun getEntityClass(): Class<OCSourceExcludeEntity> = OCSourceExcludeEntity::class.java

    /**
     * Requires only source and exclude url, in that order, and the first missing one throws
     * through error.
     */
    override fun checkInitialization() {
      if (!getEntityData().isEntitySourceInitialized()) error("Field WorkspaceEntity#entitySource should be initialized")
      // no parent check: the roots builder adds excludes of imported roots with no user-marked roots entity above them
      if (!getEntityData().isExcludeUrlInitialized()) error("Field OCSourceExcludeEntity#excludeUrl should be initialized")
    }

    override fun connectionIdList(): List<ConnectionId> = connections

    /**
     * Only differing fields are assigned, so unchanged values add nothing to changedProperty; then
     * parent references are updated from parents.
     */
    override fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?) {
      dataSource as OCSourceExcludeEntity
      if (this.entitySource != dataSource.entitySource) this.entitySource = dataSource.entitySource
      if (this.excludeUrl != dataSource.excludeUrl) this.excludeUrl = dataSource.excludeUrl
      updateChildToParentReferences(parents)
    }

    override var entitySource: EntitySource
      get() = getEntityData().entitySource
      set(value) {
        checkModificationAllowed()
        getEntityData(true).entitySource = value
        changedProperty.add("entitySource")
      }

    /**
     * Reading before any assignment throws, because the record field is lateinit.
     */
    override var excludeUrl: VirtualFileUrl
      get() = getEntityData().excludeUrl
      set(value) {
        checkModificationAllowed()
        getEntityData(true).excludeUrl = value
        changedProperty.add("excludeUrl")
      }

    /**
     * The getter throws if no parent builder is linked; the setter attaches this exclude to the
     * given roots builder through changeParentOfMany.
     */
    override var userMarkedRootsEntity: OCUserMarkedRootsEntityBuilder
      get() = getParent(USERMARKEDROOTSENTITY_CONNECTION_ID) as? OCUserMarkedRootsEntityBuilder ?: error("userMarkedRootsEntity is null for OCSourceExcludeEntity")
      set(value) {
        changeParentOfMany(value, USERMARKEDROOTSENTITY_CONNECTION_ID)
        changedProperty.add("userMarkedRootsEntity")
      }
  }
}
