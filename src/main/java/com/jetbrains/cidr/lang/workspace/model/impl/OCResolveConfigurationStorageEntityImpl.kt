/*
 * Holds one stored C/C++ resolve configuration for the workspace model: an immutable view over an
 * OCResolveConfigurationStorageEntityData, plus a nested Builder that edits such data. The view's
 * getters call readField with the property name, then return the data's value. The parent client
 * is found through the single one-to-many connection declared in the companion object. The
 * Builder's setters check that edits are allowed, write the data and record the property name in
 * changedProperty; its seven list properties hand out MutableWorkspaceList instances with an
 * update action attached, so in-place edits are recorded too. The four VirtualFileUrl lists are
 * also re-indexed whenever a diff is present.
 */
package com.jetbrains.cidr.lang.workspace.model.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.GeneratedCodeImplVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.EntityLink
import com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.containers.MutableWorkspaceList
import com.intellij.platform.workspace.storage.instrumentation.getInstrumentation
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.cidr.lang.OCLanguageId
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.model.OCLanguageSettingsValue
import com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntity
import com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntityBuilder
import com.jetbrains.cidr.lang.workspace.model.OCSettingsRefValue
import com.jetbrains.cidr.lang.workspace.model.OCSourceDataValue
import com.jetbrains.cidr.lang.workspace.model.OCVariantValue
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntity
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntityBuilder

/**
 * Read-only entity view; every stored property except client comes from dataSource, and client is
 * resolved from the snapshot on each access instead of being stored.
 */
@GeneratedCodeApiVersion(3)
@GeneratedCodeImplVersion(7)
internal class OCResolveConfigurationStorageEntityImpl(private val dataSource: OCResolveConfigurationStorageEntityData) : OCResolveConfigurationStorageEntity, WorkspaceEntityBase(dataSource) {

  private companion object {

    /**
     * Links OCWorkspaceClientEntity as parent to this entity as child, so one client can own many
     * configurations while each configuration has exactly one client; both the view and the
     * Builder resolve the parent through this id.
     */
    internal val CLIENT_CONNECTION_ID: ConnectionId = ConnectionId.create(OCWorkspaceClientEntity::class.java, OCResolveConfigurationStorageEntity::class.java, ConnectionId.ConnectionType.ONE_TO_MANY, false)

    /**
     * A single shared list returned by connectionIdList in both the view and the Builder, so the
     * two always report the same one connection.
     */
    private val connections = listOf<ConnectionId>(CLIENT_CONNECTION_ID)

  }

  /**
   * Asks the snapshot's instrumentation for the parent over CLIENT_CONNECTION_ID; a missing
   * parent, or one of another type, makes the safe cast yield null and error throws
   * IllegalStateException instead of returning null.
   */
  override val client: OCWorkspaceClientEntity
    get() = snapshot.getInstrumentation().getParent(CLIENT_CONNECTION_ID, this) as? OCWorkspaceClientEntity
            ?: error("Parent client not found for OCResolveConfigurationStorageEntity")

  override val configurationId: String
    get() {
      // readField runs before the value is returned; the same name-then-return pattern repeats in
      // every getter below, each name matching its property.
      readField("configurationId")
      return dataSource.configurationId
    }

  override val configName: String
    get() {
      readField("configName")
      return dataSource.configName
    }

  /**
   * The only nullable stored field, and the only one that checkInitialization does not require.
   */
  override val variant: OCVariantValue?
    get() {
      readField("variant")
      return dataSource.variant
    }

  override val fileSeparators: CidrFileSeparators
    get() {
      readField("fileSeparators")
      return dataSource.fileSeparators
    }

  override val defaultSettings: OCSettingsRefValue
    get() {
      readField("defaultSettings")
      return dataSource.defaultSettings
    }

  override val languageSettings: List<OCLanguageSettingsValue>
    get() {
      readField("languageSettings")
      return dataSource.languageSettings
    }

  override val enabledLanguages: List<OCLanguageId>
    get() {
      readField("enabledLanguages")
      return dataSource.enabledLanguages
    }

  override val sourceUrls: List<VirtualFileUrl>
    get() {
      readField("sourceUrls")
      return dataSource.sourceUrls
    }

  override val sourceData: List<OCSourceDataValue>
    get() {
      readField("sourceData")
      return dataSource.sourceData
    }

  override val userHeaderSearchRoots: List<VirtualFileUrl>
    get() {
      readField("userHeaderSearchRoots")
      return dataSource.userHeaderSearchRoots
    }

  override val headerSearchRoots: List<VirtualFileUrl>
    get() {
      readField("headerSearchRoots")
      return dataSource.headerSearchRoots
    }

  override val moduleSearchPaths: List<VirtualFileUrl>
    get() {
      readField("moduleSearchPaths")
      return dataSource.moduleSearchPaths
    }

  override val entitySource: EntitySource
    get() {
      readField("entitySource")
      return dataSource.entitySource
    }

  /**
   * Returns the companion's shared list, which has exactly one entry: CLIENT_CONNECTION_ID.
   */
  override fun connectionIdList(): List<ConnectionId> {
    return connections
  }


  /**
   * Mutable counterpart of the view; it edits the data object passed in, which may be null, and
   * tracks edited property names in changedProperty and the client link through the parent-link
   * helpers.
   */
  class Builder(result: OCResolveConfigurationStorageEntityData?) : ModifiableWorkspaceEntityBase<OCResolveConfigurationStorageEntity, OCResolveConfigurationStorageEntityData>(
    result), OCResolveConfigurationStorageEntityBuilder {
    /**
     * Starts from a fresh data object whose required fields are unset, so checkInitialization
     * throws until entitySource, client and the ten required fields have all been assigned.
     */
    internal constructor() : this(OCResolveConfigurationStorageEntityData())

    /**
     * Detaches the update action from each of the seven list fields that is still a
     * MutableWorkspaceList, so edits made to those lists afterwards no longer add to
     * changedProperty or re-index; plain lists are skipped because they carry no action.
     */
    override fun afterModification() {
      val collection_languageSettings = getEntityData().languageSettings
      if (collection_languageSettings is MutableWorkspaceList<*>) {
        collection_languageSettings.cleanModificationUpdateAction()
      }
      val collection_enabledLanguages = getEntityData().enabledLanguages
      if (collection_enabledLanguages is MutableWorkspaceList<*>) {
        collection_enabledLanguages.cleanModificationUpdateAction()
      }
      val collection_sourceUrls = getEntityData().sourceUrls
      if (collection_sourceUrls is MutableWorkspaceList<*>) {
        collection_sourceUrls.cleanModificationUpdateAction()
      }
      val collection_sourceData = getEntityData().sourceData
      if (collection_sourceData is MutableWorkspaceList<*>) {
        collection_sourceData.cleanModificationUpdateAction()
      }
      val collection_userHeaderSearchRoots = getEntityData().userHeaderSearchRoots
      if (collection_userHeaderSearchRoots is MutableWorkspaceList<*>) {
        collection_userHeaderSearchRoots.cleanModificationUpdateAction()
      }
      val collection_headerSearchRoots = getEntityData().headerSearchRoots
      if (collection_headerSearchRoots is MutableWorkspaceList<*>) {
        collection_headerSearchRoots.cleanModificationUpdateAction()
      }
      val collection_moduleSearchPaths = getEntityData().moduleSearchPaths
      if (collection_moduleSearchPaths is MutableWorkspaceList<*>) {
        collection_moduleSearchPaths.cleanModificationUpdateAction()
      }
    }

    // Relabeling code, move information from dataSource to this builder
    override fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?) {
      // Throws ClassCastException for any other entity type. Each field is compared first and
      // assigned only when different, because every assignment goes through a setter that marks
      // the field changed and, for the URL lists, re-indexes it.
      dataSource as OCResolveConfigurationStorageEntity
      if (this.entitySource != dataSource.entitySource) this.entitySource = dataSource.entitySource
      if (this.configurationId != dataSource.configurationId) this.configurationId = dataSource.configurationId
      if (this.configName != dataSource.configName) this.configName = dataSource.configName
      if (this.variant != dataSource.variant) this.variant = dataSource.variant
      if (this.fileSeparators != dataSource.fileSeparators) this.fileSeparators = dataSource.fileSeparators
      if (this.defaultSettings != dataSource.defaultSettings) this.defaultSettings = dataSource.defaultSettings
      // Lists are copied with toMutableList, so the builder never edits the source entity's list;
      // for example, equal lists of two items are left as they are, while a differing list is
      // replaced by a fresh copy.
      if (this.languageSettings != dataSource.languageSettings) this.languageSettings = dataSource.languageSettings.toMutableList()
      if (this.enabledLanguages != dataSource.enabledLanguages) this.enabledLanguages = dataSource.enabledLanguages.toMutableList()
      if (this.sourceUrls != dataSource.sourceUrls) this.sourceUrls = dataSource.sourceUrls.toMutableList()
      if (this.sourceData != dataSource.sourceData) this.sourceData = dataSource.sourceData.toMutableList()
      if (this.userHeaderSearchRoots != dataSource.userHeaderSearchRoots) this.userHeaderSearchRoots = dataSource.userHeaderSearchRoots.toMutableList()
      if (this.headerSearchRoots != dataSource.headerSearchRoots) this.headerSearchRoots = dataSource.headerSearchRoots.toMutableList()
      if (this.moduleSearchPaths != dataSource.moduleSearchPaths) this.moduleSearchPaths = dataSource.moduleSearchPaths.toMutableList()
      // Parent links are updated only after all fields are copied, using the parents passed in,
      // which may be null.
      updateChildToParentReferences(parents)
    }


    override fun connectionIdList(): List<ConnectionId> {
      return connections
    }

    /**
     * Indexes only the four VirtualFileUrl lists, under the same names their updaters use;
     * languageSettings, enabledLanguages and sourceData are never indexed.
     */
    override fun index() {
      this.index(this, "sourceUrls", this.sourceUrls)
      this.index(this, "userHeaderSearchRoots", this.userHeaderSearchRoots)
      this.index(this, "headerSearchRoots", this.headerSearchRoots)
      this.index(this, "moduleSearchPaths", this.moduleSearchPaths)
    }

    /**
     * Checks run in a fixed order (entitySource, client, then the ten required fields) and stop at
     * the first missing one with IllegalStateException.
     */
    override fun checkInitialization() {
      // Copied into a local so the null check and the following call see the same value and Kotlin
      // can smart-cast it.
      val _diff = diff
      if (!getEntityData().isEntitySourceInitialized()) {
        error("Field WorkspaceEntity#entitySource should be initialized")
      }
      if (_diff != null) {
        // When attached to a diff, the client must already be registered there as this builder's
        // parent over CLIENT_CONNECTION_ID.
        if (_diff.getInstrumentation().getParentBuilder(CLIENT_CONNECTION_ID, this) == null) {
          error("Field OCResolveConfigurationStorageEntity#client should be initialized")
        }
      }
      else {
        // Without a diff, the client can only be held in this builder's own entityLinks under the
        // link key for CLIENT_CONNECTION_ID.
        if ((this.entityLinks[EntityLink(false, CLIENT_CONNECTION_ID)] == null)) {
          error("Field OCResolveConfigurationStorageEntity#client should be initialized")
        }
      }
      // variant is missing from this list because it is nullable and may legitimately stay unset.
      if (!getEntityData().isConfigurationIdInitialized()) {
        error("Field OCResolveConfigurationStorageEntity#configurationId should be initialized")
      }
      if (!getEntityData().isConfigNameInitialized()) {
        error("Field OCResolveConfigurationStorageEntity#configName should be initialized")
      }
      if (!getEntityData().isFileSeparatorsInitialized()) {
        error("Field OCResolveConfigurationStorageEntity#fileSeparators should be initialized")
      }
      if (!getEntityData().isDefaultSettingsInitialized()) {
        error("Field OCResolveConfigurationStorageEntity#defaultSettings should be initialized")
      }
      if (!getEntityData().isLanguageSettingsInitialized()) {
        error("Field OCResolveConfigurationStorageEntity#languageSettings should be initialized")
      }
      if (!getEntityData().isEnabledLanguagesInitialized()) {
        error("Field OCResolveConfigurationStorageEntity#enabledLanguages should be initialized")
      }
      if (!getEntityData().isSourceUrlsInitialized()) {
        error("Field OCResolveConfigurationStorageEntity#sourceUrls should be initialized")
      }
      if (!getEntityData().isSourceDataInitialized()) {
        error("Field OCResolveConfigurationStorageEntity#sourceData should be initialized")
      }
      if (!getEntityData().isUserHeaderSearchRootsInitialized()) {
        error("Field OCResolveConfigurationStorageEntity#userHeaderSearchRoots should be initialized")
      }
      if (!getEntityData().isHeaderSearchRootsInitialized()) {
        error("Field OCResolveConfigurationStorageEntity#headerSearchRoots should be initialized")
      }
      if (!getEntityData().isModuleSearchPathsInitialized()) {
        error("Field OCResolveConfigurationStorageEntity#moduleSearchPaths should be initialized")
      }
    }

    override var entitySource: EntitySource
      get() = getEntityData().entitySource
      set(value) {
        // The permission check comes before the write, so a disallowed edit throws with the data
        // untouched; the name is recorded only after the write succeeds.
        checkModificationAllowed()
        getEntityData(true).entitySource = value
        changedProperty.add("entitySource")
      }

    /**
     * The getter throws when no parent builder is linked. The setter moves this builder under the
     * given client through changeParentOfMany, as one client may hold many configurations, and
     * unlike the field setters it calls no checkModificationAllowed.
     */
    override var client: OCWorkspaceClientEntityBuilder
      get() = getParent(CLIENT_CONNECTION_ID) as? OCWorkspaceClientEntityBuilder
              ?: error("client is null for OCResolveConfigurationStorageEntity")
      set(value) {
        changeParentOfMany(value, CLIENT_CONNECTION_ID)
        changedProperty.add("client")
      }

    override var configurationId: String
      get() = getEntityData().configurationId
      set(value) {
        checkModificationAllowed()
        getEntityData(true).configurationId = value
        changedProperty.add("configurationId")
      }

    override var configName: String
      get() = getEntityData().configName
      set(value) {
        checkModificationAllowed()
        getEntityData(true).configName = value
        changedProperty.add("configName")
      }

    override var variant: OCVariantValue?
      get() = getEntityData().variant
      set(value) {
        checkModificationAllowed()
        getEntityData(true).variant = value
        changedProperty.add("variant")
      }

    override var fileSeparators: CidrFileSeparators
      get() = getEntityData().fileSeparators
      set(value) {
        checkModificationAllowed()
        getEntityData(true).fileSeparators = value
        changedProperty.add("fileSeparators")
      }

    override var defaultSettings: OCSettingsRefValue
      get() = getEntityData().defaultSettings
      set(value) {
        checkModificationAllowed()
        getEntityData(true).defaultSettings = value
        changedProperty.add("defaultSettings")
      }

    /**
     * Ignores its argument and only records the property name; it is attached to the live list so
     * that in-place edits such as add or remove also mark languageSettings changed.
     */
    private val languageSettingsUpdater: (value: List<OCLanguageSettingsValue>) -> Unit = { value ->
      changedProperty.add("languageSettings")
    }
    /**
     * A plain, non-workspace list is returned as is, with no tracking. With a diff present and
     * modifiable false, any update action is removed so edits are not recorded; otherwise the
     * updater is attached. For example, with no diff, a list obtained here and then appended to
     * adds "languageSettings" to changedProperty.
     */
    override var languageSettings: List<OCLanguageSettingsValue>
      get() {
        val collection_languageSettings = getEntityData().languageSettings
        if (collection_languageSettings !is MutableWorkspaceList) return collection_languageSettings
        if (diff != null && !modifiable.get()) {
          collection_languageSettings.cleanModificationUpdateAction()
        }
        else {
          collection_languageSettings.setModificationUpdateAction(languageSettingsUpdater)
        }
        return collection_languageSettings
      }
      set(value) {
        checkModificationAllowed()
        getEntityData(true).languageSettings = value
        // Replacing the whole list bypasses the list's own update action, so the updater is called
        // directly to record the change.
        languageSettingsUpdater.invoke(value)
      }

    private val enabledLanguagesUpdater: (value: List<OCLanguageId>) -> Unit = { value ->
      changedProperty.add("enabledLanguages")
    }
    /**
     * Same tracking scheme as languageSettings; enabledLanguages is recorded but never indexed.
     */
    override var enabledLanguages: List<OCLanguageId>
      get() {
        val collection_enabledLanguages = getEntityData().enabledLanguages
        if (collection_enabledLanguages !is MutableWorkspaceList) return collection_enabledLanguages
        if (diff != null && !modifiable.get()) {
          collection_enabledLanguages.cleanModificationUpdateAction()
        }
        else {
          collection_enabledLanguages.setModificationUpdateAction(enabledLanguagesUpdater)
        }
        return collection_enabledLanguages
      }
      set(value) {
        checkModificationAllowed()
        getEntityData(true).enabledLanguages = value
        enabledLanguagesUpdater.invoke(value)
      }

    // Source URLs are indexed, so the index is refreshed on every change
    private val sourceUrlsUpdater: (value: List<VirtualFileUrl>) -> Unit = { value ->
      if (diff != null) index(this, "sourceUrls", value)
      changedProperty.add("sourceUrls")
    }
    /**
     * Same getter scheme as languageSettings, but its updater also re-indexes when a diff exists;
     * with no diff only the name is recorded, and index() covers all four URL lists from their
     * current values.
     */
    override var sourceUrls: List<VirtualFileUrl>
      get() {
        val collection_sourceUrls = getEntityData().sourceUrls
        if (collection_sourceUrls !is MutableWorkspaceList) return collection_sourceUrls
        if (diff != null && !modifiable.get()) {
          collection_sourceUrls.cleanModificationUpdateAction()
        }
        else {
          collection_sourceUrls.setModificationUpdateAction(sourceUrlsUpdater)
        }
        return collection_sourceUrls
      }
      set(value) {
        checkModificationAllowed()
        getEntityData(true).sourceUrls = value
        // Calling the updater here also re-indexes the new list when a diff is present, not only
        // records the name.
        sourceUrlsUpdater.invoke(value)
      }

    private val sourceDataUpdater: (value: List<OCSourceDataValue>) -> Unit = { value ->
      changedProperty.add("sourceData")
    }
    /**
     * Tracked like languageSettings; sourceData is recorded as changed but not indexed.
     */
    override var sourceData: List<OCSourceDataValue>
      get() {
        val collection_sourceData = getEntityData().sourceData
        if (collection_sourceData !is MutableWorkspaceList) return collection_sourceData
        if (diff != null && !modifiable.get()) {
          collection_sourceData.cleanModificationUpdateAction()
        }
        else {
          collection_sourceData.setModificationUpdateAction(sourceDataUpdater)
        }
        return collection_sourceData
      }
      set(value) {
        checkModificationAllowed()
        getEntityData(true).sourceData = value
        sourceDataUpdater.invoke(value)
      }

    /**
     * Same as the sourceUrls updater, under the index name "userHeaderSearchRoots"; without a diff
     * only the change is recorded.
     */
    private val userHeaderSearchRootsUpdater: (value: List<VirtualFileUrl>) -> Unit = { value ->
      if (diff != null) index(this, "userHeaderSearchRoots", value)
      changedProperty.add("userHeaderSearchRoots")
    }
    override var userHeaderSearchRoots: List<VirtualFileUrl>
      get() {
        val collection_userHeaderSearchRoots = getEntityData().userHeaderSearchRoots
        if (collection_userHeaderSearchRoots !is MutableWorkspaceList) return collection_userHeaderSearchRoots
        if (diff != null && !modifiable.get()) {
          collection_userHeaderSearchRoots.cleanModificationUpdateAction()
        }
        else {
          collection_userHeaderSearchRoots.setModificationUpdateAction(userHeaderSearchRootsUpdater)
        }
        return collection_userHeaderSearchRoots
      }
      set(value) {
        checkModificationAllowed()
        getEntityData(true).userHeaderSearchRoots = value
        userHeaderSearchRootsUpdater.invoke(value)
      }

    /**
     * Re-indexes headerSearchRoots under its own name when a diff exists, then records the change.
     */
    private val headerSearchRootsUpdater: (value: List<VirtualFileUrl>) -> Unit = { value ->
      if (diff != null) index(this, "headerSearchRoots", value)
      changedProperty.add("headerSearchRoots")
    }
    override var headerSearchRoots: List<VirtualFileUrl>
      get() {
        val collection_headerSearchRoots = getEntityData().headerSearchRoots
        if (collection_headerSearchRoots !is MutableWorkspaceList) return collection_headerSearchRoots
        if (diff != null && !modifiable.get()) {
          collection_headerSearchRoots.cleanModificationUpdateAction()
        }
        else {
          collection_headerSearchRoots.setModificationUpdateAction(headerSearchRootsUpdater)
        }
        return collection_headerSearchRoots
      }
      set(value) {
        checkModificationAllowed()
        getEntityData(true).headerSearchRoots = value
        headerSearchRootsUpdater.invoke(value)
      }

    /**
     * Re-indexes moduleSearchPaths when a diff exists, then records the change; it is the last of
     * the four indexed lists.
     */
    private val moduleSearchPathsUpdater: (value: List<VirtualFileUrl>) -> Unit = { value ->
      if (diff != null) index(this, "moduleSearchPaths", value)
      changedProperty.add("moduleSearchPaths")
    }
    override var moduleSearchPaths: List<VirtualFileUrl>
      get() {
        val collection_moduleSearchPaths = getEntityData().moduleSearchPaths
        if (collection_moduleSearchPaths !is MutableWorkspaceList) return collection_moduleSearchPaths
        if (diff != null && !modifiable.get()) {
          collection_moduleSearchPaths.cleanModificationUpdateAction()
        }
        else {
          collection_moduleSearchPaths.setModificationUpdateAction(moduleSearchPathsUpdater)
        }
        return collection_moduleSearchPaths
      }
      set(value) {
        checkModificationAllowed()
        getEntityData(true).moduleSearchPaths = value
        moduleSearchPathsUpdater.invoke(value)
      }

    /**
     * Reports the entity interface, not this implementation class.
     */
    override fun getEntityClass(): Class<OCResolveConfigurationStorageEntity> = OCResolveConfigurationStorageEntity::class.java
  }

}
