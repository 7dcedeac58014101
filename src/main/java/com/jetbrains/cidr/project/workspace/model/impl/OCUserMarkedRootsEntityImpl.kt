/*
 * Keeps a workspace-model entity made of three lists of file URLs (library, excluded and
 * unexcluded roots) plus an entity source. OCUserMarkedRootsEntityData is the stored record,
 * OCUserMarkedRootsEntityImpl is a read-only view that calls readField before returning each
 * field, and its Builder edits a record and adds the name of each property it changes to
 * changedProperty. List properties are tracked two ways: the setters mark the property directly,
 * and the getters attach an update action so that in-place edits to a MutableWorkspaceList also
 * mark it. checkInitialization raises an error if any of the four fields was never assigned.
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

/** Record behind OCUserMarkedRootsEntity: the roots the user marked by hand. */
class OCUserMarkedRootsEntityData : WorkspaceEntityData<OCUserMarkedRootsEntity>() {
  // These stay unset until a builder or constructor assigns them, and Kotlin throws
  // UninitializedPropertyAccessException on any read before that.
  lateinit var libraryRoots: MutableList<VirtualFileUrl>
  lateinit var excludedRoots: MutableList<VirtualFileUrl>
  lateinit var unexcludedRoots: MutableList<VirtualFileUrl>

  // These let checkInitialization test the lateinit fields without reading them, which would
  // throw.
  internal fun isLibraryRootsInitialized(): Boolean = ::libraryRoots.isInitialized
  internal fun isExcludedRootsInitialized(): Boolean = ::excludedRoots.isInitialized
  internal fun isUnexcludedRootsInitialized(): Boolean = ::unexcludedRoots.isInitialized

  override fun getEntityInterface(): Class<out WorkspaceEntity> = OCUserMarkedRootsEntity::class.java

  override fun newInstance(): OCUserMarkedRootsEntity = OCUserMarkedRootsEntityImpl(this)

  override fun newBuilderInstance(): ModifiableWorkspaceEntityBase<OCUserMarkedRootsEntity, *> = OCUserMarkedRootsEntityImpl.Builder(null)

  override fun getMetadata(): EntityMetadata =
    MetadataStorageImpl.getMetadataByTypeFqn("com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity") as EntityMetadata

  // Builds a fresh builder from the current lists and source; parents is ignored because
  // getRequiredParents returns none.
  override fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*> =
    OCUserMarkedRootsEntityType(libraryRoots, excludedRoots, unexcludedRoots, entitySource)

  override fun getRequiredParents(): List<Class<out WorkspaceEntity>> = emptyList()

  // super.clone only copies the field references, so each list in the clone is replaced by the
  // result of toMutableWorkspaceList, the type whose update action the Builder getters can attach.
  override fun clone(): OCUserMarkedRootsEntityData {
    val clonedEntity = super.clone() as OCUserMarkedRootsEntityData
    clonedEntity.libraryRoots = clonedEntity.libraryRoots.toMutableWorkspaceList()
    clonedEntity.excludedRoots = clonedEntity.excludedRoots.toMutableWorkspaceList()
    clonedEntity.unexcludedRoots = clonedEntity.unexcludedRoots.toMutableWorkspaceList()
    return clonedEntity
  }

  // Lists compare element by element in order, so the same roots in a different order make two
  // records unequal.
  override fun equals(other: Any?): Boolean =
    other is OCUserMarkedRootsEntityData && other.entitySource == entitySource && other.libraryRoots == libraryRoots &&
    other.excludedRoots == excludedRoots && other.unexcludedRoots == unexcludedRoots

  // Mixes the same four fields that equals compares, multiplying by 31 at each step, so records
  // that are equal also hash equally.
  override fun hashCode(): Int {
    var result = entitySource.hashCode()
    result = 31 * result + libraryRoots.hashCode()
    result = 31 * result + excludedRoots.hashCode()
    result = 31 * result + unexcludedRoots.hashCode()
    return result
  }
}

/** The roots the user marked by hand, as the storage holds them. */
@GeneratedCodeApiVersion(3)
@GeneratedCodeImplVersion(7)
class OCUserMarkedRootsEntityImpl(private val dataSource: OCUserMarkedRootsEntityData) : OCUserMarkedRootsEntity, WorkspaceEntityBase(dataSource) {
  override val libraryRoots: List<VirtualFileUrl>
    get() {
      readField("libraryRoots")
      return dataSource.libraryRoots
    }

  override val excludedRoots: List<VirtualFileUrl>
    get() {
      readField("excludedRoots")
      return dataSource.excludedRoots
    }

  override val unexcludedRoots: List<VirtualFileUrl>
    get() {
      readField("unexcludedRoots")
      return dataSource.unexcludedRoots
    }

  override val entitySource: EntitySource
    get() {
      readField("entitySource")
      return dataSource.entitySource
    }

  /**
   * No connections, since the entity declares no parents or children.
   */
  override fun connectionIdList(): List<ConnectionId> = emptyList()

  class Builder(result: OCUserMarkedRootsEntityData?) : ModifiableWorkspaceEntityBase<OCUserMarkedRootsEntity, OCUserMarkedRootsEntityData>(result), OCUserMarkedRootsEntityBuilder {
    // Starts from an empty record whose four fields are all unset until assigned.
    constructor() : this(OCUserMarkedRootsEntityData())

    override fun getEntityClass(): Class<OCUserMarkedRootsEntity> = OCUserMarkedRootsEntity::class.java

    // Checks the source first, then the lists in declaration order, so the error names the first
    // missing field.
    override fun checkInitialization() {
      if (!getEntityData().isEntitySourceInitialized()) error("Field WorkspaceEntity#entitySource should be initialized")
      if (!getEntityData().isLibraryRootsInitialized()) error("Field OCUserMarkedRootsEntity#libraryRoots should be initialized")
      if (!getEntityData().isExcludedRootsInitialized()) error("Field OCUserMarkedRootsEntity#excludedRoots should be initialized")
      if (!getEntityData().isUnexcludedRootsInitialized()) error("Field OCUserMarkedRootsEntity#unexcludedRoots should be initialized")
    }

    // Detaches the update actions that the getters attached. The safe cast skips any list that is
    // not a MutableWorkspaceList, such as a plain list assigned through a setter.
    override fun afterModification() {
      (getEntityData().libraryRoots as? MutableWorkspaceList<*>)?.cleanModificationUpdateAction()
      (getEntityData().excludedRoots as? MutableWorkspaceList<*>)?.cleanModificationUpdateAction()
      (getEntityData().unexcludedRoots as? MutableWorkspaceList<*>)?.cleanModificationUpdateAction()
    }

    override fun connectionIdList(): List<ConnectionId> = emptyList()

    // Copies only the fields that differ, so changedProperty records only real changes. For
    // example, if only excludedRoots differ, only "excludedRoots" is added. Lists are taken
    // through toMutableList, so the builder does not hold the other entity's list object. A
    // dataSource of any other type fails the cast with ClassCastException.
    override fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?) {
      dataSource as OCUserMarkedRootsEntity
      if (this.entitySource != dataSource.entitySource) this.entitySource = dataSource.entitySource
      if (this.libraryRoots != dataSource.libraryRoots) this.libraryRoots = dataSource.libraryRoots.toMutableList()
      if (this.excludedRoots != dataSource.excludedRoots) this.excludedRoots = dataSource.excludedRoots.toMutableList()
      if (this.unexcludedRoots != dataSource.unexcludedRoots) this.unexcludedRoots = dataSource.unexcludedRoots.toMutableList()
      updateChildToParentReferences(parents)
    }

    override var entitySource: EntitySource
      get() = getEntityData().entitySource
      set(value) {
        // Checks that modification is allowed before anything is written or marked.
        checkModificationAllowed()
        getEntityData(true).entitySource = value
        changedProperty.add("entitySource")
      }

    // Ignores its argument and only marks libraryRoots as changed. The setter calls it directly,
    // and the getter hands it to the list so that add and remove calls also mark the property.
    private val libraryRootsUpdater: (value: List<VirtualFileUrl>) -> Unit = { changedProperty.add("libraryRoots") }
    override var libraryRoots: MutableList<VirtualFileUrl>
      get() {
        val collection = getEntityData().libraryRoots
        // Only a MutableWorkspaceList can carry the action; in-place edits to any other list type
        // are not reported.
        if (collection is MutableWorkspaceList) collection.setModificationUpdateAction(libraryRootsUpdater)
        return collection
      }
      set(value) {
        checkModificationAllowed()
        getEntityData(true).libraryRoots = value
        libraryRootsUpdater.invoke(value)
      }

    private val excludedRootsUpdater: (value: List<VirtualFileUrl>) -> Unit = { changedProperty.add("excludedRoots") }
    override var excludedRoots: MutableList<VirtualFileUrl>
      get() {
        val collection = getEntityData().excludedRoots
        if (collection is MutableWorkspaceList) collection.setModificationUpdateAction(excludedRootsUpdater)
        return collection
      }
      set(value) {
        checkModificationAllowed()
        getEntityData(true).excludedRoots = value
        excludedRootsUpdater.invoke(value)
      }

    private val unexcludedRootsUpdater: (value: List<VirtualFileUrl>) -> Unit = { changedProperty.add("unexcludedRoots") }
    override var unexcludedRoots: MutableList<VirtualFileUrl>
      get() {
        val collection = getEntityData().unexcludedRoots
        if (collection is MutableWorkspaceList) collection.setModificationUpdateAction(unexcludedRootsUpdater)
        return collection
      }
      set(value) {
        checkModificationAllowed()
        getEntityData(true).unexcludedRoots = value
        unexcludedRootsUpdater.invoke(value)
      }
  }
}
