/*
 * Holds the stored field values of an OC workspace client entity and keeps the storage's
 * symbolic-link index in step with its optional module id. The storage calls getLinks, index and
 * updateLinksIndex to record which module id this data points at, and calls updateLink when a
 * referenced id is renamed. newInstance wraps the data in a read-only entity, and
 * createDetachedEntity rebuilds a builder from the same field values. The equality and hash pairs
 * compare all fields, all fields but the entity source, or clientKey alone.
 */
package com.jetbrains.cidr.lang.workspace.model.impl

import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.SymbolicEntityId
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.SoftLinkable
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityData
import com.intellij.platform.workspace.storage.impl.indices.WorkspaceMutableIndex
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntity
import com.jetbrains.cidr.lang.workspace.model.createOCWorkspaceClientEntity

class OCWorkspaceClientEntityData : WorkspaceEntityData<OCWorkspaceClientEntity>(), SoftLinkable {
  /**
   * Reading this before it is assigned throws, so the builder's initialization check asks
   * isClientKeyInitialized first.
   */
  lateinit var clientKey: String
  var version: Int = 0
  var moduleId: ModuleId? = null
  var rootsFromEntities: Boolean = false

  internal fun isClientKeyInitialized(): Boolean = ::clientKey.isInitialized

  /**
   * Yields at most one link: the module id when it is set, otherwise an empty set.
   */
  override fun getLinks(): Set<SymbolicEntityId<*>> {
    val result = HashSet<SymbolicEntityId<*>>()
    moduleId?.let { result.add(it) }
    return result
  }

  override fun index(index: WorkspaceMutableIndex<SymbolicEntityId<*>>) {
    moduleId?.let { index.index(this, it) }
  }

  /**
   * Example: prev = {A} and moduleId = B. B is not in the copy, so it is indexed, and A is left in
   * the copy and removed. With moduleId = A the copy ends up empty and the index is not touched.
   */
  override fun updateLinksIndex(prev: Set<SymbolicEntityId<*>>, index: WorkspaceMutableIndex<SymbolicEntityId<*>>) {
    // Works on a copy so the caller's prev set is not changed by the removals below.
    val mutablePreviousSet = HashSet(prev)
    moduleId?.let {
      val removedItem = mutablePreviousSet.remove(it)
      if (!removedItem) {
        index.index(this, it)
      }
    }
    for (removed in mutablePreviousSet) {
      index.remove(this, removed)
    }
  }

  /**
   * Replaces moduleId only when it equals oldLink, and returns whether it did. newLink is cast to
   * ModuleId, so a matching link with another id type throws ClassCastException.
   */
  override fun updateLink(oldLink: SymbolicEntityId<*>, newLink: SymbolicEntityId<*>): Boolean {
    var changed = false
    val moduleIdData = moduleId?.run {
      if (this == oldLink) {
        changed = true
        newLink as ModuleId
      } else {
        null
      }
    }

    // A null here means moduleId was null or did not match oldLink, and in either case the field
    // is left as it was.
    moduleIdData?.let {
      moduleId = it
    }
    return changed
  }

  override fun getEntityInterface(): Class<out WorkspaceEntity> {
    return OCWorkspaceClientEntity::class.java
  }

  override fun newInstance(): OCWorkspaceClientEntity {
    return OCWorkspaceClientEntityImpl(this)
  }

  override fun newBuilderInstance(): ModifiableWorkspaceEntityBase<OCWorkspaceClientEntity, *> {
    return OCWorkspaceClientEntityImpl.Builder(null)
  }

  override fun getMetadata(): EntityMetadata {
    return MetadataStorageImpl.getMetadataByTypeFqn("com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntity") as EntityMetadata
  }

  /**
   * Passes the scalar fields to the factory and copies moduleId inside the builder block, while
   * parents are not used. clientKey must already be assigned.
   */
  override fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*> {
    return createOCWorkspaceClientEntity(
      clientKey,
      version,
      rootsFromEntities,
      entitySource) {
      this.moduleId = this@OCWorkspaceClientEntityData.moduleId
    }
  }

  /**
   * Empty, so this entity needs no parent entity to exist.
   */
  override fun getRequiredParents(): List<Class<out WorkspaceEntity>> {
    val res = arrayListOf<Class<out WorkspaceEntity>>()
    return res
  }

  override fun equals(other: Any?): Boolean {
    if (other == null) return false
    if (this::class != other::class) return false

    other as OCWorkspaceClientEntityData

    if (this.entitySource != other.entitySource) return false
    if (this.clientKey != other.clientKey) return false
    if (this.version != other.version) return false
    if (this.moduleId != other.moduleId) return false
    if (this.rootsFromEntities != other.rootsFromEntities) return false
    return true
  }

  override fun equalsIgnoringEntitySource(other: Any?): Boolean {
    if (other == null) return false
    if (this::class != other::class) return false

    other as OCWorkspaceClientEntityData

    if (this.clientKey != other.clientKey) return false
    if (this.version != other.version) return false
    if (this.moduleId != other.moduleId) return false
    if (this.rootsFromEntities != other.rootsFromEntities) return false
    return true
  }

  /**
   * Hashes the same fields that equals compares, keeping the two consistent. A null moduleId
   * hashes to 0 through Kotlin's nullable hashCode, and an unassigned clientKey throws.
   */
  override fun hashCode(): Int {
    var result = entitySource.hashCode()
    result = 31 * result + clientKey.hashCode()
    result = 31 * result + version.hashCode()
    result = 31 * result + moduleId.hashCode()
    result = 31 * result + rootsFromEntities.hashCode()
    return result
  }

  /**
   * Uses the class hash in place of entitySource so the result agrees with
   * equalsIgnoringEntitySource.
   */
  override fun hashCodeIgnoringEntitySource(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + clientKey.hashCode()
    result = 31 * result + version.hashCode()
    result = 31 * result + moduleId.hashCode()
    result = 31 * result + rootsFromEntities.hashCode()
    return result
  }

  /**
   * clientKey alone is the key, so two data objects with the same key but a different version or
   * module still match here.
   */
  override fun equalsByKey(other: Any?): Boolean {
    if (other == null) return false
    if (this::class != other::class) return false

    other as OCWorkspaceClientEntityData

    if (this.clientKey != other.clientKey) return false
    return true
  }

  override fun hashCodeByKey(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + clientKey.hashCode()
    return result
  }
}
