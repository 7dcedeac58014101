/*
 * Stores the header search paths of a module: a module id and a source in a data record, with its
 * roots held as children in the storage rather than in the record. The record makes entity views
 * and builders. The view reads fields through readField and collects children through the
 * snapshot's instrumentation, while the builder records changed properties and hands new child
 * lists to changeChildren. The connection id declared here is the one the root entities reuse for
 * their parent link.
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

/** Record behind HeaderSearchPathsEntity: the moduleId of the module; the roots are children kept by the storage. */
class HeaderSearchPathsEntityData : WorkspaceEntityData<HeaderSearchPathsEntity>() {
  // Declared lateinit, so it is unset until assigned; isModuleIdInitialized lets checks test it
  // without throwing.
  lateinit var moduleId: ModuleId

  internal fun isModuleIdInitialized(): Boolean = ::moduleId.isInitialized

  override fun getEntityInterface(): Class<out WorkspaceEntity> = HeaderSearchPathsEntity::class.java

  override fun newInstance(): HeaderSearchPathsEntity = HeaderSearchPathsEntityImpl(this)

  override fun newBuilderInstance(): ModifiableWorkspaceEntityBase<HeaderSearchPathsEntity, *> = HeaderSearchPathsEntityImpl.Builder(null)

  override fun getMetadata(): EntityMetadata =
    MetadataStorageImpl.getMetadataByTypeFqn("com.jetbrains.cidr.project.workspace.model.HeaderSearchPathsEntity") as EntityMetadata

  // Rebuilds from module id and source only. The parents argument is unused because this entity
  // requires none, and no roots are carried into the new builder.
  override fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*> =
    HeaderSearchPathsEntityType(moduleId, entitySource)

  // Empty, so this entity can sit in the storage with no parent.
  override fun getRequiredParents(): List<Class<out WorkspaceEntity>> = listOf()

  // Equality ignores the roots, so two records with the same source and module id are equal
  // whatever children they have.
  override fun equals(other: Any?): Boolean =
    other is HeaderSearchPathsEntityData && other.entitySource == entitySource && other.moduleId == moduleId

  // Example: a source hash of 3 and a module id hash of 4 give 31*3+4 = 97; overflow wraps in Int
  // arithmetic.
  override fun hashCode(): Int = 31 * entitySource.hashCode() + moduleId.hashCode()
}

/** The header search paths of one module, as the storage holds them. */
@GeneratedCodeApiVersion(3)
@GeneratedCodeImplVersion(7)
class HeaderSearchPathsEntityImpl(private val dataSource: HeaderSearchPathsEntityData) : HeaderSearchPathsEntity, WorkspaceEntityBase(dataSource) {
  internal companion object {
    /**
     * One parent to many roots. This single object is shared with HeaderSearchPathRootEntityImpl,
     * so both directions of the link use the same id.
     */
    internal val ROOTS_CONNECTION_ID: ConnectionId =
      ConnectionId.create(HeaderSearchPathsEntity::class.java, HeaderSearchPathRootEntity::class.java, ConnectionId.ConnectionType.ONE_TO_MANY, false)

    private val connections = listOf(ROOTS_CONNECTION_ID)
  }

  override val moduleId: ModuleId
    get() {
      readField("moduleId")
      return dataSource.moduleId
    }

  /**
   * toList collects the children found in the snapshot into a List at the time of the read. The
   * cast to root entities is not checked element by element.
   */
  @Suppress("UNCHECKED_CAST")
  override val roots: List<HeaderSearchPathRootEntity>
    get() = getInstrumentation(snapshot).getManyChildren(ROOTS_CONNECTION_ID, this).toList() as List<HeaderSearchPathRootEntity>

  override val entitySource: EntitySource
    get() {
      readField("entitySource")
      return dataSource.entitySource
    }

  override fun connectionIdList(): List<ConnectionId> = connections

  class Builder(result: HeaderSearchPathsEntityData?) : ModifiableWorkspaceEntityBase<HeaderSearchPathsEntity, HeaderSearchPathsEntityData>(result), HeaderSearchPathsEntityBuilder {
    constructor() : this(HeaderSearchPathsEntityData())

    override fun getEntityClass(): Class<HeaderSearchPathsEntity> = HeaderSearchPathsEntity::class.java

    /**
     * Only source and module id are required, so a builder with no roots passes.
     */
    override fun checkInitialization() {
      if (!getEntityData().isEntitySourceInitialized()) error("Field WorkspaceEntity#entitySource should be initialized")
      if (!getEntityData().isModuleIdInitialized()) error("Field HeaderSearchPathsEntity#moduleId should be initialized")
    }

    override fun connectionIdList(): List<ConnectionId> = connections

    /**
     * Only differing fields are assigned, so unchanged values add nothing to changedProperty; then
     * child-to-parent references are updated from parents.
     */
    override fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?) {
      dataSource as HeaderSearchPathsEntity
      if (this.entitySource != dataSource.entitySource) this.entitySource = dataSource.entitySource
      if (this.moduleId != dataSource.moduleId) this.moduleId = dataSource.moduleId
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
    override var moduleId: ModuleId
      get() = getEntityData().moduleId
      set(value) {
        checkModificationAllowed()
        getEntityData(true).moduleId = value
        changedProperty.add("moduleId")
      }

    /**
     * The getter casts the children without checking each element; the setter passes the whole new
     * list to changeChildren for the roots connection and records the change.
     */
    @Suppress("UNCHECKED_CAST")
    override var roots: List<HeaderSearchPathRootEntityBuilder>
      get() = getChildren(ROOTS_CONNECTION_ID) as List<HeaderSearchPathRootEntityBuilder>
      set(value) {
        changeChildren(value, ROOTS_CONNECTION_ID)
        changedProperty.add("roots")
      }
  }
}
