/*
 * Rebuilds one module's roots inside a mutable workspace-model storage from a series of
 * OCRootsBuilder callbacks. Construction wipes the module's libraries, non-SDK dependencies,
 * content roots and exclude entities, re-sources the module, and attaches a fresh module library
 * as a dependency. Each add call then takes a caller-owned State that tracks the open content
 * root, source folder and library-root position. Library roots and their excludes go straight into
 * the module library, while new content roots and their source roots and excludes are staged and
 * attached to the module only in apply(). Provider creates the storage from the current snapshot
 * and chooses this class or the exclude-aware subclass.
 */
package com.jetbrains.cidr.workspaceModelBridge

import com.intellij.java.workspace.entities.JavaSourceRootPropertiesEntity
import com.intellij.java.workspace.entities.javaSourceRoots
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtilCore
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.JpsFileEntitySource
import com.intellij.platform.workspace.jps.JpsImportedEntitySource
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.ExcludeUrlEntity
import com.intellij.platform.workspace.jps.entities.ExternalSystemModuleOptionsEntity
import com.intellij.platform.workspace.jps.entities.InheritedSdkDependency
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.LibraryRoot
import com.intellij.platform.workspace.jps.entities.LibraryRootTypeId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleSourceDependency
import com.intellij.platform.workspace.jps.entities.ModuleTypeId
import com.intellij.platform.workspace.jps.entities.SdkDependency
import com.intellij.platform.workspace.jps.entities.SourceRootEntity
import com.intellij.platform.workspace.jps.entities.SourceRootTypeId
import com.intellij.platform.workspace.jps.entities.customImlData
import com.intellij.platform.workspace.jps.entities.exModuleOptions
import com.intellij.platform.workspace.jps.entities.getModuleLibraries
import com.intellij.platform.workspace.jps.entities.modifyLibraryEntity
import com.intellij.platform.workspace.jps.entities.modifyModuleCustomImlDataEntity
import com.intellij.platform.workspace.jps.entities.modifyModuleEntity
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.workspaceModel.ide.legacyBridge.ModuleBridge
import com.jetbrains.cidr.CidrWorkspaceBundle
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.OCRootsBuilder
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer

/**
 * @see com.jetbrains.cidr.workspaceModelBridge.OCExcludeWorkspaceModelRootsBuilder
 */
@Suppress("UnstableApiUsage")
open class OCWorkspaceModelRootsBuilder(
  myModule: ModuleBridge,
  myModuleEntity: ModuleEntity,
  myBuilder: MutableEntityStorage,
  protected val virtualFileManager: VirtualFileUrlManager,
  externalSystemId: String?,
) : OCRootsBuilder<OCWorkspaceModelRootsBuilder.State> {

  /**
   * Created in init and referenced by the module's library dependency; reassigned after every
   * modifyLibraryEntity so later edits start from the latest version of the entity.
   */
  private var moduleLibraryEntity: LibraryEntity

  /**
   * Staging area keyed by each content root builder created in addContentRoot; the linked map
   * keeps insertion order, so apply() attaches roots in the order they were added.
   */
  private val contentRootsChanges: MutableMap<ContentRootEntity.Builder, ContentRootChanges> = linkedMapOf()

  /**
   * Reassigned after each modifyModuleEntity so later reads and edits see the latest module entity
   * rather than an earlier one.
   */
  var moduleEntity: ModuleEntity = myModuleEntity
    private set

  val module: ModuleBridge = myModule

  val builder: MutableEntityStorage = myBuilder

  /**
   * Runs after the property initializers above, so clean() already sees moduleEntity and builder.
   */
  init {
    // Clean existing module libraries, dependencies, content roots and excludes
    clean()

    val oldModuleSource = moduleEntity.entitySource
    // The iml source is taken directly or unwrapped from OCEntityDummyModuleSource; for any other
    // source kind the re-sourcing block below is skipped and the existing sources stay as they
    // are.
    val imlSource: JpsFileEntitySource? = when (oldModuleSource) {
      is JpsFileEntitySource -> oldModuleSource
      is OCEntityDummyModuleSource -> oldModuleSource.internalSource
      else -> null
    }

    if (imlSource != null) {
      // Create new module source
      val entitySource = externalSystemId
        ?.let { clientKey ->
          JpsImportedEntitySource(imlSource, clientKey, true)
        }
        ?: OCImportedModuleEntitySource(imlSource)
      // Assign the new entity source for already existing module

      builder.modifyModuleEntity(moduleEntity) {
        this.entitySource = entitySource
      }
      // Custom iml data, when present, gets the same source as the module so the two stay
      // together.
      moduleEntity.customImlData?.let { moduleCustomImlDataEntity ->
        builder.modifyModuleCustomImlDataEntity(moduleCustomImlDataEntity) {
          this.entitySource = entitySource
        }
      }
      // An options entity is created only when none exists, so an existing one keeps its
      // externalSystem value.
      if (externalSystemId != null && moduleEntity?.exModuleOptions == null) {
        builder.modifyModuleEntity(moduleEntity) {
          exModuleOptions = ExternalSystemModuleOptionsEntity.create(entitySource) {
            externalSystem = externalSystemId
          }
        }
      }
    }

    // Create a module library entity
    moduleLibraryEntity = builder addEntity LibraryEntity.create(
      name = CidrWorkspaceBundle.message("roots.builder.header.search.paths"),
      tableId = LibraryTableId.ModuleLibraryTableId(moduleEntity.symbolicId),
      roots = emptyList(),
      entitySource = OCImportedEntitySource,
    )

    // The default module type is set only when the module has none; the new library is appended as
    // a non-exported COMPILE dependency after the entries that clean() kept.
    this.moduleEntity = builder.modifyModuleEntity(moduleEntity) {
      if (moduleEntity.type == null) {
        this.type = ModuleTypeId(ModuleTypeManager.getInstance().defaultModuleType.id)
      }
      dependencies.add(
        LibraryDependency(
          library = moduleLibraryEntity.symbolicId,
          exported = false,
          scope = DependencyScope.COMPILE
        )
      )
    }
  }

  /**
   * Removes every module library, cuts dependencies down to the first SDK or inherited SDK entry
   * plus the module source, then removes all content roots and the exclude entities
   * OCExcludeWorkspaceModelRootsBuilder finds; toList() materializes each query before entities
   * are removed from the storage it reads.
   */
  @Suppress("UnstableApiUsage")
  private fun clean() {

    moduleEntity.getModuleLibraries(builder).toList().forEach {
      builder.removeEntity(it)
    }

    val jdkDependency = moduleEntity.dependencies.firstOrNull { it is InheritedSdkDependency || it is SdkDependency }
    moduleEntity = builder.modifyModuleEntity(moduleEntity) {
      // Example: [SDK, libA, moduleB] becomes [SDK, ModuleSource]; listOfNotNull drops a missing
      // SDK, so a module without one keeps only [ModuleSource].
      dependencies = mutableListOf(listOfNotNull(jdkDependency, ModuleSourceDependency)).flatten().toMutableList()
    }!!

    moduleEntity.contentRoots.toList().forEach {
      builder.removeEntity(it)
    }

    OCExcludeWorkspaceModelRootsBuilder.excludeEntities(builder).forEach { entity ->
      builder.removeEntity(entity)
    }
  }

  override fun createEmptyState(): State = State()

  /**
   * Precondition: the state has no open content root. The new root starts with no exclude
   * patterns, gets an empty change record, and stays detached from the module until apply().
   */
  override fun addContentRoot(state: State, url: String) {
    assert(state.contentEntryBuilder == null)
    val contentRoot = ContentRootEntity.create(
      virtualFileManager.getOrCreateFromUrl(url),
      emptyList(),
      OCImportedEntitySource
    )
    contentRootsChanges[contentRoot] = ContentRootChanges()
    state.contentEntryBuilder = contentRoot
  }

  /**
   * With no open content root, the folder's own URL becomes one. A source root is created only
   * when none is open or the generated flag changed: a generated folder after a plain one opens a
   * new root, a second plain folder adds nothing. Each new root is java-source with Java
   * properties carrying the flag and an empty package prefix.
   */
  override fun addSourceFolder(state: State, url: String, isGenerated: Boolean) {
    if (state.contentEntryBuilder == null) {
      addContentRoot(state, url)
    }

    if (state.sourceFolderBuilder == null || state.isGeneratedSources != isGenerated) {

      val sourceFolder = SourceRootEntity.create(
        virtualFileManager.getOrCreateFromUrl(url),
        SourceRootTypeId("java-source"),
        OCImportedEntitySource
      ) {
        javaSourceRoots += JavaSourceRootPropertiesEntity.create(isGenerated, "", OCImportedEntitySource)
      }

      // The open content root must have been created by addContentRoot on this builder, or this
      // throws.
      checkNotNull(contentRootsChanges[state.contentEntryBuilder]) {
        "SourceRootsBuilder should be present at this moment"
      }.also { newContentRoot ->
        newContentRoot.sourceRoots += sourceFolder
      }

      state.sourceFolderBuilder = sourceFolder
      state.isGeneratedSources = isGenerated
    }

    // At a library root, this folder's URL is also excluded from the module library, so the same
    // directory is not indexed as both library and source.
    if (state.isLibraryRoot()) {
      addLibraryExcludedRoot(state, url)
      state.atLibraryRoot = false
    }
  }

  /**
   * Requires an open content root; the exclude is staged on it and takes that root's entity
   * source.
   */
  override fun addSourceExcludedRoot(state: State, url: String) {
    assert(state.contentEntryBuilder != null)
    checkNotNull(contentRootsChanges[state.contentEntryBuilder]) {
      "SourceRootsBuilder should be present at this moment"
    }.also { sourcesBuilder ->
      sourcesBuilder.excludedUrls += ExcludeUrlEntity.create(
        virtualFileManager.getOrCreateFromUrl(url),
        state.contentEntryBuilder!!.entitySource
      )
    }
  }

  /**
   * Ignored while the state already sits at a library root. Each URL is added twice, once COMPILED
   * and once SOURCES; clearing the source folder makes the next addSourceFolder open a new source
   * root and exclude its URL from the library.
   */
  override fun addLibraryRoot(state: State, url: String) {
    if (state.atLibraryRoot) {
      return
    }
    moduleLibraryEntity = builder.modifyLibraryEntity(moduleLibraryEntity) {
      roots += LibraryRoot(
        virtualFileManager.getOrCreateFromUrl(url),
        LibraryRootTypeId.COMPILED
      )
      roots += LibraryRoot(
        virtualFileManager.getOrCreateFromUrl(url),
        LibraryRootTypeId.SOURCES
      )
    }
    state.atLibraryRoot = true
    state.sourceFolderBuilder = null
    state.isGeneratedSources = false
  }

  /**
   * Precondition: the state is at a library root. The exclude takes the library's own entity
   * source, and afterwards the state is no longer at a library root, so a second call on the same
   * state fails the assert.
   */
  override fun addLibraryExcludedRoot(state: State, url: String) {
    assert(state.isLibraryRoot())
    moduleLibraryEntity = builder.modifyLibraryEntity(moduleLibraryEntity) {
      excludedRoots += ExcludeUrlEntity.create(
        virtualFileManager.getOrCreateFromUrl(url),
        entitySource
      )
    }
    state.atLibraryRoot = false
  }

  /**
   * Copies each staged source root and exclude onto its content root builder and appends those
   * builders to the module's current content roots, which clean() emptied.
   */
  override fun apply() {
    moduleEntity = builder.modifyModuleEntity(moduleEntity!!) {
      contentRoots = mutableListOf(
        contentRoots,
        contentRootsChanges
          .map { (contentRootBuilder, changelog) ->
            contentRootBuilder.sourceRoots += changelog.sourceRoots
            contentRootBuilder.excludedUrls += changelog.excludedUrls
            contentRootBuilder
          }
      ).flatten().toMutableList()
    }
  }

  /**
   * Cursor for one position in the traversal; copy() is shallow, so a copied state keeps adding to
   * the same content root and source folder builders while its flags change independently.
   */
  class State : OCRootsBuilder.State {

    var contentEntryBuilder: ContentRootEntity.Builder? = null
    var sourceFolderBuilder: SourceRootEntity.Builder? = null
    var atLibraryRoot = false
    private var atExplicitRoot = false
    private var allowLibraryRoot = false
    var isGeneratedSources = false

    override fun isExplicitRoot(): Boolean = atExplicitRoot

    override fun setExplicitRoot(value: Boolean) {
      this.atExplicitRoot = value
    }

    override fun setAllowLibraryRootInContent(value: Boolean) {
      this.allowLibraryRoot = value
    }

    override fun isInContentRoot(): Boolean = contentEntryBuilder != null

    override fun isLibraryRoot(): Boolean = atLibraryRoot

    /**
     * Library roots are allowed outside any content root, or inside one only after
     * setAllowLibraryRootInContent(true).
     */
    override fun allowLibraryRoot(): Boolean = allowLibraryRoot || contentEntryBuilder == null

    override fun copy() = State().also { newState ->
      newState.contentEntryBuilder = this.contentEntryBuilder
      newState.sourceFolderBuilder = this.sourceFolderBuilder
      newState.atLibraryRoot = this.atLibraryRoot
      newState.atExplicitRoot = this.atExplicitRoot
      newState.allowLibraryRoot = this.allowLibraryRoot
      newState.isGeneratedSources = this.isGeneratedSources
    }
  }

  /**
   * Children gathered for one content root until apply() moves them onto its builder.
   */
  private data class ContentRootChanges(
    val sourceRoots: MutableList<SourceRootEntity.Builder> = mutableListOf(),
    val excludedUrls: MutableList<ExcludeUrlEntity.Builder> = mutableListOf(),
  )

  /**
   * Finds or creates the module via OCRootsSynchronizer, starts a mutable storage from the current
   * snapshot, and, only when external storage is enabled, uses the first non-null client key among
   * initialized workspaces as the external system id.
   */
  open class Provider : OCRootsBuilder.Provider {
    override fun getRootsBuilder(project: Project): OCWorkspaceModelRootsBuilder {
      val workspace = WorkspaceModel.getInstance(project)
      val vfum = workspace.getVirtualFileUrlManager()
      val synchronizer = OCRootsSynchronizer.getInstance(project)
      val (module, moduleEntity) = synchronizer.findModuleOrCreateNew(workspace)
      val builder = MutableEntityStorage.from(workspace.currentSnapshot)
      val externalSystemId = if (ProjectUtilCore.isExternalStorageEnabled(project)) {
        CidrWorkspace.getInitializedWorkspaces(project).firstNotNullOfOrNull { it.clientKey }
      }
      else null
      return getRootsBuilder(module, moduleEntity, builder, vfum, externalSystemId)
    }

    /**
     * Open for subclasses; returns the exclude-aware builder when
     * OCExcludeWorkspaceModelRootsBuilder.isEnabled() is true, otherwise this class.
     */
    protected open fun getRootsBuilder(module: ModuleBridge, moduleEntity: ModuleEntity, builder: MutableEntityStorage, virtualFileManager: VirtualFileUrlManager, externalSystemId: String?): OCWorkspaceModelRootsBuilder {
      return when {
        OCExcludeWorkspaceModelRootsBuilder.isEnabled() -> OCExcludeWorkspaceModelRootsBuilder(module, moduleEntity, builder, virtualFileManager, externalSystemId)
        else -> OCWorkspaceModelRootsBuilder(module, moduleEntity, builder, virtualFileManager, externalSystemId)
      }
    }
  }
}
