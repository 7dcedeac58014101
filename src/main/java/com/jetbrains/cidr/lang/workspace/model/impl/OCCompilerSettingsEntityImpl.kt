package com.jetbrains.cidr.lang.workspace.model.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.GeneratedCodeImplVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase
import com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsEntity
import com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsEntityBuilder
import com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsId
import com.jetbrains.cidr.lang.workspace.model.OCCompilerValue
import com.jetbrains.cidr.lang.workspace.model.OCDefinesValue
import com.jetbrains.cidr.lang.workspace.model.OCFeaturesValue
import com.jetbrains.cidr.lang.workspace.model.OCHeaderSearchPathsValue
import com.jetbrains.cidr.lang.workspace.model.OCImplicitIncludesValue
import com.jetbrains.cidr.lang.workspace.model.OCMappedIncludesValue
import com.jetbrains.cidr.lang.workspace.model.OCPathsValue
import com.jetbrains.cidr.lang.workspace.model.OCSwitchesValue

/**
 * Read-only view of one stored compiler-settings entity: every property getter pulls its value
 * from the data object given at construction, and changes go through the nested Builder, not
 * through this class.
 */
@GeneratedCodeApiVersion(3)
@GeneratedCodeImplVersion(7)
internal class OCCompilerSettingsEntityImpl(private val dataSource: OCCompilerSettingsEntityData) : OCCompilerSettingsEntity, WorkspaceEntityBase(dataSource) {

  /**
   * Evaluated once in the initializer through the interface's own getter, so the id reflects the
   * field values present when this view is constructed; it is not recomputed on later reads.
   */
  override val symbolicId: OCCompilerSettingsId = super<OCCompilerSettingsEntity>.symbolicId


  /**
   * Each getter first calls readField with the property's name and only then returns the value
   * held in dataSource. A new property should follow the same two-step pattern with its own name.
   */
  override val clientKey: String
    get() {
      readField("clientKey")
      return dataSource.clientKey
    }

  override val settingsId: String
    get() {
      readField("settingsId")
      return dataSource.settingsId
    }

  /**
   * This and the other eight value getters may return null, since the builder's initialization
   * check does not require them.
   */
  override val compiler: OCCompilerValue?
    get() {
      readField("compiler")
      return dataSource.compiler
    }

  override val switches: OCSwitchesValue?
    get() {
      readField("switches")
      return dataSource.switches
    }

  override val defines: OCDefinesValue?
    get() {
      readField("defines")
      return dataSource.defines
    }

  override val features: OCFeaturesValue?
    get() {
      readField("features")
      return dataSource.features
    }

  override val headerSearchPaths: OCHeaderSearchPathsValue?
    get() {
      readField("headerSearchPaths")
      return dataSource.headerSearchPaths
    }

  override val embedSearchPaths: OCPathsValue?
    get() {
      readField("embedSearchPaths")
      return dataSource.embedSearchPaths
    }

  override val moduleSearchPaths: OCPathsValue?
    get() {
      readField("moduleSearchPaths")
      return dataSource.moduleSearchPaths
    }

  override val implicitIncludes: OCImplicitIncludesValue?
    get() {
      readField("implicitIncludes")
      return dataSource.implicitIncludes
    }

  override val mappedIncludes: OCMappedIncludesValue?
    get() {
      readField("mappedIncludes")
      return dataSource.mappedIncludes
    }

  /**
   * Same two steps as the other getters: it calls readField with the property's name before
   * returning the stored source.
   */
  override val entitySource: EntitySource
    get() {
      readField("entitySource")
      return dataSource.entitySource
    }

  /**
   * The entity declares no connections, so no parent or child references are listed for it.
   */
  override fun connectionIdList(): List<ConnectionId> {
    return emptyList()
  }


  /**
   * Mutable counterpart of the entity; every property reads from and writes to the entity data
   * held by the base class.
   */
  class Builder(result: OCCompilerSettingsEntityData?) : ModifiableWorkspaceEntityBase<OCCompilerSettingsEntity, OCCompilerSettingsEntityData>(
    result), OCCompilerSettingsEntityBuilder {
    /**
     * Starts from a fresh, empty data object, so clientKey, settingsId and entitySource are unset
     * until assigned and fail checkInitialization until then.
     */
    internal constructor() : this(OCCompilerSettingsEntityData())

    /**
     * Throws IllegalStateException through error() on the first missing field, checked in the
     * order entitySource, clientKey, settingsId. Only these three non-null fields are required.
     */
    override fun checkInitialization() {
      val _diff = diff
      if (!getEntityData().isEntitySourceInitialized()) {
        error("Field WorkspaceEntity#entitySource should be initialized")
      }
      if (!getEntityData().isClientKeyInitialized()) {
        error("Field OCCompilerSettingsEntity#clientKey should be initialized")
      }
      if (!getEntityData().isSettingsIdInitialized()) {
        error("Field OCCompilerSettingsEntity#settingsId should be initialized")
      }
    }

    override fun connectionIdList(): List<ConnectionId> {
      return emptyList()
    }

    // Relabeling code, move information from dataSource to this builder
    override fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?) {
      // The cast throws ClassCastException for any other entity type, so callers must pass an
      // OCCompilerSettingsEntity.
      dataSource as OCCompilerSettingsEntity
      // Each field is assigned only when it differs, so the setter, with its modification check
      // and its changedProperty entry, runs just for real changes. If only defines differ, for
      // example, changedProperty gains only "defines".
      if (this.entitySource != dataSource.entitySource) this.entitySource = dataSource.entitySource
      if (this.clientKey != dataSource.clientKey) this.clientKey = dataSource.clientKey
      if (this.settingsId != dataSource.settingsId) this.settingsId = dataSource.settingsId
      if (this.compiler != dataSource.compiler) this.compiler = dataSource.compiler
      if (this.switches != dataSource.switches) this.switches = dataSource.switches
      if (this.defines != dataSource.defines) this.defines = dataSource.defines
      if (this.features != dataSource.features) this.features = dataSource.features
      if (this.headerSearchPaths != dataSource.headerSearchPaths) this.headerSearchPaths = dataSource.headerSearchPaths
      if (this.embedSearchPaths != dataSource.embedSearchPaths) this.embedSearchPaths = dataSource.embedSearchPaths
      if (this.moduleSearchPaths != dataSource.moduleSearchPaths) this.moduleSearchPaths = dataSource.moduleSearchPaths
      if (this.implicitIncludes != dataSource.implicitIncludes) this.implicitIncludes = dataSource.implicitIncludes
      if (this.mappedIncludes != dataSource.mappedIncludes) this.mappedIncludes = dataSource.mappedIncludes
      // Runs after all fields are copied, passing on the parents set, which may be null.
      updateChildToParentReferences(parents)
    }


    /**
     * Every setter follows the same three steps: check that changes are allowed, write the value
     * into the data fetched in write mode, then record the property name.
     */
    override var entitySource: EntitySource
      get() = getEntityData().entitySource
      set(value) {
        // Runs before the write, so a rejected change throws before any field is touched or
        // recorded.
        checkModificationAllowed()
        // The true argument fetches the data for writing, while the getters fetch it without it;
        // writes must keep using this form.
        getEntityData(true).entitySource = value
        // The name added here is how the builder records which properties were set, so leaving it
        // out would drop the change from that record even though the value is stored.
        changedProperty.add("entitySource")

      }

    override var clientKey: String
      get() = getEntityData().clientKey
      set(value) {
        checkModificationAllowed()
        getEntityData(true).clientKey = value
        changedProperty.add("clientKey")
      }

    override var settingsId: String
      get() = getEntityData().settingsId
      set(value) {
        checkModificationAllowed()
        getEntityData(true).settingsId = value
        changedProperty.add("settingsId")
      }

    /**
     * Assigning null is allowed for this and the other eight optional values and is recorded as a
     * change like any other value.
     */
    override var compiler: OCCompilerValue?
      get() = getEntityData().compiler
      set(value) {
        checkModificationAllowed()
        getEntityData(true).compiler = value
        changedProperty.add("compiler")
      }

    override var switches: OCSwitchesValue?
      get() = getEntityData().switches
      set(value) {
        checkModificationAllowed()
        getEntityData(true).switches = value
        changedProperty.add("switches")
      }

    override var defines: OCDefinesValue?
      get() = getEntityData().defines
      set(value) {
        checkModificationAllowed()
        getEntityData(true).defines = value
        changedProperty.add("defines")
      }

    override var features: OCFeaturesValue?
      get() = getEntityData().features
      set(value) {
        checkModificationAllowed()
        getEntityData(true).features = value
        changedProperty.add("features")
      }

    override var headerSearchPaths: OCHeaderSearchPathsValue?
      get() = getEntityData().headerSearchPaths
      set(value) {
        checkModificationAllowed()
        getEntityData(true).headerSearchPaths = value
        changedProperty.add("headerSearchPaths")
      }

    override var embedSearchPaths: OCPathsValue?
      get() = getEntityData().embedSearchPaths
      set(value) {
        checkModificationAllowed()
        getEntityData(true).embedSearchPaths = value
        changedProperty.add("embedSearchPaths")
      }

    override var moduleSearchPaths: OCPathsValue?
      get() = getEntityData().moduleSearchPaths
      set(value) {
        checkModificationAllowed()
        getEntityData(true).moduleSearchPaths = value
        changedProperty.add("moduleSearchPaths")
      }

    override var implicitIncludes: OCImplicitIncludesValue?
      get() = getEntityData().implicitIncludes
      set(value) {
        checkModificationAllowed()
        getEntityData(true).implicitIncludes = value
        changedProperty.add("implicitIncludes")
      }

    override var mappedIncludes: OCMappedIncludesValue?
      get() = getEntityData().mappedIncludes
      set(value) {
        checkModificationAllowed()
        getEntityData(true).mappedIncludes = value
        changedProperty.add("mappedIncludes")
      }

    /**
     * Reports the entity interface, not this implementation class, as the entity's class.
     */
    override fun getEntityClass(): Class<OCCompilerSettingsEntity> = OCCompilerSettingsEntity::class.java
  }
}
