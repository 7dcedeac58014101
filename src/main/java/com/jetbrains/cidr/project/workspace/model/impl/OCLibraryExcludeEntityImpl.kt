/*
 * Stores one excluded url of a library root: an exclude url and a source in a data record, with a
 * link to a user-marked roots entity kept by the storage. The record makes entity views and
 * builders. The view reads fields through readField and finds its parent through the snapshot's
 * instrumentation. The builder records changes and checks source and url before it is accepted.
 * Unlike the search path roots, this child declares its own connection id, one to abstract many.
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

/** Record behind OCLibraryExcludeEntity: its excludeUrl; the parent is kept by the storage. */
class OCLibraryExcludeEntityData : WorkspaceEntityData<OCLibraryExcludeEntity>() {
  // Declared lateinit, so reading it before assignment throws; isExcludeUrlInitialized lets checks
  // test it first.
  lateinit var excludeUrl: VirtualFileUrl

  internal fun isExcludeUrlInitialized(): Boolean = ::excludeUrl.isInitialized

  override fun getEntityInterface(): Class<out WorkspaceEntity> = OCLibraryExcludeEntity::class.java

  override fun newInstance(): OCLibraryExcludeEntity = OCLibraryExcludeEntityImpl(this)

  override fun newBuilderInstance(): ModifiableWorkspaceEntityBase<OCLibraryExcludeEntity, *> = OCLibraryExcludeEntityImpl.Builder(null)

  override fun getMetadata(): EntityMetadata =
    MetadataStorageImpl.getMetadataByTypeFqn("com.jetbrains.cidr.project.workspace.model.OCLibraryExcludeEntity") as EntityMetadata

  // Builds a new builder from exclude url and source only. The parents argument is not consulted,
  // so the new builder carries no link to a user-marked roots entity.
  override fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*> =
    OCLibraryExcludeEntityType(excludeUrl, entitySource)

  // Names the user-marked roots entity as the parent type this record lists as required.
  override fun getRequiredParents(): List<Class<out WorkspaceEntity>> = listOf(OCUserMarkedRootsEntity::class.java)

  // Only source and exclude url are compared, not the parent link, so the same exclude under two
  // parents counts as one equal record.
  override fun equals(other: Any?): Boolean =
    other is OCLibraryExcludeEntityData && other.entitySource == entitySource && other.excludeUrl == excludeUrl

  // Example: a source hash of 4 and an exclude url hash of 6 give 31*4+6 = 130; overflow wraps in
  // Int arithmetic.
  override fun hashCode(): Int = 31 * entitySource.hashCode() + excludeUrl.hashCode()
}

/** A directory excluded from a library root, as the storage holds it. */
@GeneratedCodeApiVersion(3)
@GeneratedCodeImplVersion(7)
class OCLibraryExcludeEntityImpl(private val dataSource: OCLibraryExcludeEntityData) : OCLibraryExcludeEntity, WorkspaceEntityBase(dataSource) {
  internal companion object {
    /**
     * Created from OCUserMarkedRootsEntity to this type as one to abstract many. The source
     * exclude entity creates its own id for the same parent type, so the two child types do not
     * share a link.
     */
    internal val USERMARKEDROOTSENTITY_CONNECTION_ID: ConnectionId = ConnectionId.create(OCUserMarkedRootsEntity::class.java, OCLibraryExcludeEntity::class.java, ConnectionId.ConnectionType.ONE_TO_ABSTRACT_MANY, false)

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
            ?: error("Parent userMarkedRootsEntity not found for OCLibraryExcludeEntity")

  override val entitySource: EntitySource
    get() {
      readField("entitySource")
      return dataSource.entitySource
    }

  override fun connectionIdList(): List<ConnectionId> = connections

  /**
   * newBuilderInstance passes a null result; the no-argument constructor supplies an empty record.
   */
  class Builder(result: OCLibraryExcludeEntityData?) : ModifiableWorkspaceEntityBase<OCLibraryExcludeEntity, OCLibraryExcludeEntityData>(result), OCLibraryExcludeEntityBuilder {
    constructor() : this(OCLibraryExcludeEntityData())

    override fun getEntityClass(): Class<OCLibraryExcludeEntity> = OCLibraryExcludeEntity::class.java

    /**
     * Requires only source and exclude url, in that order, and the first missing one throws
     * through error.
     */
    override fun checkInitialization() {
      if (!getEntityData().isEntitySourceInitialized()) error("Field WorkspaceEntity#entitySource should be initialized")
      // no parent check: the roots builder adds excludes of imported roots with no user-marked roots entity above them
      if (!getEntityData().isExcludeUrlInitialized()) error("Field OCLibraryExcludeEntity#excludeUrl should be initialized")
    }

    override fun connectionIdList(): List<ConnectionId> = connections

    /**
     * Only differing fields are assigned, so changedProperty lists just real changes; then parent
     * references are updated from parents.
     */
    override fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?) {
      dataSource as OCLibraryExcludeEntity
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
      get() = getParent(USERMARKEDROOTSENTITY_CONNECTION_ID) as? OCUserMarkedRootsEntityBuilder ?: error("userMarkedRootsEntity is null for OCLibraryExcludeEntity")
      set(value) {
        changeParentOfMany(value, USERMARKEDROOTSENTITY_CONNECTION_ID)
        changedProperty.add("userMarkedRootsEntity")
      }
  }
}
