/*
 * Stores one header search path root: a url and a source in a data record, and a link to its
 * parent paths entity that the storage keeps outside the record. The record makes entity views and
 * builders. The view reads fields through readField and finds its parent through its snapshot's
 * instrumentation. The builder gathers field changes and the parent link, and checkInitialization
 * then demands all three: source, parent and url. Both sides name the link with the connection id
 * of the parent's roots.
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

/** Record behind HeaderSearchPathRootEntity: its url; the parent is kept by the storage. */
class HeaderSearchPathRootEntityData : WorkspaceEntityData<HeaderSearchPathRootEntity>() {
  // Declared lateinit, so reading it before assignment throws; isUrlInitialized lets checks test
  // it without reading it.
  lateinit var url: VirtualFileUrl

  internal fun isUrlInitialized(): Boolean = ::url.isInitialized

  override fun getEntityInterface(): Class<out WorkspaceEntity> = HeaderSearchPathRootEntity::class.java

  override fun newInstance(): HeaderSearchPathRootEntity = HeaderSearchPathRootEntityImpl(this)

  override fun newBuilderInstance(): ModifiableWorkspaceEntityBase<HeaderSearchPathRootEntity, *> = HeaderSearchPathRootEntityImpl.Builder(null)

  override fun getMetadata(): EntityMetadata =
    MetadataStorageImpl.getMetadataByTypeFqn("com.jetbrains.cidr.project.workspace.model.HeaderSearchPathRootEntity") as EntityMetadata

  // Builds a new builder from this record's url and source. The parent is set only when exactly
  // one HeaderSearchPathsEntityBuilder is in parents: singleOrNull gives null for none or for two,
  // and then no parent is assigned.
  override fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*> =
    HeaderSearchPathRootEntityType(url, entitySource) {
      parents.filterIsInstance<HeaderSearchPathsEntityBuilder>().singleOrNull()?.let { headerSearchPaths = it }
    }

  override fun getRequiredParents(): List<Class<out WorkspaceEntity>> = listOf(HeaderSearchPathsEntity::class.java)

  // Only source and url are compared, not the parent link, so two roots with the same url and
  // source under different parents are equal records.
  override fun equals(other: Any?): Boolean =
    other is HeaderSearchPathRootEntityData && other.entitySource == entitySource && other.url == url

  // Example: a source hash of 2 and a url hash of 5 give 31*2+5 = 67, while swapping them gives
  // 157, so field order matters. Large values wrap around in Int arithmetic.
  override fun hashCode(): Int = 31 * entitySource.hashCode() + url.hashCode()
}

/** One header search path root, as the storage holds it. */
@GeneratedCodeApiVersion(3)
@GeneratedCodeImplVersion(7)
class HeaderSearchPathRootEntityImpl(private val dataSource: HeaderSearchPathRootEntityData) : HeaderSearchPathRootEntity, WorkspaceEntityBase(dataSource) {
  internal companion object {
    /**
     * Reuses the parent's roots connection id instead of creating one, so getParent here and
     * getManyChildren on the parent address the same link.
     */
    internal val HEADERSEARCHPATHS_CONNECTION_ID: ConnectionId = HeaderSearchPathsEntityImpl.ROOTS_CONNECTION_ID

    private val connections = listOf(HEADERSEARCHPATHS_CONNECTION_ID)
  }

  override val url: VirtualFileUrl
    get() {
      readField("url")
      return dataSource.url
    }

  /**
   * Throws instead of returning null when the snapshot holds no parent for this entity.
   */
  override val headerSearchPaths: HeaderSearchPathsEntity
    get() = getInstrumentation(snapshot).getParent(HEADERSEARCHPATHS_CONNECTION_ID, this) as? HeaderSearchPathsEntity
            ?: error("Parent headerSearchPaths not found for HeaderSearchPathRootEntity")

  override val entitySource: EntitySource
    get() {
      readField("entitySource")
      return dataSource.entitySource
    }

  override fun connectionIdList(): List<ConnectionId> = connections

  /**
   * newBuilderInstance passes a null result; the no-argument constructor starts from an empty
   * record.
   */
  class Builder(result: HeaderSearchPathRootEntityData?) : ModifiableWorkspaceEntityBase<HeaderSearchPathRootEntity, HeaderSearchPathRootEntityData>(result), HeaderSearchPathRootEntityBuilder {
    constructor() : this(HeaderSearchPathRootEntityData())

    override fun getEntityClass(): Class<HeaderSearchPathRootEntity> = HeaderSearchPathRootEntity::class.java

    /**
     * Checks run in the order source, parent link, url, and the first missing one throws through
     * error. The parent is looked up in entityLinks, not in the record.
     */
    override fun checkInitialization() {
      if (!getEntityData().isEntitySourceInitialized()) error("Field WorkspaceEntity#entitySource should be initialized")
      if (entityLinks[EntityLink(false, HEADERSEARCHPATHS_CONNECTION_ID)] == null) error("Field HeaderSearchPathRootEntity#headerSearchPaths should be initialized")
      if (!getEntityData().isUrlInitialized()) error("Field HeaderSearchPathRootEntity#url should be initialized")
    }

    override fun connectionIdList(): List<ConnectionId> = connections

    /**
     * Only fields that differ are assigned, so changedProperty records just real changes; then the
     * parent references are rewired from parents.
     */
    override fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?) {
      dataSource as HeaderSearchPathRootEntity
      if (this.entitySource != dataSource.entitySource) this.entitySource = dataSource.entitySource
      if (this.url != dataSource.url) this.url = dataSource.url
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
    override var url: VirtualFileUrl
      get() = getEntityData().url
      set(value) {
        checkModificationAllowed()
        getEntityData(true).url = value
        changedProperty.add("url")
      }

    /**
     * The getter throws if no parent builder is linked; the setter moves this child under the
     * given parent through changeParentOfMany.
     */
    override var headerSearchPaths: HeaderSearchPathsEntityBuilder
      get() = getParent(HEADERSEARCHPATHS_CONNECTION_ID) as? HeaderSearchPathsEntityBuilder ?: error("headerSearchPaths is null for HeaderSearchPathRootEntity")
      set(value) {
        changeParentOfMany(value, HEADERSEARCHPATHS_CONNECTION_ID)
        changedProperty.add("headerSearchPaths")
      }
  }
}
