/*
 * Holds the stored field values of one compiler-settings workspace entity and turns them into
 * entity instances, builders and detached builders. clientKey and settingsId are lateinit and must
 * be set before creating entities, comparing or hashing, since those paths read them without
 * checks. The nine optional value fields may stay null. Three comparison levels exist, each with a
 * matching hash: full, ignoring entitySource, and by key (clientKey plus settingsId only).
 */
package com.jetbrains.cidr.lang.workspace.model.impl

import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityData
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsEntity
import com.jetbrains.cidr.lang.workspace.model.createOCCompilerSettingsEntity
import com.jetbrains.cidr.lang.workspace.model.OCCompilerValue
import com.jetbrains.cidr.lang.workspace.model.OCDefinesValue
import com.jetbrains.cidr.lang.workspace.model.OCFeaturesValue
import com.jetbrains.cidr.lang.workspace.model.OCHeaderSearchPathsValue
import com.jetbrains.cidr.lang.workspace.model.OCImplicitIncludesValue
import com.jetbrains.cidr.lang.workspace.model.OCMappedIncludesValue
import com.jetbrains.cidr.lang.workspace.model.OCPathsValue
import com.jetbrains.cidr.lang.workspace.model.OCSwitchesValue

public class OCCompilerSettingsEntityData : WorkspaceEntityData<OCCompilerSettingsEntity>() {
  /**
   * Reading this before it is assigned throws UninitializedPropertyAccessException, so equals,
   * hashCode and createDetachedEntity all need it set first.
   */
  public lateinit var clientKey: String
  public lateinit var settingsId: String
  public var compiler: OCCompilerValue? = null
  public var switches: OCSwitchesValue? = null
  public var defines: OCDefinesValue? = null
  public var features: OCFeaturesValue? = null
  public var headerSearchPaths: OCHeaderSearchPathsValue? = null
  public var embedSearchPaths: OCPathsValue? = null
  public var moduleSearchPaths: OCPathsValue? = null
  public var implicitIncludes: OCImplicitIncludesValue? = null
  public var mappedIncludes: OCMappedIncludesValue? = null

  /**
   * Lets callers test the lateinit key without triggering the exception that a plain read would
   * throw.
   */
  internal fun isClientKeyInitialized(): Boolean = ::clientKey.isInitialized

  internal fun isSettingsIdInitialized(): Boolean = ::settingsId.isInitialized

  /**
   * The returned entity is built around this data object rather than a separate snapshot of its
   * fields.
   */
  override fun newInstance(): OCCompilerSettingsEntity {
    return OCCompilerSettingsEntityImpl(this)
  }

  override fun newBuilderInstance(): ModifiableWorkspaceEntityBase<OCCompilerSettingsEntity, *> {
    // Unlike newInstance, the builder is not handed this data object; it receives null instead.
    return OCCompilerSettingsEntityImpl.Builder(null)
  }

  override fun getMetadata(): EntityMetadata {
    // Lookup is keyed by this literal name, so the string does not follow a rename or move of the
    // entity interface.
    return MetadataStorageImpl.getMetadataByTypeFqn("com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsEntity") as EntityMetadata
  }

  override fun getEntityInterface(): Class<out WorkspaceEntity> = OCCompilerSettingsEntity::class.java

  override fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*> {
    // The two required keys and the entity source go through the factory's parameters, and the
    // optional fields are set in the block afterwards. The parents list is not used, which matches
    // getRequiredParents returning an empty list.
    return createOCCompilerSettingsEntity(clientKey, settingsId, entitySource) {
      this.compiler = this@OCCompilerSettingsEntityData.compiler
      this.switches = this@OCCompilerSettingsEntityData.switches
      this.defines = this@OCCompilerSettingsEntityData.defines
      this.features = this@OCCompilerSettingsEntityData.features
      this.headerSearchPaths = this@OCCompilerSettingsEntityData.headerSearchPaths
      this.embedSearchPaths = this@OCCompilerSettingsEntityData.embedSearchPaths
      this.moduleSearchPaths = this@OCCompilerSettingsEntityData.moduleSearchPaths
      this.implicitIncludes = this@OCCompilerSettingsEntityData.implicitIncludes
      this.mappedIncludes = this@OCCompilerSettingsEntityData.mappedIncludes
    }
  }

  /**
   * An empty list means this entity needs no parent entity to exist.
   */
  override fun getRequiredParents(): List<Class<out WorkspaceEntity>> {
    val res = mutableListOf<Class<out WorkspaceEntity>>()
    return res
  }

  override fun equals(other: Any?): Boolean {
    if (other == null) return false
    // Comparing exact runtime classes means a subclass instance never counts as equal, even with
    // identical fields.
    if (this::class != other::class) return false

    other as OCCompilerSettingsEntityData

    // Two data objects that differ only in entitySource fail here but can still pass
    // equalsIgnoringEntitySource.
    if (this.entitySource != other.entitySource) return false
    if (this.clientKey != other.clientKey) return false
    if (this.settingsId != other.settingsId) return false
    if (this.compiler != other.compiler) return false
    if (this.switches != other.switches) return false
    if (this.defines != other.defines) return false
    if (this.features != other.features) return false
    if (this.headerSearchPaths != other.headerSearchPaths) return false
    if (this.embedSearchPaths != other.embedSearchPaths) return false
    if (this.moduleSearchPaths != other.moduleSearchPaths) return false
    if (this.implicitIncludes != other.implicitIncludes) return false
    if (this.mappedIncludes != other.mappedIncludes) return false
    return true
  }

  override fun equalsIgnoringEntitySource(other: Any?): Boolean {
    if (other == null) return false
    if (this::class != other::class) return false

    other as OCCompilerSettingsEntityData

    if (this.clientKey != other.clientKey) return false
    if (this.settingsId != other.settingsId) return false
    if (this.compiler != other.compiler) return false
    if (this.switches != other.switches) return false
    if (this.defines != other.defines) return false
    if (this.features != other.features) return false
    if (this.headerSearchPaths != other.headerSearchPaths) return false
    if (this.embedSearchPaths != other.embedSearchPaths) return false
    if (this.moduleSearchPaths != other.moduleSearchPaths) return false
    if (this.implicitIncludes != other.implicitIncludes) return false
    if (this.mappedIncludes != other.mappedIncludes) return false
    return true
  }

  override fun hashCode(): Int {
    // Each step multiplies by 31 and adds the next field's hash, and a null field adds 0. For
    // example, with all nine optional fields null the result is ((source*31 + clientKey)*31 +
    // settingsId) * 31^9, using Int overflow arithmetic.
    var result = entitySource.hashCode()
    result = 31 * result + clientKey.hashCode()
    result = 31 * result + settingsId.hashCode()
    result = 31 * result + compiler.hashCode()
    result = 31 * result + switches.hashCode()
    result = 31 * result + defines.hashCode()
    result = 31 * result + features.hashCode()
    result = 31 * result + headerSearchPaths.hashCode()
    result = 31 * result + embedSearchPaths.hashCode()
    result = 31 * result + moduleSearchPaths.hashCode()
    result = 31 * result + implicitIncludes.hashCode()
    result = 31 * result + mappedIncludes.hashCode()
    return result
  }

  override fun hashCodeIgnoringEntitySource(): Int {
    // Seeding with the class hash instead of entitySource keeps this consistent with
    // equalsIgnoringEntitySource: objects differing only in source hash the same.
    var result = javaClass.hashCode()
    result = 31 * result + clientKey.hashCode()
    result = 31 * result + settingsId.hashCode()
    result = 31 * result + compiler.hashCode()
    result = 31 * result + switches.hashCode()
    result = 31 * result + defines.hashCode()
    result = 31 * result + features.hashCode()
    result = 31 * result + headerSearchPaths.hashCode()
    result = 31 * result + embedSearchPaths.hashCode()
    result = 31 * result + moduleSearchPaths.hashCode()
    result = 31 * result + implicitIncludes.hashCode()
    result = 31 * result + mappedIncludes.hashCode()
    return result
  }

  /**
   * Only the two keys are compared, so settings with the same clientKey and settingsId match even
   * when the compiler, defines or paths differ.
   */
  override fun equalsByKey(other: Any?): Boolean {
    if (other == null) return false
    if (this::class != other::class) return false

    other as OCCompilerSettingsEntityData

    if (this.clientKey != other.clientKey) return false
    if (this.settingsId != other.settingsId) return false
    return true
  }

  override fun hashCodeByKey(): Int {
    // Covers exactly the fields equalsByKey checks, so key-equal objects always produce equal
    // hashes here.
    var result = javaClass.hashCode()
    result = 31 * result + clientKey.hashCode()
    result = 31 * result + settingsId.hashCode()
    return result
  }
}
