/*
 * Presents OC workspace client data as a read-only entity and as a mutable builder. The entity's
 * getters report each field name through readField and then return the value from the shared data
 * object. configurations are looked up in the current snapshot through a one-to-many connection
 * from the client to resolve configuration entities. The Builder writes each change into its
 * entity data and records the property name in changedProperty. checkInitialization fails when
 * entitySource or clientKey was never set, and relabel copies only the fields that differ from
 * another entity before it updates the parent references.
 */
package com.jetbrains.cidr.lang.workspace.model.impl

import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.GeneratedCodeImplVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase
import com.intellij.platform.workspace.storage.instrumentation.getInstrumentation
import com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntity
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntity
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntityBuilder
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientId

@GeneratedCodeApiVersion(3)
@GeneratedCodeImplVersion(7)
class OCWorkspaceClientEntityImpl(private val dataSource: OCWorkspaceClientEntityData) : OCWorkspaceClientEntity, WorkspaceEntityBase(
  dataSource) {

  private companion object {
    /**
     * Links one client to many resolve configurations, and both the entity getter and the builder
     * property look children up through it.
     */
    internal val CONFIGURATIONS_CONNECTION_ID: ConnectionId = ConnectionId.create(
      com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntity::class.java,
      com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntity::class.java, ConnectionId.ConnectionType.ONE_TO_MANY,
      false)

    /**
     * The single connection list that both the entity's and the builder's connectionIdList return.
     */
    private val connections = listOf<ConnectionId>(CONFIGURATIONS_CONNECTION_ID)

  }

  /**
   * Read from the base class once, when the entity is constructed.
   */
  override val symbolicId: OCWorkspaceClientId = super.symbolicId

  override val clientKey: String
    get() {
      readField("clientKey")
      return dataSource.clientKey
    }

  override val version: Int
    get() {
      readField("version")
      return dataSource.version
    }

  override val moduleId: ModuleId?
    get() {
      readField("moduleId")
      return dataSource.moduleId
    }

  override val rootsFromEntities: Boolean
    get() {
      readField("rootsFromEntities")
      return dataSource.rootsFromEntities
    }

  /**
   * Children are fetched from the snapshot on each access and copied into a new list. An error is
   * raised when the result cannot be taken as a list.
   */
  override val configurations: List<OCResolveConfigurationStorageEntity>
    get() = getInstrumentation(snapshot).getManyChildren(CONFIGURATIONS_CONNECTION_ID, this).toList() as? List<OCResolveConfigurationStorageEntity>
            ?: error("Children list configurations not found for OCWorkspaceClientEntity")

  override val entitySource: EntitySource
    get() {
      readField("entitySource")
      return dataSource.entitySource
    }

  override fun connectionIdList(): List<ConnectionId> {
    return connections
  }


  class Builder(result: OCWorkspaceClientEntityData?) : ModifiableWorkspaceEntityBase<OCWorkspaceClientEntity, OCWorkspaceClientEntityData>(
    result), OCWorkspaceClientEntityBuilder {
    /**
     * Starts from fresh data: version 0, moduleId null, rootsFromEntities false and clientKey
     * unassigned, so clientKey and entitySource must be set before the check passes.
     */
    constructor() : this(OCWorkspaceClientEntityData())

    override fun getEntityClass(): Class<OCWorkspaceClientEntity> = OCWorkspaceClientEntity::class.java
    /**
     * Raises an error naming the first required field found unset, checking entitySource before
     * clientKey.
     */
    override fun checkInitialization() {
      val _diff = diff
      if (!getEntityData().isEntitySourceInitialized()) {
        error("Field WorkspaceEntity#entitySource should be initialized")
      }
      if (!getEntityData().isClientKeyInitialized()) {
        error("Field OCWorkspaceClientEntity#clientKey should be initialized")
      }
    }

    override var entitySource: EntitySource
      get() = getEntityData().entitySource
      set(value) {
        // Each scalar setter first checks that modification is allowed, then writes into the data
        // and adds the field name to changedProperty.
        checkModificationAllowed()
        getEntityData(true).entitySource = value
        changedProperty.add("entitySource")

      }

    override fun  connectionIdList(): List<ConnectionId>
     {
      return connections
    }

    /**
     * Assigns a field only when its value differs, so changedProperty lists only real changes. For
     * example, if only version differs, 1 against 2, only "version" is recorded. Passing an entity
     * that is not an OCWorkspaceClientEntity throws ClassCastException at the cast.
     */
    override fun  relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?)
     {
      dataSource as OCWorkspaceClientEntity
      if (this.entitySource != dataSource.entitySource) this.entitySource = dataSource.entitySource
      if (this.clientKey != dataSource.clientKey) this.clientKey = dataSource.clientKey
      if (this.version != dataSource.version) this.version = dataSource.version
      if (this.moduleId != dataSource.moduleId) this.moduleId = dataSource.moduleId
      if (this.rootsFromEntities != dataSource.rootsFromEntities) this.rootsFromEntities = dataSource.rootsFromEntities
      // Runs after the field copies, handing the given parents, or null, on to the base class.
      updateChildToParentReferences(parents)
    }

    override var clientKey: String
      get() = getEntityData().clientKey
      set(value) {
        checkModificationAllowed()
        getEntityData(true).clientKey = value
        changedProperty.add("clientKey")
      }

    override var version: Int
      get() = getEntityData().version
      set(value) {
        checkModificationAllowed()
        getEntityData(true).version = value
        changedProperty.add("version")
      }

    override var moduleId: ModuleId?
      get() = getEntityData().moduleId
      set(value) {
        checkModificationAllowed()
        getEntityData(true).moduleId = value
        changedProperty.add("moduleId")

      }

    override var rootsFromEntities: Boolean
      get() = getEntityData().rootsFromEntities
      set(value) {
        checkModificationAllowed()
        getEntityData(true).rootsFromEntities = value
        changedProperty.add("rootsFromEntities")
      }

    /**
     * The getter casts the children found on the connection to builder type, and the setter
     * replaces the whole children list through changeChildren.
     */
    override var configurations: List<com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntityBuilder>
      get() = getChildren(CONFIGURATIONS_CONNECTION_ID) as List<com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntityBuilder>
      set(value) {
        changeChildren(value, CONFIGURATIONS_CONNECTION_ID)
        changedProperty.add("configurations")
      }
  }

}
