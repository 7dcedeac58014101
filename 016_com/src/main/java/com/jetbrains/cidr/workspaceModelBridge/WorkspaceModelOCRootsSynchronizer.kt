/*
 * Keeps one project module's content roots, source roots and a module-level header library in step
 * with the IntelliJ workspace model. applyRoots copies the current storage into a mutable builder,
 * and WorkspaceModelRootsBuilder wipes and rebuilds the module's roots inside it through the
 * inherited registerRoots callbacks. The builder is committed with replaceBySource only when
 * isChanged finds a difference in dependencies, content roots or source roots. A workspace-model
 * listener runs applyRoots again whenever storage holds entities with a dummy parent source.
 * getModuleOrCreateNew finds the module by its entity source, or creates one with a unique name
 * and an iml location taken from the project configuration.
 */
package com.jetbrains.cidr.workspaceModelBridge

import com.intellij.facet.FacetManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtilCore
import com.intellij.openapi.project.RootsChangeRescanningInfo
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import com.intellij.openapi.roots.impl.storage.ClasspathStorage
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.containers.HashingStrategy
import com.intellij.util.text.UniqueNameGenerator
import com.intellij.workspaceModel.ide.JpsFileEntitySource
import com.intellij.workspaceModel.ide.JpsImportedEntitySource
import com.intellij.workspaceModel.ide.JpsProjectConfigLocation
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.intellij.workspaceModel.ide.WorkspaceModelChangeListener
import com.intellij.workspaceModel.ide.WorkspaceModelTopics
import com.intellij.workspaceModel.ide.getInstance
import com.intellij.workspaceModel.ide.getJpsProjectConfigLocation
import com.intellij.workspaceModel.ide.legacyBridge.ModuleBridge
import com.intellij.workspaceModel.storage.DummyParentEntitySource
import com.intellij.workspaceModel.storage.EntitySource
import com.intellij.workspaceModel.storage.EntityStorage
import com.intellij.workspaceModel.storage.MutableEntityStorage
import com.intellij.workspaceModel.storage.VersionedStorageChange
import com.intellij.workspaceModel.storage.bridgeEntities.ContentRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ExcludeUrlEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ExternalSystemModuleOptionsEntity
import com.intellij.workspaceModel.storage.bridgeEntities.LibraryEntity
import com.intellij.workspaceModel.storage.bridgeEntities.LibraryRoot
import com.intellij.workspaceModel.storage.bridgeEntities.LibraryRootTypeId
import com.intellij.workspaceModel.storage.bridgeEntities.LibraryTableId
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleDependencyItem
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleId
import com.intellij.workspaceModel.storage.bridgeEntities.SourceRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.addContentRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.addJavaSourceRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.addLibraryEntity
import com.intellij.workspaceModel.storage.bridgeEntities.addModuleEntity
import com.intellij.workspaceModel.storage.bridgeEntities.addSourceRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.equalsAsOrderEntry
import com.intellij.workspaceModel.storage.bridgeEntities.getModuleLibraries
import com.intellij.workspaceModel.storage.bridgeEntities.hashCodeAsOrderEntry
import com.intellij.workspaceModel.storage.bridgeEntities.modifyEntity
import com.intellij.workspaceModel.storage.impl.reportErrorAndAttachStorage
import com.intellij.workspaceModel.storage.url.VirtualFileUrlManager
import com.jetbrains.cidr.PluginUtils
import com.jetbrains.cidr.project.CidrRootConfiguration
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer
import kotlin.jvm.JvmField

/**
 * Re-applies roots whenever the workspace model contains entities with [com.intellij.workspaceModel.storage.DummyParentEntitySource].
 */
class WorkspaceModelOCRootsSynchronizer(private val project: Project) : OCRootsSynchronizer(project) {

  /**
   * Shared with every WorkspaceModelRootsBuilder to turn URL strings into VirtualFileUrl
   * instances.
   */
  private val virtualFileManager = VirtualFileUrlManager.getInstance(project)

  init {
    // The connection is made with this synchronizer as its parent, so the subscription lasts only
    // as long as the synchronizer.
    project.messageBus.connect(this)
      .subscribe(
        WorkspaceModelTopics.CHANGED, object : WorkspaceModelChangeListener {
          override fun changed(event: VersionedStorageChange) {
            // This checks the whole storage after the change, not just the changed entities, so
            // any change while dummy-sourced entities exist re-applies roots.
            val entitiesWithDummyEntitySource = event.storageAfter.entitiesBySource { it is DummyParentEntitySource }
            if (entitiesWithDummyEntitySource.isEmpty()) {
              return
            }
            // The call fires no forced roots-change event and does not enable root configuration.
            applyRoots(false, false)
          }
        })
  }

  companion object {
    @JvmField
    val LOG = Logger.getInstance(WorkspaceModelOCRootsSynchronizer::class.java)

    /**
     * Decides which entity sources replaceBySource may overwrite and which content roots isChanged
     * compares; entities sharing the module's own current source also match, so the module entity
     * itself is covered.
     */
    private fun isSupportedSource(
      entitySource: EntitySource,
      moduleEntity: ModuleEntity
    ): Boolean {
      return entitySource is JpsImportedEntitySource || entitySource is JpsFileEntitySource
             || entitySource is OCEntitySource
             || entitySource == moduleEntity.entitySource
    }

    /**
     * Returns true if the module is missing from either storage, if its dependency lists differ in
     * order or content, or if its supported content roots or their source roots differ as
     * multisets.
     */
    fun isChanged(moduleEntityId: ModuleId,
                  left: EntityStorage,
                  right: EntityStorage): Boolean {
      val moduleBefore = left.resolve(moduleEntityId) ?: return true
      val moduleAfter = right.resolve(moduleEntityId) ?: return true
      val dependenciesBefore = moduleBefore.dependencies
      val dependenciesAfter = moduleAfter.dependencies
      // The comparison is positional, so the same dependencies in a different order count as a
      // change.
      if (!listsEquals(dependenciesBefore, dependenciesAfter) { a, b -> a.equalsAsOrderEntry(b, left, right) }) {
        return true
      }
      val contentRootsBefore = moduleBefore.contentRoots.toList()
      val contentRootsAfter = moduleAfter.contentRoots.toList()
      // A null mapping means the supported content roots differ; otherwise each left root is
      // paired with an equal right root so that their source roots can be compared pair by pair.
      val contentRootsMapping = contentRootsEquals(contentRootsBefore, contentRootsAfter, moduleBefore, moduleAfter) ?: return true
      for ((a, b) in contentRootsMapping) {
        if (!sourceRootsEquals(a.sourceRoots.toList(), b.sourceRoots.toList())) {
          return true
        }
      }
      return false
    }

    /**
     * Makes hash maps match keys by equalsAsOrderEntry and hashCodeAsOrderEntry; null hashes to 0
     * and equals only null.
     */
    private object SourceRootHashStrategy : HashingStrategy<SourceRootEntity?> {
      override fun equals(a: SourceRootEntity?, b: SourceRootEntity?): Boolean {
        if (a == null && b == null) {
          return true
        }
        if (a == null || b == null) {
          return false
        }
        return a.equalsAsOrderEntry(b)
      }

      override fun hashCode(o: SourceRootEntity?): Int {
        return o?.hashCodeAsOrderEntry() ?: 0
      }

    }

    private object ContentRootHashStrategy : HashingStrategy<ContentRootEntity?> {
      override fun equals(a: ContentRootEntity?, b: ContentRootEntity?): Boolean {
        if (a == null && b == null) {
          return true
        }
        if (a == null || b == null) {
          return false
        }
        return a.equalsAsOrderEntry(b)
      }

      override fun hashCode(o: ContentRootEntity?): Int {
        return o?.hashCodeAsOrderEntry() ?: 0
      }

    }

    /**
     * Compares as multisets, ignoring order: for [A,A,B] against [A,B,B] the sizes match, but the
     * left counts {A:2,B:1} and right counts {A:1,B:2} disagree on A, so it returns false.
     */
    private fun sourceRootsEquals(left: List<SourceRootEntity>, right: List<SourceRootEntity>): Boolean {
      if (left.size != right.size) {
        return false
      }
      val leftMap = CollectionFactory.createCustomHashingStrategyMap<SourceRootEntity, Int>(SourceRootHashStrategy)
      val rightMap = CollectionFactory.createCustomHashingStrategyMap<SourceRootEntity, Int>(SourceRootHashStrategy)

      left.forEach { leftMap[it] = leftMap.getOrDefault(it, 0) + 1 }
      right.forEach { rightMap[it] = rightMap.getOrDefault(it, 0) + 1 }

      for ((entry, count) in leftMap) {
        val rightCount = rightMap[entry] ?: return false
        if (rightCount != count) {
          return false
        }
      }
      return true
    }

    /**
     * Filters both sides to supported sources, compares the counts of equal roots, and on success
     * maps each distinct left root to an equal right root; equal duplicates collapse into one
     * association.
     */
    private fun contentRootsEquals(
      leftRoots: List<ContentRootEntity>,
      rightRoots: List<ContentRootEntity>,
      leftModule: ModuleEntity,
      rightModule: ModuleEntity
    ): Map<ContentRootEntity, ContentRootEntity>? {
      val left = leftRoots.filter { isSupportedSource(it.entitySource, leftModule) }
      val right = rightRoots.filter { isSupportedSource(it.entitySource, rightModule) }
      if (left.size != right.size) {
        return null
      }
      val leftMap = CollectionFactory.createCustomHashingStrategyMap<ContentRootEntity, Int>(ContentRootHashStrategy)
      val rightMap = CollectionFactory.createCustomHashingStrategyMap<ContentRootEntity, Pair<Int, ContentRootEntity>>(ContentRootHashStrategy)

      left.forEach { leftMap[it] = leftMap.getOrDefault(it, 0) + 1 }
      // Each value holds the running count plus the most recently seen right root equal to the
      // key, which becomes the partner in the mapping.
      right.forEach { rightMap[it] = (rightMap.getOrDefault(it, 0 to it).first + 1) to it }

      val associations = mutableMapOf<ContentRootEntity, ContentRootEntity>()
      for ((entry, count) in leftMap) {
        val (intValue, rightElement) = rightMap[entry] ?: return null
        if (intValue != count) {
          return null
        }
        associations[entry] = rightElement
      }
      return associations
    }

    /**
     * Element-wise comparison with the supplied predicate; lists of different length are never
     * equal.
     */
    private fun <T> listsEquals(a: List<T>, b: List<T>, cmpFun: ((T, T) -> Boolean)): Boolean {
      if (a.size != b.size) {
        return false
      }
      for (i in a.indices) {
        if (!cmpFun(a[i], b[i])) {
          return false
        }
      }
      return true
    }

  }

  /**
   * Constructing it already mutates the builder: it clears the module's libraries, content roots
   * and non-SDK dependencies, may change the module's entity source, and adds an empty header
   * library. registerRoots then calls the add methods with per-walk state. moduleEntity is
   * reassigned after each modifyEntity so later edits act on the latest snapshot.
   */
  class WorkspaceModelRootsBuilder(
    private var moduleEntity: ModuleEntity,
    private val builder: MutableEntityStorage,
    private val virtualFileManager: VirtualFileUrlManager,
    externalSystemId: String?,
  ) : RootsBuilder<WorkspaceModelRootsBuilderState> {

    @Suppress("UnstableApiUsage")
    override fun createEmptyState() = WorkspaceModelRootsBuilderState()

    /**
     * Set in init and replaced after every modification, so addLibraryRoot and
     * addLibraryExcludedRoot always modify the current version.
     */
    private var moduleLibraryEntity: LibraryEntity

    /**
     * Cursor for one walk over roots: the current content root and source root, plus flags for
     * library and explicit roots; copy duplicates the field values so a nested walk can diverge
     * from its parent.
     */
    class WorkspaceModelRootsBuilderState : RootsBuilderState {
      var contentEntry: ContentRootEntity? = null
      var sourceFolder: SourceRootEntity? = null
      var atLibraryRoot        = false
      var atExplicitRoot       = false
      var allowLibraryRoot     = false
      var isGeneratedSources   = false

      override fun isExplicitRoot(): Boolean {
        return atExplicitRoot
      }

      override fun setExplicitRoot(explicitRoot: Boolean) {
        atExplicitRoot = explicitRoot
      }

      override fun setAllowLibraryRootInContent(allow: Boolean) {
        allowLibraryRoot = allow
      }

      override fun isInContentRoot(): Boolean {
        return contentEntry != null
      }

      override fun isLibraryRoot(): Boolean {
        return atLibraryRoot
      }

      /**
       * Library roots are allowed outside any content root, or inside one only when explicitly
       * permitted.
       */
      override fun allowLibraryRoot(): Boolean {
        return allowLibraryRoot || contentEntry == null
      }

      override fun copy(): WorkspaceModelRootsBuilderState {
        val state = WorkspaceModelRootsBuilderState()
        state.contentEntry = contentEntry
        state.sourceFolder = sourceFolder
        state.atLibraryRoot = atLibraryRoot
        state.atExplicitRoot = atExplicitRoot
        state.allowLibraryRoot = allowLibraryRoot
        state.isGeneratedSources = isGeneratedSources
        return state
      }
    }

    init {
      // Cleaning runs first so the dependency list is reset before the header library dependency
      // is appended below.
      clean()

      val oldModuleSource = moduleEntity.entitySource
      // Only a JPS file source, or a dummy module source wrapping one, yields an iml source; any
      // other module source is left as it is.
      val imlSource = when(oldModuleSource) {
        is JpsFileEntitySource -> oldModuleSource
        is OCEntityDummyModuleSource -> oldModuleSource.internalSource
        else -> null
      }

      if (imlSource != null) {
        // With an external system id the module gets an imported JPS source flagged true;
        // otherwise it gets an OCImportedModuleEntitySource wrapping the iml source.
        val newModuleSource = if (externalSystemId != null) JpsImportedEntitySource(imlSource, externalSystemId, true)
        else OCImportedModuleEntitySource(imlSource)
        builder.modifyEntity(moduleEntity) {
          entitySource = newModuleSource
        }

        // Custom iml data is moved to the same source so that it is stored and replaced together
        // with the module.
        moduleEntity.customImlData?.let {
          builder.modifyEntity(it) {
            entitySource = newModuleSource
          }
        }

        // The external system options entity is added only when the module has none, so repeated
        // applies do not duplicate it.
        if (externalSystemId != null && moduleEntity.exModuleOptions == null) {
          val externalSystemItemToUsageCache = ExternalSystemModuleOptionsEntity(newModuleSource) {
            module = moduleEntity
            externalSystem = externalSystemId
          }
          builder.addEntity(externalSystemItemToUsageCache)
        }
      }


      // A module-level library with no roots yet, identified in the module's library table;
      // addLibraryRoot fills it as the walk proceeds.
      moduleLibraryEntity = builder.addLibraryEntity(
        "Header Search Paths",
        LibraryTableId.ModuleLibraryTableId(moduleEntity.symbolicId),
        emptyList(),
        emptyList(),
        OCImportedEntitySource)

      // A missing module type is set to the default. The library dependency is appended after the
      // retained SDK and module-source items, unexported and with COMPILE scope.
      moduleEntity = builder.modifyEntity(moduleEntity) {
        if (moduleEntity.type == null) {
          type = ModuleTypeManager.getInstance().defaultModuleType.id
        }
        dependencies.add(
          ModuleDependencyItem.Exportable.LibraryDependency(moduleLibraryEntity.symbolicId, false, ModuleDependencyItem.DependencyScope.COMPILE))
      }
    }

    /**
     * Example: dependencies [SdkDependency, module X, library L] become [SdkDependency,
     * ModuleSourceDependency]; only the first SDK-like item survives, and all module libraries and
     * content roots are removed.
     */
    private fun clean() {
      // Copying into a list first keeps the iteration independent of the removals it performs.
      moduleEntity.getModuleLibraries(builder).toList().forEach {
        builder.removeEntity(it)
      }

      val jdkItem = moduleEntity.dependencies.firstOrNull { it is ModuleDependencyItem.InheritedSdkDependency || it is ModuleDependencyItem.SdkDependency }
      moduleEntity = builder.modifyEntity(moduleEntity) {
        dependencies = listOfNotNull(jdkItem, ModuleDependencyItem.ModuleSourceDependency).toMutableList()
      }

      moduleEntity.contentRoots.toList().forEach {
        builder.removeEntity(it)
      }
    }

    override fun addContentRoot(state: WorkspaceModelRootsBuilderState, url: String) {
      // Each state may open at most one content root; later source and exclude calls attach under
      // the entity stored here.
      assert(state.contentEntry == null)

      val vfUrl = virtualFileManager.fromUrl(url)
      state.contentEntry = builder.addContentRootEntity(vfUrl, emptyList(), emptyList(), moduleEntity, OCImportedEntitySource)
    }

    /**
     * Opens a content root at the URL if none is open. A new source root is created only when none
     * is current or the generated flag changes: for calls with (a,false), (b,false), (c,true) only
     * a and c get source roots, and b is covered by a.
     */
    override fun addSourceFolder(state: WorkspaceModelRootsBuilderState, url: String, isGenerated: Boolean) {
      if (!state.isInContentRoot()) {
        addContentRoot(state, url)
      }

      if (state.sourceFolder == null || state.isGeneratedSources != isGenerated) {
        // Registered as a "java-source" root with Java source properties and an empty package
        // prefix.
        val sourceRootEntity = builder.addSourceRootEntity(state.contentEntry!!, virtualFileManager.fromUrl(url), "java-source",
                                                           OCImportedEntitySource)
        builder.addJavaSourceRootEntity(sourceRootEntity, isGenerated, "")

        state.sourceFolder = sourceRootEntity
        state.isGeneratedSources = isGenerated
      }

      // A source folder inside a library root is excluded from the library, and the state leaves
      // library mode.
      if (state.isLibraryRoot) {
        addLibraryExcludedRoot(state, url)
        state.atLibraryRoot = false
      }
    }

    override fun addSourceExcludedRoot(state: WorkspaceModelRootsBuilderState, url: String) {
      assert(state.isInContentRoot())

      // The content root is looked up in the builder by URL, taking the first match; the !! throws
      // if no content root with that URL exists.
      val contentRoot = builder.entities(ContentRootEntity::class.java).firstOrNull { it.url == state.contentEntry!!.url }!!
      // The excluded URL takes the content root's own entity source.
      builder.modifyEntity(ContentRootEntity.Builder::class.java, contentRoot) {
        excludedUrls = excludedUrls + ExcludeUrlEntity(virtualFileManager.fromUrl(url), entitySource)
      }
    }

    /**
     * Ignored while already inside a library root, so nested paths are not added again. Otherwise
     * the URL is added as both a compiled and a sources root, and the source-folder cursor is
     * cleared so the next source folder starts a new source root.
     */
    override fun addLibraryRoot(state: WorkspaceModelRootsBuilderState, url: String) {
      if (state.atLibraryRoot) {
        return
      }

      moduleLibraryEntity = builder.modifyEntity(moduleLibraryEntity) {
        roots.add(LibraryRoot(virtualFileManager.fromUrl(url), LibraryRootTypeId.COMPILED))
        roots.add(LibraryRoot(virtualFileManager.fromUrl(url), LibraryRootTypeId.SOURCES))
      }
      state.atLibraryRoot = true
      state.sourceFolder = null
      state.isGeneratedSources = false
    }

    /**
     * Requires library mode. After the exclusion is recorded, library mode is cleared so a later
     * addLibraryRoot in this state takes effect.
     */
    override fun addLibraryExcludedRoot(state: WorkspaceModelRootsBuilderState, url: String) {
      assert(state.isLibraryRoot)

      moduleLibraryEntity = builder.modifyEntity(LibraryEntity.Builder::class.java, moduleLibraryEntity) {
        excludedRoots = excludedRoots + ExcludeUrlEntity(virtualFileManager.fromUrl(url), entitySource)
      }
      state.atLibraryRoot = false
    }
  }

  /**
   * Builds the new roots in a copy of the storage, commits them only if isChanged reports a
   * difference, and otherwise can still fire an empty roots change when forced.
   */
  override fun applyRoots(forceRootChangesEvents: Boolean, enableRootConfiguration: Boolean) {
    val workspaceModel = WorkspaceModel.getInstance(project)
    val module = moduleOrCreateNew as ModuleBridge
    val moduleEntity = workspaceModel.entityStorage.current.resolve(module.moduleEntityId)!!
    // The builder starts as a full copy of the current storage; the roots builder edits only this
    // copy.
    val builder = MutableEntityStorage.from(workspaceModel.entityStorage.current)

    // The client key of the first initialized workspace that has one is used, and only when
    // external storage is enabled.
    val externalSystemId = if (ProjectUtilCore.isExternalStorageEnabled(project)) {
      CidrWorkspace.getInitializedWorkspaces(project).firstOrNull { it.clientKey != null }?.clientKey
    }
    else {
      null
    }
    val rootsBuilder = WorkspaceModelRootsBuilder(moduleEntity, builder, virtualFileManager, externalSystemId)
    // The inherited walk drives the add callbacks on rootsBuilder, beginning with a null state
    // argument.
    registerRoots(rootsBuilder, null)

    if (isChanged(module.moduleEntityId, workspaceModel.entityStorage.current, builder)) {
      workspaceModel.updateProjectModel("CIDR: apply roots") {
        // Entities in the live model whose source passes isSupportedSource are replaced with the
        // builder's; moduleEntity here is the snapshot from before the build, so its original
        // source is what matches.
        it.replaceBySource({ entitySource ->
                             isSupportedSource(entitySource, moduleEntity)
                           }, builder)
      }
    }
    else if (forceRootChangesEvents) {
      // When nothing changed but an event is forced, an empty roots change with no rescan still
      // notifies listeners.
      ProjectRootManagerEx.getInstanceEx(myProject).makeRootsChange(EmptyRunnable.getInstance(), RootsChangeRescanningInfo.NO_RESCAN_NEEDED)
    }
    if (enableRootConfiguration) {
      CidrRootConfiguration.setEnabledFor(moduleOrCreateNew, true)
    }
    // Facets are re-initialized on every call, whether or not the model changed.
    for (f in FacetManager.getInstance(module).allFacets) {
      f.initFacet()
    }

  }

  /**
   * Prefers a module entity with an OCEntitySource, then a file-in-directory JPS module with no
   * type, resolves it to a Module by name, and otherwise falls back to the superclass lookup.
   */
  override fun getModuleIfExists(): Module? {
    val expectedModule = WorkspaceModel.getInstance(project).entityStorage.current.entities(ModuleEntity::class.java).run {
      firstOrNull { it.entitySource is OCEntitySource } ?:
      firstOrNull { it.entitySource is JpsFileEntitySource.FileInDirectory && it.type == null }
    }
    if (expectedModule != null) {
      val module = ModuleManager.getInstance(project).findModuleByName(expectedModule.name)
      if (module != null) {
        return module
      }
    }
    return super.getModuleIfExists()
  }

  override fun getModuleOrCreateNew(): Module {
    var module = getModuleIfExists()
    if (module != null) {
      return module
    }

    val application = ApplicationManager.getApplication()
    // Only in internal, non-test runs with CLion present does the presence of other modules get
    // reported with the storage attached; execution then continues and creates a module anyway.
    if (!application.isUnitTestMode && application.isInternal && PluginUtils.hasCLion()) {
      if (ModuleManager.getInstance(project).modules.isNotEmpty()) {
        val storage = WorkspaceModel.getInstance(project).entityStorage.current
        val modulesString = ModuleManager.getInstance(project).modules.joinToString { "$it type=${it.moduleTypeName}" }
        val moduleEntryString = storage.entities(ModuleEntity::class.java)
          .joinToString { "name=${it.name} id=${it.symbolicId} entitySource=${it.entitySource}" }
        reportErrorAndAttachStorage(
          """CLion doesn't support multi-module projects. 
          |Current modules: $modulesString
          |Module entities: $moduleEntryString""".trimMargin()
        , storage)
      }
    }

    // The generator keeps producing candidate names until findModuleByName finds no module with
    // that name.
    val moduleName = UniqueNameGenerator.generateUniqueName(project.name) { moduleName ->
      ModuleManager.getInstance(project).findModuleByName(moduleName) == null
    }
    WorkspaceModel.getInstance(project).updateProjectModel("CIDR: create module entity") { moduleStorage ->
      val jpsProjectConfigLocation = project.getJpsProjectConfigLocation()!!
      // The iml directory is the directory store folder under the project directory for
      // directory-based projects, and the ipr file's parent for file-based ones.
      val imlFileDir = when (jpsProjectConfigLocation) {
        is JpsProjectConfigLocation.DirectoryBased -> jpsProjectConfigLocation.projectDir.append(Project.DIRECTORY_STORE_FOLDER)
        is JpsProjectConfigLocation.FileBased -> jpsProjectConfigLocation.iprFileParent
      }
      val ocEntitySource = OCImportedModuleEntitySource(JpsFileEntitySource.FileInDirectory(imlFileDir, jpsProjectConfigLocation))
      moduleStorage.addModuleEntity(moduleName, listOf(ModuleDependencyItem.ModuleSourceDependency), ocEntitySource,
                                    ModuleTypeManager.getInstance().defaultModuleType.id)
    }

    // The new module is looked up again through the same rules; if it still cannot be found, the
    // call fails with the current module list.
    module = getModuleIfExists() ?: error(
      "Cannot find module to synchronize roots, modules = ${ModuleManager.getInstance(project).modules}")

    // The "CIDR" classpath storage type is set only on a newly created module, not on one found
    // above.
    ClasspathStorage.setStorageType(ModuleRootManager.getInstance(module), "CIDR")
    return module
  }
}
