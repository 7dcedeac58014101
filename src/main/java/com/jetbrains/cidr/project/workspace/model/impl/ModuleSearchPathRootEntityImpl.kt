/*
 * Stores one module search path root: a url and a source in a data record, and a link to its
 * parent module search paths entity that the storage keeps outside the record. The record makes
 * entity views and builders. The view reads fields through readField and finds its parent through
 * its snapshot's instrumentation, while the builder gathers changes and the parent link. Before
 * the builder is accepted, checkInitialization requires source, parent and url. The link's
 * connection id is taken from the parent's roots.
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

/** Record behind ModuleSearchPathRootEntity: its url; the parent is kept by the storage. */
class ModuleSearchPathRootEntityData : WorkspaceEntityData<ModuleSearchPathRootEntity>() {
  // Declared lateinit, so reading it before assignment throws; isUrlInitialized lets checks test
  // it safely first.
  lateinit var url: VirtualFileUrl

  internal fun isUrlInitialized(): Boolean = ::url.isInitialized

  override fun getEntityInterface(): Class<out WorkspaceEntity> = ModuleSearchPathRootEntity::class.java

  override fun newInstance(): ModuleSearchPathRootEntity = ModuleSearchPathRootEntityImpl(this)

  override fun newBuilderInstance(): ModifiableWorkspaceEntityBase<ModuleSearchPathRootEntity, *> = ModuleSearchPathRootEntityImpl.Builder(null)

  override fun getMetadata(): EntityMetadata =
    MetadataStorageImpl.getMetadataByTypeFqn("com.jetbrains.cidr.project.workspace.model.ModuleSearchPathRootEntity") as EntityMetadata

  // Builds a new builder from url and source. The parent is attached only if exactly one
  // ModuleSearchPathsEntityBuilder is in parents; with none or several, singleOrNull yields null
  // and the parent is left unset.
  override fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*> =
    ModuleSearchPathRootEntityType(url, entitySource) {
      parents.filterIsInstance<ModuleSearchPathsEntityBuilder>().singleOrNull()?.let { moduleSearchPaths = it }
    }

  override fun getRequiredParents(): List<Class<out WorkspaceEntity>> = listOf(ModuleSearchPathsEntity::class.java)

  // Only source and url are compared, so the same url and source under two different parents count
  // as equal records.
  override fun equals(other: Any?): Boolean =
    other is ModuleSearchPathRootEntityData && other.entitySource == entitySource && other.url == url

  // Example: a source hash of 7 and a url hash of 1 give 31*7+1 = 218; overflow wraps in Int
  // arithmetic.
  override fun hashCode(): Int = 31 * entitySource.hashCode() + url.hashCode()
}

/** One module search path root, as the storage holds it. */
@GeneratedCodeApiVersion(3)
@GeneratedCodeImplVersion(7)
class ModuleSearchPathRootEntityImpl(private val dataSource: ModuleSearchPathRootEntityData) : ModuleSearchPathRootEntity, WorkspaceEntityBase(dataSource) {
  internal companion object {
    /**
     * Reuses the parent's roots connection id so that getParent here and getManyChildren on the
     * parent read the same link.
     */
    internal val MODULESEARCHPATHS_CONNECTION_ID: ConnectionId = ModuleSearchPathsEntityImpl.ROOTS_CONNECTION_ID

    private val connections = listOf(MODULESEARCHPATHS_CONNECTION_ID)
  }

  override val url: VirtualFileUrl
    get() {
      readField("url")
      return dataSource.url
    }

  /**
   * Throws when the snapshot holds no parent for this entity, instead of returning null.
   */
  override val moduleSearchPaths: ModuleSearchPathsEntity
    get() = getInstrumentation(snapshot).getParent(MODULESEARCHPATHS_CONNECTION_ID, this) as? ModuleSearchPathsEntity
            ?: error("Parent moduleSearchPaths not found for ModuleSearchPathRootEntity")

  override val entitySource: EntitySource
    get() {
      readField("entitySource")
      return dataSource.entitySource
    }

  override fun connectionIdList(): List<ConnectionId> = connections

  /**
   * newBuilderInstance passes a null result; the no-argument constructor supplies an empty record.
   */
  class Builder(result: ModuleSearchPathRootEntityData?) : ModifiableWorkspaceEntityBase<ModuleSearchPathRootEntity, ModuleSearchPathRootEntityData>(result), ModuleSearchPathRootEntityBuilder {
    constructor() : this(ModuleSearchPathRootEntityData())

    override fun getEntityClass(): Class<ModuleSearchPathRootEntity> = ModuleSearchPathRootEntity::class.java

    /**
     * Checks run in the order source, parent link, url, and the first missing one throws. The
     * parent is found in entityLinks, not in the record.
     */
    override fun checkInitialization() {
      if (!getEntityData().isEntitySourceInitialized()) error("Field WorkspaceEntity#entitySource should be initialized")
      if (entityLinks[EntityLink(false, MODULESEARCHPATHS_CONNECTION_ID)] == null) error("Field ModuleSearchPathRootEntity#moduleSearchPaths should be initialized")
      if (!getEntityData().isUrlInitialized()) error("Field ModuleSearchPathRootEntity#url should be initialized")
    }

    override fun connectionIdList(): List<ConnectionId> = connections

    /**
     * Only fields that differ are assigned, keeping changedProperty limited to real changes; then
     * parent references are rewired from parents.
     */
    override fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?) {
      dataSource as ModuleSearchPathRootEntity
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
     * The getter throws if no parent builder is linked; the setter reparents this child through
     * changeParentOfMany.
     */
    override var moduleSearchPaths: ModuleSearchPathsEntityBuilder
      get() = getParent(MODULESEARCHPATHS_CONNECTION_ID) as? ModuleSearchPathsEntityBuilder ?: error("moduleSearchPaths is null for ModuleSearchPathRootEntity")
      set(value) {
        changeParentOfMany(value, MODULESEARCHPATHS_CONNECTION_ID)
        changedProperty.add("moduleSearchPaths")
      }
  }
}
