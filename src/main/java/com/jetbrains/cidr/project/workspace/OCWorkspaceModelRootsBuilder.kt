/*
 * Rebuilds one module's C/C++ roots inside a mutable copy of the project's workspace model
 * snapshot. The constructor copies the snapshot and removes entities left by an earlier run. It
 * then re-sources the module entity and creates empty holders for header and module search paths:
 * either two module libraries or two dedicated entities, chosen by a setting. The caller takes a
 * State from createEmptyState, drives the add* methods with it, and calls apply() last. Source
 * folders are collected per content root in two maps and attached to the module only in apply(),
 * while search paths and excludes go into the copy immediately. The companion reads exclude
 * entities from any storage or from the current snapshot.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.java.workspace.entities.JavaSourceRootPropertiesEntity
import com.intellij.java.workspace.entities.javaSourceRoots
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.toVirtualFileUrl
import com.intellij.platform.workspace.jps.JpsFileEntitySource
import com.intellij.platform.workspace.jps.JpsImportedEntitySource
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.jps.entities.ContentRootEntityBuilder
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.ExternalSystemModuleOptionsEntity
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.LibraryRoot
import com.intellij.platform.workspace.jps.entities.LibraryRootTypeId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleTypeId
import com.intellij.platform.workspace.jps.entities.SourceRootEntity
import com.intellij.platform.workspace.jps.entities.SourceRootEntityBuilder
import com.intellij.platform.workspace.jps.entities.SourceRootTypeId
import com.intellij.platform.workspace.jps.entities.LibraryDependency as ModuleLibraryDependency
import com.intellij.platform.workspace.jps.entities.customImlData
import com.intellij.platform.workspace.jps.entities.exModuleOptions
import com.intellij.platform.workspace.jps.entities.getModuleLibraries
import com.intellij.platform.workspace.jps.entities.modifyContentRootEntity
import com.intellij.platform.workspace.jps.entities.modifyLibraryEntity
import com.intellij.platform.workspace.jps.entities.modifyModuleCustomImlDataEntity
import com.intellij.platform.workspace.jps.entities.modifyModuleEntity
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.ImmutableEntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.workspaceModel.ide.legacyBridge.ModuleBridge
import com.jetbrains.cidr.CidrWorkspaceBundle
import com.jetbrains.cidr.CidrWorkspaceSettings
import com.jetbrains.cidr.project.workspace.model.HeaderSearchPathRootEntity
import com.jetbrains.cidr.project.workspace.model.HeaderSearchPathsEntity
import com.jetbrains.cidr.project.workspace.model.ModuleSearchPathRootEntity
import com.jetbrains.cidr.project.workspace.model.ModuleSearchPathsEntity
import com.jetbrains.cidr.project.workspace.model.OCEntityDummyModuleSource
import com.jetbrains.cidr.project.workspace.model.OCEntitySource
import com.jetbrains.cidr.project.workspace.model.OCExcludeEntity
import com.jetbrains.cidr.project.workspace.model.OCImportedEntitySource
import com.jetbrains.cidr.project.workspace.model.OCImportedModuleEntitySource
import com.jetbrains.cidr.project.workspace.model.OCLibraryExcludeEntity
import com.jetbrains.cidr.project.workspace.model.OCSourceExcludeEntity
import com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity
import com.jetbrains.cidr.project.workspace.model.modifyHeaderSearchPathsEntity
import com.jetbrains.cidr.project.workspace.model.modifyModuleSearchPathsEntity
import com.jetbrains.cidr.project.workspace.model.modifyOCUserMarkedRootsEntity
import org.jetbrains.annotations.VisibleForTesting

/**
 * URLs in unexcludes still get their exclude entities, but those entities are also linked to the
 * user-marked roots entity.
 */
open class OCWorkspaceModelRootsBuilder(myModule: ModuleBridge, private val unexcludes: Set<String>) : OCRootsBuilder<OCWorkspaceModelRootsBuilder.State> {

  val module: ModuleBridge = myModule
  /**
   * Mutable copy of the snapshot taken at construction; every change made by this class goes into
   * this copy, and the code here never writes it back.
   */
  val builder: MutableEntityStorage
  /**
   * Workspace entities are immutable, so each modifyModuleEntity call returns a new instance, and
   * this field is reassigned after each one to keep later edits working on current data.
   */
  var moduleEntity: ModuleEntity
    private set
  /**
   * Set only when the library-based representation is enabled; otherwise the two search-path
   * entities below are used and both library fields stay null.
   */
  private var moduleLibraryEntity: LibraryEntity? = null
  private var moduleLibraryModuleEntity: LibraryEntity? = null
  private var moduleSearchPathsEntity: ModuleSearchPathsEntity? = null
  private var headerSearchPathsEntity: HeaderSearchPathsEntity? = null
  /**
   * Must be non-null whenever an excluded URL is in unexcludes, because both exclude methods
   * dereference it with !! in that case.
   */
  private var userMarkedRootsEntity: OCUserMarkedRootsEntity? = null
  val virtualFileManager: VirtualFileUrlManager

  init {
    val project = myModule.project
    val workspaceModel = WorkspaceModel.getInstance(project)
    builder = MutableEntityStorage.from(workspaceModel.currentSnapshot)
    // The module must already be present in the snapshot, otherwise this throws.
    moduleEntity = workspaceModel.currentSnapshot.resolve(module.moduleEntityId)!!
    virtualFileManager = workspaceModel.virtualFileUrlManager

    userMarkedRootsEntity = builder
      .entities(OCUserMarkedRootsEntity::class.java)
      .firstOrNull()

    // Runs before the new search-path holders are added, so it can only remove entities from a
    // previous run, not the ones created below.
    clean()

    val oldModuleSource: EntitySource? = moduleEntity.entitySource
    // Only modules backed by a JPS file source, directly or wrapped in the dummy source, are
    // re-sourced; any other source leaves the module's source as it is.
    val imlSource: JpsFileEntitySource? = if (oldModuleSource is JpsFileEntitySource) oldModuleSource
                                          else if (oldModuleSource is OCEntityDummyModuleSource) oldModuleSource.internalSource
                                          else null

    val externalSystemId = project.externalSystemIdOrNull

    if (imlSource != null) {
      // With an external system id the module is marked as imported by that system; without one it
      // gets the OC-specific imported source wrapping the same iml source.
      val newModuleSource: EntitySource = if (externalSystemId != null)
        JpsImportedEntitySource(imlSource, externalSystemId, true)
      else
        OCImportedModuleEntitySource(imlSource)

      builder.modifyModuleEntity(moduleEntity) {
        entitySource = newModuleSource
      }
      // Custom iml data is moved to the same source as the module it belongs to.
      moduleEntity.customImlData?.let { customImlDataEntity ->
        builder.modifyModuleCustomImlDataEntity(customImlDataEntity) {
          entitySource = newModuleSource
        }
      }
      if (externalSystemId != null) {
        // Options are created only when absent, so options already set on the module are kept.
        moduleEntity.exModuleOptions ?: run {
          builder.modifyModuleEntity(moduleEntity) {
            exModuleOptions = ExternalSystemModuleOptionsEntity(newModuleSource) {
              externalSystem = externalSystemId
            }
          }
        }
      }

    }

    if (CidrWorkspaceSettings.useLibraryEntityForSearchPaths()) {
      moduleLibraryEntity = LibraryEntity(
        CidrWorkspaceBundle.message("roots.builder.header.search.paths"),
        LibraryTableId.ModuleLibraryTableId(moduleEntity.symbolicId),
        listOf(),
        OCImportedEntitySource)
        .let { builder.addEntity(it) }

      moduleLibraryModuleEntity = LibraryEntity(
        CidrWorkspaceBundle.message("roots.builder.module.search.paths"),
        LibraryTableId.ModuleLibraryTableId(moduleEntity.symbolicId),
        listOf(),
        OCImportedEntitySource)
        .let { builder.addEntity(it) }
    } else {
      headerSearchPathsEntity = builder.addEntity(HeaderSearchPathsEntity(
        moduleEntity.symbolicId,
        OCImportedEntitySource,
      ))
      moduleSearchPathsEntity = builder.addEntity(ModuleSearchPathsEntity(
        moduleEntity.symbolicId,
        OCImportedEntitySource,
      ))
    }

    // The two library dependencies are added here; in the entity-based mode both library fields
    // are null and no dependency is added.
    moduleEntity = builder.modifyModuleEntity(moduleEntity) {
        // Fall back to the default module type when the module has none
        if (moduleEntity.type == null) {
          type = ModuleTypeId(ModuleTypeManager.getInstance().getDefaultModuleType().id)
        }

      moduleLibraryEntity?.let { libraryEntity ->
        dependencies.add(
          ModuleLibraryDependency(
            library = libraryEntity.symbolicId,
            exported = false,
            scope = DependencyScope.COMPILE,
          )
        )
      }

      moduleLibraryModuleEntity?.let { libraryEntity ->
        dependencies.add(
          ModuleLibraryDependency(
            library = libraryEntity.symbolicId,
            exported = false,
            scope = DependencyScope.COMPILE,
          )
        )
      }
    }
  }

  // Removes the search paths, libraries, source roots and excludes previously created for this module
  private fun clean() {
    // toList() materialises the matches before removal, so the storage is not changed while its
    // sequence is being read.
    builder.entities(HeaderSearchPathsEntity::class.java)
      .filter { it.moduleId == moduleEntity.symbolicId }
      .toList()
      .forEach(builder::removeEntity)

    builder.entities(ModuleSearchPathsEntity::class.java)
      .filter { it.moduleId == moduleEntity.symbolicId }
      .toList()
      .forEach(builder::removeEntity)

    // Only libraries with an OC entity source are removed; their ids are kept so that the matching
    // module dependencies can be dropped next.
    val libraryEntities = moduleEntity.getModuleLibraries(builder).filter { it.entitySource is OCEntitySource }
    val libraryEntityIds = libraryEntities.map { it.symbolicId }.toSet()
    libraryEntities
      .toList()
      .forEach(builder::removeEntity) // remove all old cidr libraries

    moduleEntity = builder.modifyModuleEntity(moduleEntity) {
      // Keeps every non-library dependency and every library dependency that does not point at one
      // of the removed libraries.
      dependencies.retainAll { it !is  ModuleLibraryDependency || !libraryEntityIds.contains(it.library) }
    }

    // Iterates over a copy because content roots may be removed inside the loop.
    for (contentRootEntity in moduleEntity.contentRoots.toList()) {
      val isSupportedSource = OCRootsSynchronizer.isSupportedSource(contentRootEntity.entitySource, moduleEntity)
      // Example: a supported content root holding two OC source roots and no excluded URLs has
      // allSources = 0 and is removed; with one other source root it is kept and only its two OC
      // roots are removed.
      if (isSupportedSource) {
        val allNonCidrSources = contentRootEntity.sourceRoots.count { it.entitySource !is OCEntitySource }
        val allSources = allNonCidrSources + contentRootEntity.excludedUrls.size
        if (allSources == 0) {
          builder.removeEntity(contentRootEntity)
          continue
        }
      }
      contentRootEntity.sourceRoots
        .filter { it.entitySource is OCEntitySource }
        .toList()
        .forEach(builder::removeEntity)
    }

    // Removes every source and library exclude entity in the whole storage, not only those tied to
    // this module.
    excludeEntities(builder).forEach(builder::removeEntity)
  }

  override fun createEmptyState(): OCWorkspaceModelRootsBuilder.State {
    return OCWorkspaceModelRootsBuilder.State()
  }

  override fun addContentRoot(state: OCWorkspaceModelRootsBuilder.State, url: String) {
    // A content root must be closed before another is opened for the same state.
    assert(!state.isInContentRoot())

    val vfUrl = virtualFileManager.getOrCreateFromUrl(url)
    // An existing content root with the same URL is reused instead of adding a duplicate; its new
    // source roots are collected in reusedContentRoots until apply().
    val existingRoot = moduleEntity.contentRoots.firstOrNull { it.url == vfUrl }

    if (existingRoot != null) {
      reusedContentRoots.getOrPut(existingRoot) { mutableListOf() }
      state.reusedContentRoot = existingRoot
    }
    else {
      val contentRootBuilder = ContentRootEntity(vfUrl, emptyList(), OCImportedEntitySource)
      newContentRoots[contentRootBuilder] = mutableListOf()
      state.contentEntryBuilder = contentRootBuilder
    }
  }

  override fun addSourceFolder(
    state: OCWorkspaceModelRootsBuilder.State,
    url: String,
    isGenerated: Boolean
  ) {
    // A source folder outside any content root opens a content root at the same URL first.
    if (!state.isInContentRoot()) addContentRoot(state, url)

    // A new source root is created only when none is open or the generated flag changes. Example:
    // two nested calls with isGenerated=false create one root at the first URL, and a following
    // call with true creates a second.
    if (state.sourceFolderBuilder == null || state.isGeneratedSources != isGenerated) {
      val sourceRootBuilder = SourceRootEntity(
        url = virtualFileManager.getOrCreateFromUrl(url),
        rootTypeId = SourceRootTypeId("java-source"),
        entitySource = OCImportedEntitySource,
      ) {
        // Marks the root as generated or not, with an empty package prefix.
        javaSourceRoots += JavaSourceRootPropertiesEntity(
          isGenerated,
          "",
          OCImportedEntitySource,
        )
      }

      // Looks in the new roots first, then in the reused ones; a state without a content root
      // matches neither map and throws.
      val sourceRootList: MutableList<SourceRootEntityBuilder> =
        newContentRoots[state.contentEntryBuilder]
        ?: reusedContentRoots[state.reusedContentRoot]
        ?: throw IllegalStateException("Content root should be present at this moment")
      sourceRootList.add(sourceRootBuilder)
      state.sourceFolderBuilder = sourceRootBuilder
      state.isGeneratedSources = isGenerated
    }

    // A source folder met while at a library root excludes that URL from the library, and the
    // state then leaves the library root.
    if (state.isLibraryRoot()) {
      addLibraryExcludedRoot(state, url)
      state.atLibraryRoot = false
    }
  }

  override fun addSourceExcludedRoot(state: OCWorkspaceModelRootsBuilder.State, url: String) {
    assert(state.isInContentRoot())

    // Both branches add the same exclude; for unexcluded URLs it is also attached as a child of
    // the user-marked roots entity.
    if (unexcludes.contains(url)) {
      userMarkedRootsEntity = builder.modifyOCUserMarkedRootsEntity(userMarkedRootsEntity!!) {
        builder.addEntity(OCSourceExcludeEntity(virtualFileManager.getOrCreateFromUrl(url), OCImportedEntitySource) {
          this.userMarkedRootsEntity = this@modifyOCUserMarkedRootsEntity
        })
      }
    } else {
      builder.addEntity(OCSourceExcludeEntity(virtualFileManager.getOrCreateFromUrl(url), OCImportedEntitySource))
    }
  }

  override fun addLibraryRoot(state: OCWorkspaceModelRootsBuilder.State, url: String) {
    // While a library root is open, nested library roots are skipped until a source folder or
    // library exclude resets the flag.
    if (state.atLibraryRoot) return

    moduleLibraryEntity?.let { moduleLibraryEntity ->
      this.moduleLibraryEntity = builder.modifyLibraryEntity(moduleLibraryEntity) {
        // The same URL is registered as both a compiled and a sources root of the header search
        // paths library.
        roots += LibraryRoot(virtualFileManager.getOrCreateFromUrl(url), LibraryRootTypeId.COMPILED)
        roots += LibraryRoot(virtualFileManager.getOrCreateFromUrl(url), LibraryRootTypeId.SOURCES)
      }
    }

    headerSearchPathsEntity?.let {
      headerSearchPathsEntity = builder.modifyHeaderSearchPathsEntity(it) {
        roots += HeaderSearchPathRootEntity(virtualFileManager.getOrCreateFromUrl(url), OCImportedEntitySource)
      }
    }

    // Clearing the open source folder makes the next addSourceFolder create a fresh source root.
    state.atLibraryRoot = true
    state.sourceFolderBuilder = null
    state.isGeneratedSources = false
  }

  override fun addModuleLibraryRoot(state: OCWorkspaceModelRootsBuilder.State, url: String) {
    // Shares the atLibraryRoot flag with addLibraryRoot, so an open header root also suppresses
    // nested module roots and the reverse.
    if (state.atLibraryRoot) return

    moduleLibraryModuleEntity?.let {
      moduleLibraryModuleEntity = builder.modifyLibraryEntity(it) {
        roots += LibraryRoot(virtualFileManager.getOrCreateFromUrl(url), LibraryRootTypeId.COMPILED)
        roots += LibraryRoot(virtualFileManager.getOrCreateFromUrl(url), LibraryRootTypeId.SOURCES)
      }
    }

    moduleSearchPathsEntity?.let {
      moduleSearchPathsEntity = builder.modifyModuleSearchPathsEntity(it) {
        roots += ModuleSearchPathRootEntity(virtualFileManager.getOrCreateFromUrl(url), OCImportedEntitySource)
      }
    }

    state.atLibraryRoot = true
    state.sourceFolderBuilder = null
    state.isGeneratedSources = false
  }

  override fun addLibraryExcludedRoot(state: OCWorkspaceModelRootsBuilder.State, url: String) {
    // Only valid at a library root; afterwards the flag is cleared so the next library root is
    // recorded again.
    assert(state.isLibraryRoot())

    if (unexcludes.contains(url)) {
      userMarkedRootsEntity = builder.modifyOCUserMarkedRootsEntity(userMarkedRootsEntity!!) {
        builder.addEntity(OCLibraryExcludeEntity(virtualFileManager.getOrCreateFromUrl(url), OCImportedEntitySource) {
          this.userMarkedRootsEntity = this@modifyOCUserMarkedRootsEntity
        })
      }
    } else {
      builder.addEntity(OCLibraryExcludeEntity(virtualFileManager.getOrCreateFromUrl(url), OCImportedEntitySource))
    }

    state.atLibraryRoot = false
  }

  /**
   * Keyed by content root builders not yet in storage; each list gathers the source roots attached
   * to that builder in apply().
   */
  private val newContentRoots = mutableMapOf<ContentRootEntityBuilder, MutableList<SourceRootEntityBuilder>>()

  /**
   * Keyed by content roots already in storage, found by URL in addContentRoot.
   */
  private val reusedContentRoots = mutableMapOf<ContentRootEntity, MutableList<SourceRootEntityBuilder>>()

  /**
   * The maps are not cleared here, so each call attaches everything collected so far.
   */
  override fun apply() {
    reusedContentRoots.forEach { (contentRoot, sourceRoots) ->
      builder.modifyContentRootEntity(contentRoot) {
        this.sourceRoots += sourceRoots
      }
    }

    // New content roots get their source roots first and are then added to the module in one
    // modification.
    if (newContentRoots.isNotEmpty()) {
      moduleEntity = builder.modifyModuleEntity(moduleEntity) {
        this.contentRoots += newContentRoots.map { (contentRootBuilder, sourceRoots) ->
          contentRootBuilder.sourceRoots += sourceRoots
          contentRootBuilder
        }
      }
    }
  }

  /**
   * Tracks the position of one walk: the open content root (new or reused), the open source
   * folder, and the library-root and explicit-root flags.
   */
  class State : OCRootsBuilder.State {
    var contentEntryBuilder: ContentRootEntityBuilder? = null
    var reusedContentRoot: ContentRootEntity? = null
    var sourceFolderBuilder: SourceRootEntityBuilder? = null
    var atLibraryRoot: Boolean = false
    private var atExplicitRoot: Boolean = false
    private var allowLibraryRoot: Boolean = false
    var isGeneratedSources: Boolean = false

    override fun setAllowLibraryRootInContent(value: Boolean) {
      allowLibraryRoot = value
    }

    override fun isInContentRoot() = contentEntryBuilder != null || reusedContentRoot != null

    override fun isLibraryRoot(): Boolean = atLibraryRoot

    override fun isExplicitRoot(): Boolean = atExplicitRoot

    override fun setExplicitRoot(value: Boolean) {
      atExplicitRoot = value
    }

    /**
     * A library root is allowed anywhere outside a content root, and inside one only after
     * setAllowLibraryRootInContent(true).
     */
    override fun allowLibraryRoot(): Boolean = allowLibraryRoot || (contentEntryBuilder == null && reusedContentRoot == null)

    /**
     * Shallow copy: the copy refers to the same builders and content root, so source roots added
     * through either state go into the same map entries.
     */
    override fun copy(): State {
      val copy = State()
      copy.contentEntryBuilder = contentEntryBuilder
      copy.reusedContentRoot = reusedContentRoot
      copy.sourceFolderBuilder = sourceFolderBuilder
      copy.atLibraryRoot = atLibraryRoot
      copy.atExplicitRoot = atExplicitRoot
      copy.allowLibraryRoot = allowLibraryRoot
      copy.isGeneratedSources = isGeneratedSources
      return copy
    }
  }

  open class Provider : OCRootsBuilder.Provider {
    override fun getRootsBuilder(
      module: ModuleBridge,
      unexcludes: Set<String>
    ): OCWorkspaceModelRootsBuilder = OCWorkspaceModelRootsBuilder(module, unexcludes)
  }

  companion object {
    /**
     * Every file must match an excluded source URL; an empty list yields true, while
     * hasExcludedRoots yields false for it.
     */
    fun isExcludedRoots(project: Project, files: List<VirtualFile>): Boolean {
      val excludesRoot = excludedSourceUrls(project)
      return files.all { vFile -> isExcludedRoot(project, vFile, excludesRoot) }
    }

    fun hasExcludedRoots(project: Project, files: List<VirtualFile>): Boolean {
      val excludesRoot = excludedSourceUrls(project)
      return files.any { vFile -> isExcludedRoot(project, vFile, excludesRoot) }
    }

    /**
     * Compares using URLs from the project's own VirtualFileUrlManager, the same manager the
     * builder uses when creating exclude entities.
     */
    private fun isExcludedRoot(project: Project, vFile: VirtualFile, excludedRootUrls: Set<VirtualFileUrl>): Boolean {
      val vfu: VirtualFileUrlManager = WorkspaceModel.getInstance(project).virtualFileUrlManager
      return excludedRootUrls.contains(vFile.toVirtualFileUrl(vfu))
    }

    @JvmStatic
    @VisibleForTesting
    fun excludedSourceUrls(project: Project): Set<VirtualFileUrl> {
      val currentSnapshot: ImmutableEntityStorage =
        WorkspaceModel.getInstance(project).currentSnapshot
      return excludeSources(currentSnapshot)
        .map { it.excludeUrl }
        .toSet()
    }

    @JvmStatic
    @VisibleForTesting
    fun excludedLibraryUrls(project: Project): Set<VirtualFileUrl> {
      val currentSnapshot: ImmutableEntityStorage =
        WorkspaceModel.getInstance(project).currentSnapshot
      return excludeLibraries(currentSnapshot)
        .map { it.excludeUrl }
        .toSet()
    }

    /**
     * Source excludes are listed first, then library excludes.
     */
    fun excludeEntities(storage: EntityStorage): List<OCExcludeEntity> {
      return (excludeSources(storage) + excludeLibraries(storage)).toList()
    }

    @VisibleForTesting
    fun excludeSources(storage: EntityStorage): Sequence<OCSourceExcludeEntity> {
      return storage.entities(OCSourceExcludeEntity::class.java)
    }

    @VisibleForTesting
    fun excludeLibraries(storage: EntityStorage) : Sequence<OCLibraryExcludeEntity> {
      return storage.entities(OCLibraryExcludeEntity::class.java)
    }
  }
}
