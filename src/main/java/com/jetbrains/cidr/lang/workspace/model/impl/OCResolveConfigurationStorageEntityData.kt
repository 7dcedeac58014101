/*
 * Holds the stored field values of one OCResolveConfigurationStorageEntity in the workspace model
 * and turns them into entities, builders and detached copies. Its settings references are
 * OCCompilerSettingsId values, found in defaultSettings and in each item of languageSettings and
 * sourceData. getLinks, index and updateLinksIndex report those references to the storage's
 * soft-link index, and updateLink rewrites them when a referenced id changes. Equality and hashing
 * come in three strengths: all fields, all fields but entitySource, and configurationId alone as
 * the key.
 */
package com.jetbrains.cidr.lang.workspace.model.impl

import com.intellij.platform.workspace.storage.SymbolicEntityId
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.SoftLinkable
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityData
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.impl.indices.WorkspaceMutableIndex
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.cidr.lang.OCLanguageId
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsId
import com.jetbrains.cidr.lang.workspace.model.OCLanguageSettingsValue
import com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntity
import com.jetbrains.cidr.lang.workspace.model.createOCResolveConfigurationStorageEntity
import com.jetbrains.cidr.lang.workspace.model.OCSettingsRefValue
import com.jetbrains.cidr.lang.workspace.model.OCSourceDataValue
import com.jetbrains.cidr.lang.workspace.model.OCVariantValue
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntity
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntityBuilder

/**
 * Being SoftLinkable, every method below that touches links reads the same three places, so a new
 * settings reference field must be added to getLinks, index, updateLinksIndex and updateLink
 * together.
 */
public class OCResolveConfigurationStorageEntityData : WorkspaceEntityData<OCResolveConfigurationStorageEntity>(), SoftLinkable {
    /**
     * Acts as the entity key: equalsByKey and hashCodeByKey look at nothing else. Like every
     * lateinit field here, reading it before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var configurationId: String
    lateinit var configName: String
    /**
     * The only optional field; it has no isInitialized check, and createDetachedEntity sets it in
     * the builder block rather than passing it to the factory.
     */
    var variant: OCVariantValue? = null
    lateinit var fileSeparators: CidrFileSeparators
    lateinit var defaultSettings: OCSettingsRefValue
    lateinit var languageSettings: List<OCLanguageSettingsValue>
    lateinit var enabledLanguages: List<OCLanguageId>
    lateinit var sourceUrls: List<VirtualFileUrl>
    lateinit var sourceData: List<OCSourceDataValue>
    lateinit var userHeaderSearchRoots: List<VirtualFileUrl>
    lateinit var headerSearchRoots: List<VirtualFileUrl>
    lateinit var moduleSearchPaths: List<VirtualFileUrl>

    /**
     * These checks let callers test which required fields are set without risking the exception a
     * lateinit read throws.
     */
    internal fun isConfigurationIdInitialized(): Boolean = ::configurationId.isInitialized

    internal fun isConfigNameInitialized(): Boolean = ::configName.isInitialized

    internal fun isFileSeparatorsInitialized(): Boolean = ::fileSeparators.isInitialized

    internal fun isDefaultSettingsInitialized(): Boolean = ::defaultSettings.isInitialized

    internal fun isLanguageSettingsInitialized(): Boolean = ::languageSettings.isInitialized

    internal fun isEnabledLanguagesInitialized(): Boolean = ::enabledLanguages.isInitialized

    internal fun isSourceUrlsInitialized(): Boolean = ::sourceUrls.isInitialized

    internal fun isSourceDataInitialized(): Boolean = ::sourceData.isInitialized

    internal fun isUserHeaderSearchRootsInitialized(): Boolean = ::userHeaderSearchRoots.isInitialized

    internal fun isHeaderSearchRootsInitialized(): Boolean = ::headerSearchRoots.isInitialized

    internal fun isModuleSearchPathsInitialized(): Boolean = ::moduleSearchPaths.isInitialized


    /**
     * Builds the set of referenced settings ids; a shared id, say one that defaultSettings and two
     * sourceData items all use, appears once in the result.
     */
    override fun getLinks(): Set<SymbolicEntityId<*>> {
        val result = HashSet<SymbolicEntityId<*>>()
        result.add(defaultSettings.settingsId)
        for (item in languageSettings) {
          result.add(item.settings.settingsId)
        }
        for (item in sourceData) {
          result.add(item.settings.settingsId)
        }
        return result
    }

    /**
     * Registers this entity under each referenced id, walking the same three places as getLinks;
     * repeated ids are passed to the index once per occurrence.
     */
    override fun index(index: WorkspaceMutableIndex<SymbolicEntityId<*>>) {
        index.index(this, defaultSettings.settingsId)
        for (item in languageSettings) {
          index.index(this, item.settings.settingsId)
        }
        for (item in sourceData) {
          index.index(this, item.settings.settingsId)
        }
    }

    /**
     * Brings the index from prev, the old reference set, to the current references. Example: prev
     * {A, B}, current references B and C: B is found and dropped from the copy, C is not found and
     * is indexed, and A, left over, is removed.
     */
    override fun updateLinksIndex(prev: Set<SymbolicEntityId<*>>, index: WorkspaceMutableIndex<SymbolicEntityId<*>>) {
        // Works on a copy so the caller's prev set is left untouched.
        val mutablePreviousSet = HashSet(prev)
        val removedItem_defaultSettings = mutablePreviousSet.remove(defaultSettings.settingsId)
        if (!removedItem_defaultSettings) {
          index.index(this, defaultSettings.settingsId)
        }
        for (item in languageSettings) {
          val removedItem = mutablePreviousSet.remove(item.settings.settingsId)
          if (!removedItem) {
            index.index(this, item.settings.settingsId)
          }
        }
        for (item in sourceData) {
          val removedItem = mutablePreviousSet.remove(item.settings.settingsId)
          if (!removedItem) {
            index.index(this, item.settings.settingsId)
          }
        }
        // Whatever remains was referenced before but no longer is.
        for (removed in mutablePreviousSet) {
          index.remove(this, removed)
        }
    }

    // Replaces every settings reference equal to oldLink with newLink
    override fun updateLink(oldLink: SymbolicEntityId<*>, newLink: SymbolicEntityId<*>): Boolean {
        // Set by any of the three lambdas or branches that find a match; it is the return value.
        var changed = false
        val defaultSettingsNewId = if (defaultSettings.settingsId == oldLink) {
          changed = true
          // When a reference matches, newLink must be an OCCompilerSettingsId, otherwise this cast
          // throws ClassCastException; non-matching calls never cast.
          newLink as OCCompilerSettingsId
        }
        else {
          null
        }
        var defaultSettingsData = defaultSettings
        if (defaultSettingsNewId != null) {
          defaultSettingsData = defaultSettingsData.copy(settingsId = defaultSettingsNewId)
        }
        // Written back even when unchanged, in which case it is the same value as before.
        defaultSettings = defaultSettingsData
        // Rebuilds the list; each item is recopied with its settings, which keep the old id unless
        // it equals oldLink.
        languageSettings = languageSettings.map { item ->
          val settingsNewId = if (item.settings.settingsId == oldLink) {
            changed = true
            newLink as OCCompilerSettingsId
          }
          else {
            null
          }
          var settingsData = item.settings
          if (settingsNewId != null) {
            settingsData = settingsData.copy(settingsId = settingsNewId)
          }
          item.copy(settings = settingsData)
        } as MutableList<OCLanguageSettingsValue>
        sourceData = sourceData.map { item ->
          val settingsNewId = if (item.settings.settingsId == oldLink) {
            changed = true
            newLink as OCCompilerSettingsId
          }
          else {
            null
          }
          var settingsData = item.settings
          if (settingsNewId != null) {
            settingsData = settingsData.copy(settingsId = settingsNewId)
          }
          item.copy(settings = settingsData)
        } as MutableList<OCSourceDataValue>
        // True if at least one of defaultSettings, languageSettings or sourceData held oldLink.
        return changed
    }

    override fun newInstance(): OCResolveConfigurationStorageEntity {
        // Wraps this data object in the read-only entity implementation.
        return OCResolveConfigurationStorageEntityImpl(this)
    }

    override fun newBuilderInstance(): ModifiableWorkspaceEntityBase<OCResolveConfigurationStorageEntity, *> {
        // Creates an empty builder that is not bound to any data object.
        return OCResolveConfigurationStorageEntityImpl.Builder(null)
    }

    override fun getMetadata(): EntityMetadata {
        // Looks up metadata by the entity interface's fully qualified name and casts it to
        // EntityMetadata.
        return MetadataStorageImpl.getMetadataByTypeFqn("com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntity") as EntityMetadata
    }

    override fun clone(): OCResolveConfigurationStorageEntityData {
        // super.clone produces the copy; the list fields are then reassigned below, while the
        // other fields keep what super.clone gave them.
        val clonedEntity = super.clone()
        clonedEntity as OCResolveConfigurationStorageEntityData
        // Each list field is replaced by the result of toMutableWorkspaceList on the cloned value.
        clonedEntity.languageSettings = clonedEntity.languageSettings.toMutableWorkspaceList()
        clonedEntity.enabledLanguages = clonedEntity.enabledLanguages.toMutableWorkspaceList()
        clonedEntity.sourceUrls = clonedEntity.sourceUrls.toMutableWorkspaceList()
        clonedEntity.sourceData = clonedEntity.sourceData.toMutableWorkspaceList()
        clonedEntity.userHeaderSearchRoots = clonedEntity.userHeaderSearchRoots.toMutableWorkspaceList()
        clonedEntity.headerSearchRoots = clonedEntity.headerSearchRoots.toMutableWorkspaceList()
        clonedEntity.moduleSearchPaths = clonedEntity.moduleSearchPaths.toMutableWorkspaceList()
        return clonedEntity
    }

    override fun getEntityInterface(): Class<out WorkspaceEntity> {
        return OCResolveConfigurationStorageEntity::class.java
    }

    override fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*> {
        // Passes the required fields and entitySource to the factory; variant and the client
        // parent are filled in inside the builder block.
        return createOCResolveConfigurationStorageEntity(
            configurationId,
            configName,
            fileSeparators,
            defaultSettings,
            languageSettings,
            enabledLanguages,
            sourceUrls,
            sourceData,
            userHeaderSearchRoots,
            headerSearchRoots,
            moduleSearchPaths,
            entitySource
        ) {
            this.variant = this@OCResolveConfigurationStorageEntityData.variant
            // Links the client only when exactly one OCWorkspaceClientEntityBuilder is among
            // parents; with none or several, singleOrNull gives null and client is left unset.
            parents.filterIsInstance<OCWorkspaceClientEntityBuilder>().singleOrNull()?.let { this.client = it }
        }
    }

    /**
     * Declares OCWorkspaceClientEntity as the one required parent, matching the client wired up in
     * createDetachedEntity.
     */
    override fun getRequiredParents(): List<Class<out WorkspaceEntity>> {
        val res = mutableListOf<Class<out WorkspaceEntity>>()
        res.add(OCWorkspaceClientEntity::class.java)
        return res
    }

    /**
     * Full equality: same runtime class, same entitySource and every field equal, lists compared
     * element by element.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (this::class != other::class) return false
 
        other as OCResolveConfigurationStorageEntityData
 
        if (this.entitySource != other.entitySource) return false
        if (this.configurationId != other.configurationId) return false
        if (this.configName != other.configName) return false
        if (this.variant != other.variant) return false
        if (this.fileSeparators != other.fileSeparators) return false
        if (this.defaultSettings != other.defaultSettings) return false
        if (this.languageSettings != other.languageSettings) return false
        if (this.enabledLanguages != other.enabledLanguages) return false
        if (this.sourceUrls != other.sourceUrls) return false
        if (this.sourceData != other.sourceData) return false
        if (this.userHeaderSearchRoots != other.userHeaderSearchRoots) return false
        if (this.headerSearchRoots != other.headerSearchRoots) return false
        if (this.moduleSearchPaths != other.moduleSearchPaths) return false
        return true
    }

    /**
     * Same checks as equals minus entitySource, so two entities from different sources with
     * identical content compare equal here.
     */
    override fun equalsIgnoringEntitySource(other: Any?): Boolean {
        if (other == null) return false
        if (this::class != other::class) return false
 
        other as OCResolveConfigurationStorageEntityData
 
        if (this.configurationId != other.configurationId) return false
        if (this.configName != other.configName) return false
        if (this.variant != other.variant) return false
        if (this.fileSeparators != other.fileSeparators) return false
        if (this.defaultSettings != other.defaultSettings) return false
        if (this.languageSettings != other.languageSettings) return false
        if (this.enabledLanguages != other.enabledLanguages) return false
        if (this.sourceUrls != other.sourceUrls) return false
        if (this.sourceData != other.sourceData) return false
        if (this.userHeaderSearchRoots != other.userHeaderSearchRoots) return false
        if (this.headerSearchRoots != other.headerSearchRoots) return false
        if (this.moduleSearchPaths != other.moduleSearchPaths) return false
        return true
    }

    /**
     * Combines fields in the same order as equals with the usual 31 multiplier; a null variant
     * contributes 0 through Kotlin's nullable hashCode.
     */
    override fun hashCode(): Int {
        var result = entitySource.hashCode()
        result = 31 * result + configurationId.hashCode()
        result = 31 * result + configName.hashCode()
        result = 31 * result + variant.hashCode()
        result = 31 * result + fileSeparators.hashCode()
        result = 31 * result + defaultSettings.hashCode()
        result = 31 * result + languageSettings.hashCode()
        result = 31 * result + enabledLanguages.hashCode()
        result = 31 * result + sourceUrls.hashCode()
        result = 31 * result + sourceData.hashCode()
        result = 31 * result + userHeaderSearchRoots.hashCode()
        result = 31 * result + headerSearchRoots.hashCode()
        result = 31 * result + moduleSearchPaths.hashCode()
        return result
    }

    override fun hashCodeIgnoringEntitySource(): Int {
        // Seeded with the class hash instead of entitySource so that it stays consistent with
        // equalsIgnoringEntitySource.
        var result = javaClass.hashCode()
        result = 31 * result + configurationId.hashCode()
        result = 31 * result + configName.hashCode()
        result = 31 * result + variant.hashCode()
        result = 31 * result + fileSeparators.hashCode()
        result = 31 * result + defaultSettings.hashCode()
        result = 31 * result + languageSettings.hashCode()
        result = 31 * result + enabledLanguages.hashCode()
        result = 31 * result + sourceUrls.hashCode()
        result = 31 * result + sourceData.hashCode()
        result = 31 * result + userHeaderSearchRoots.hashCode()
        result = 31 * result + headerSearchRoots.hashCode()
        result = 31 * result + moduleSearchPaths.hashCode()
        return result
    }

    /**
     * Key equality: two data objects with the same configurationId match even if all other fields
     * differ.
     */
    override fun equalsByKey(other: Any?): Boolean {
        if (other == null) return false
        if (this::class != other::class) return false
 
        other as OCResolveConfigurationStorageEntityData
 
        if (this.configurationId != other.configurationId) return false
        return true
    }

    override fun hashCodeByKey(): Int {
        // Uses only the class and configurationId, consistent with equalsByKey.
        var result = javaClass.hashCode()
        result = 31 * result + configurationId.hashCode()
        return result
    }
}
