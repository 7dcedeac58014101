/*
 * Turns the roots that each CIDR workspace reports into content, source, library and exclude
 * entries of a single module in the workspace model. Each update has every workspace compute a
 * RootsInfo. The RootsInfo is made into an OCRootTree and stored in myActiveRoots. All stored
 * trees are then merged, and TreeVisitor walks the merged tree to feed an OCRootsBuilder. The
 * builder's storage is then applied to the project model. The module is either found by
 * getModuleIfExists or created. Both the deprecated blocking path (write lock held by the caller)
 * and the suspend path end by publishing afterRootsUpdated once per workspace in the batch.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.facet.FacetManager
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.EmptyModuleType
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import com.intellij.openapi.roots.impl.storage.ClassPathStorageUtil
import com.intellij.openapi.roots.impl.storage.ClasspathStorage
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.JpsFileEntitySource
import com.intellij.platform.workspace.jps.JpsImportedEntitySource
import com.intellij.platform.workspace.jps.JpsProjectConfigLocation
import com.intellij.platform.workspace.jps.JpsProjectFileEntitySource
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleSourceDependency
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import com.intellij.util.containers.Stack
import com.intellij.util.text.UniqueNameGenerator
import com.intellij.workspaceModel.ide.getJpsProjectConfigLocation
import com.intellij.workspaceModel.ide.legacyBridge.ModuleBridge
import com.jetbrains.cidr.CidrWorkspaceBundle
import com.jetbrains.cidr.CidrWorkspaceSettings
import com.jetbrains.cidr.PathTreeBase
import com.jetbrains.cidr.PluginUtils
import com.jetbrains.cidr.fus.CidrWorkspaceRootsUpdateLogger
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.project.CidrClasspathStorageProvider
import com.jetbrains.cidr.project.CidrModuleTypeProvider
import com.jetbrains.cidr.project.CidrRootConfiguration
import com.jetbrains.cidr.project.workspace.model.OCEntityDummyModuleSource
import com.jetbrains.cidr.project.workspace.model.OCEntitySource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Contract
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import kotlin.time.TimeSource
import kotlin.time.toJavaDuration

@Service(Service.Level.PROJECT)
class OCRootsSynchronizer(internal val myProject: Project) {
  /**
   * Latest root tree per workspace. A batch replaces only its own workspaces' entries, so the
   * trees of workspaces outside the batch are still merged and registered. The map is emptied only
   * by shutdown.
   */
  private val myActiveRoots: MutableMap<CidrWorkspace, OCRootTree> = HashMap<CidrWorkspace, OCRootTree>()
  /**
   * Set while a batch update runs. A batch update that starts while this is true returns at once
   * and does nothing, and the finally blocks always reset it.
   */
  private var myUpdateContentRootsRecursionProtection = false

  /**
   * URLs of file system roots that shouldSkip refuses to register as project roots. The list is
   * built once in init and is immutable.
   */
  private val myRootUrls: MutableCollection<String?>
  /**
   * URLs already refused outside unit tests, so the warning notification is shown only once per
   * URL. Access is guarded by synchronizing on this collection.
   */
  private val myRefusedRootUrls: MutableCollection<String?>

  /**
   * On Windows with SystemDrive set to, say, "C:", the list gets the URL of "C:\" followed by that
   * of "/". Otherwise it holds only the URL of "/".
   */
  init {
    val rootUrls: MutableList<String?> = ArrayList<String?>(2)

    val systemDrive = System.getenv("SystemDrive")
    if (SystemInfo.isWindows && systemDrive != null) {
      rootUrls.add(VfsUtilCore.pathToUrl(systemDrive + "\\"))
    }
    rootUrls.add(VfsUtilCore.pathToUrl("/"))
    this.myRootUrls = java.util.List.copyOf<String?>(rootUrls)
    this.myRefusedRootUrls = ArrayList<String?>(myRootUrls.size)
  }

  /**
   * Please use [com.jetbrains.cidr.project.workspace.OCRootsSynchronizer.updateRoots] instead
   */
  @RequiresWriteLock(generateAssertion = false)
  @Deprecated("Use suspend variant instead")
  @ApiStatus.ScheduledForRemoval
  fun updateRootsBlocking(workspacesToContentRoots: Map<CidrWorkspace, File?>) {
    // The annotation does not generate a check (generateAssertion = false), so write access is
    // asserted explicitly here.
    ThreadingAssertions.assertWriteAccess()
    // The default project gets no roots.
    if (myProject.isDefault()) {
      return
    }

    val service: OCRootsSynchronizerCustomizer = service<OCRootsSynchronizerCustomizer>()

    // The customizer service can turn off root syncing entirely, and then nothing is computed or
    // published.
    if (!service.shouldApplyRoots()) {
      return
    }

    // On this path, workspaces with the OC resolve-configuration entity enabled are dropped, and
    // if none remain nothing happens. The suspend variant does not filter.
    val filtered =
      workspacesToContentRoots.filterKeys { it -> !it.isOCResolveConfigurationEntityEnabled() }

    if (filtered.isEmpty()) return

    // The keys are copied in the iteration order of filtered, and the loop below walks filtered in
    // that same order. That makes workspaces[i] line up with rootsInfos[i], which
    // batchUpdateRootsBlocking relies on.
    val workspaces: MutableList<CidrWorkspace> = ArrayList<CidrWorkspace>(filtered.keys)
    val markForLogging = TimeSource.Monotonic.markNow()
    // mergeRootsChangesDuring folds all root changes made inside the block into one roots-changed
    // event instead of one per model edit.
    ProjectRootManagerEx.getInstanceEx(myProject).mergeRootsChangesDuring {
      @Suppress("DEPRECATION")
      val rootsInfos: MutableList<RootsInfo> = ArrayList<RootsInfo>(workspaces.size)
      for (mutableEntry in filtered) {
        val workspace = mutableEntry.key
        val contentRoot = mutableEntry.value

        // A workspace may substitute its own content root before its roots are collected. The
        // substituted root, not the one passed in, goes into collectRootsInfo.
        val actualContentRoot = workspace.beforeUpdateContentRoots(contentRoot)
        val rootsInfo = workspace.collectRootsInfo(actualContentRoot)
        rootsInfos.add(rootsInfo)
      }

      @Suppress("DEPRECATION")
      batchUpdateRootsBlocking(workspaces, rootsInfos)
    }

    // Listeners are notified after the merged change completes, once per workspace. This happens
    // even when the batch update returned early because of the recursion guard.
    for (workspace in workspaces) {
      myProject.getMessageBus().syncPublisher(OCRootsSynchronizerListener.TOPIC)
        .afterRootsUpdated(workspace)
    }

    val rootsUpdateStats = markForLogging.elapsedNow()
    // The whole update ran under the caller's write lock, so the same elapsed time is logged as
    // both the write-action time and the total. The suspend path measures these separately.
    CidrWorkspaceRootsUpdateLogger.logRootsUpdated(0L, rootsUpdateStats.inWholeMilliseconds, rootsUpdateStats.inWholeMilliseconds, 1);

    LOG.debug("Updating roots took " + StringUtil.formatDuration(rootsUpdateStats.toJavaDuration()))
  }

  /**
   * Needs no lock from the caller. Roots are collected on Dispatchers.Default. Module lookup or
   * creation and facet initialization run in edtWriteAction, and the model change goes through
   * WorkspaceModel.update. Unlike the blocking variant, it does not drop workspaces with the
   * resolve-configuration entity enabled.
   */
  suspend fun updateRoots(workspacesToContentRoots: Map<CidrWorkspace, File?>) {
    if (myProject.isDefault()) {
      return
    }

    val service: OCRootsSynchronizerCustomizer = service<OCRootsSynchronizerCustomizer>()

    if (!service.shouldApplyRoots()) {
      return
    }

    return withContext(Dispatchers.Default) {
      val workspaces: List<CidrWorkspace> = workspacesToContentRoots.keys.toList()
      val rootsInfos: MutableList<RootsInfo> = ArrayList<RootsInfo>(workspaces.size)
      for ((workspace, contentRoot) in workspacesToContentRoots) {
        val actualContentRoot = workspace.beforeUpdateContentRoots(contentRoot)
        rootsInfos.add(workspace.collectRootsInfo(actualContentRoot))
      }

      // Root collection for all workspaces finishes before any of them is applied, so the whole
      // batch becomes one model update.
      batchUpdateRoots(workspaces, rootsInfos)

      // Published from the background dispatcher, after applyRoots has returned.
      for (workspace in workspaces) {
        myProject.getMessageBus().syncPublisher(OCRootsSynchronizerListener.TOPIC)
          .afterRootsUpdated(workspace)
      }
    }
  }

  /**
   * Synchronized on this service. It pairs workspaces and rootsInfos by position, so both lists
   * must have the same length and order. The assert checks this only when JVM assertions are
   * enabled.
   */
  @Deprecated("Use suspend variant instead")
  @RequiresWriteLock(generateAssertion = false)
  @ApiStatus.ScheduledForRemoval
  @Synchronized
  private fun batchUpdateRootsBlocking(workspaces: List<CidrWorkspace>, rootsInfos: List<RootsInfo>) {
    assert(workspaces.size == rootsInfos.size)


    // Guards re-entry. A nested call made while an update is applying roots returns without
    // touching myActiveRoots.
    if (myUpdateContentRootsRecursionProtection) return

    myUpdateContentRootsRecursionProtection = true
    try {
      // The module is resolved, or created, before any trees are stored. If the module cannot be
      // found, this throws and the guard is reset in finally.
      val module = getModuleOrCreateNewBlocking(workspaces)

      var rootsConfiguration: CidrRootConfiguration? = null
      val rootsInfoIterator = rootsInfos.iterator()
      for (workspace in workspaces) {
        val rootsInfo = rootsInfoIterator.next()
        // Marks the module as using the user's root configuration for every workspace that asks
        // for it. This happens regardless of the sync-each-reload setting.
        if (workspace.shouldEnableRootConfiguration()) CidrRootConfiguration.setEnabledFor(module, true)
        // When explicit roots are synced on each reload, the user's source, library and exclude
        // roots are appended to this workspace's RootsInfo, mutating the object the caller built.
        // The configuration service is fetched at most once per batch.
        if (workspace.shouldEnableRootConfiguration() && CidrWorkspaceSettings.syncExplicitRootsEachReload()) {
          if (rootsConfiguration == null) {
            rootsConfiguration = CidrRootConfiguration.getInstance(myProject)
          }
          rootsInfo.explicitSourceFolders.addAll(rootsConfiguration.getSourceRoots())
          rootsInfo.explicitLibraryRoots.addAll(rootsConfiguration.getLibraryRoots())
          rootsInfo.explicitExcludeFolders.addAll(rootsConfiguration.getExcludeRoots())
        }
        // Overwrites any earlier tree for the workspace, so a workspace's roots never accumulate
        // across updates.
        myActiveRoots.put(workspace, prepareRootsTree(rootsInfo))
      }

      @Suppress("DEPRECATION")
      applyRootsBlocking(module)
    }
    finally {
      // Reset even if module lookup or applying throws, so later updates are not blocked.
      myUpdateContentRootsRecursionProtection = false
    }
  }

  @Suppress("SameParameterValue")
  private suspend fun batchUpdateRoots(workspaces: List<CidrWorkspace>, rootsInfos: List<RootsInfo>) {
    assert(workspaces.size == rootsInfos.size)


    if (myUpdateContentRootsRecursionProtection) return

    myUpdateContentRootsRecursionProtection = true
    try {
      val module = getModuleOrCreateNew(workspaces)

      var rootsConfiguration: CidrRootConfiguration? = null
      val rootsInfoIterator = rootsInfos.iterator()
      for (workspace in workspaces) {
        val rootsInfo = rootsInfoIterator.next()
        if (workspace.shouldEnableRootConfiguration()) CidrRootConfiguration.setEnabledFor(module, true)
        if (workspace.shouldEnableRootConfiguration() && CidrWorkspaceSettings.syncExplicitRootsEachReload()) {
          if (rootsConfiguration == null) {
            rootsConfiguration = CidrRootConfiguration.getInstance(myProject)
          }
          // The three getters of CidrRootConfiguration are read under a single read action, so the
          // three lists come from one consistent state.
          readAction {
            rootsInfo.explicitSourceFolders.addAll(rootsConfiguration.getSourceRoots())
            rootsInfo.explicitLibraryRoots.addAll(rootsConfiguration.getLibraryRoots())
            rootsInfo.explicitExcludeFolders.addAll(rootsConfiguration.getExcludeRoots())
          }
        }
        myActiveRoots.put(workspace, prepareRootsTree(rootsInfo))
      }

      applyRoots(module)
    }
    finally {
      myUpdateContentRootsRecursionProtection = false
    }
  }

  /**
   * Registers all active roots into the builder's private entity storage, then copies that storage
   * into the project model in one updateProjectModel call. Only OCWorkspaceModelRootsBuilder is
   * handled; any other builder, or none, logs an error and leaves the model unchanged.
   */
  @RequiresWriteLock(generateAssertion = false)
  @Deprecated("Use suspend variant instead")
  @ApiStatus.ScheduledForRemoval
  private fun applyRootsBlocking(module: ModuleBridge) {
    val workspaceModel: com.intellij.platform.backend.workspace.WorkspaceModel =
      com.intellij.platform.backend.workspace.WorkspaceModel.Companion.getInstance(myProject)
    val rootsBuilder = OCRootsBuilder.Provider.findRootsBuilder(module)
    if (rootsBuilder == null) {
      LOG.error("Cannot find implementation of OCRootsBuilder. Please register OCRootsBuilder")
      return
    }
    if (rootsBuilder !is OCWorkspaceModelRootsBuilder) {
      LOG.error("Fix me: Only OCWorkspaceModelRootsBuilder is currently supported. Actual rootsBuilder is " + rootsBuilder.javaClass.getName())
      return
    }

    val module = rootsBuilder.module
    val moduleEntity = rootsBuilder.moduleEntity
    val builder = rootsBuilder.builder

    // The caller holds the write lock, which also allows reading, so explicit roots are collected
    // directly instead of in readAction.
    registerRoots(rootsBuilder, this.collectAllExplicitRoots())

    // The registry flag picks how the builder's storage reaches the project model.
    // applyChangesFrom replays the changes recorded in the builder. replaceBySource instead swaps
    // every entity whose source passes isSupportedSource for the builder's matching entities and
    // leaves entities from other sources alone.
    workspaceModel.updateProjectModel("CIDR: apply roots") { it: MutableEntityStorage ->
      if (Registry.`is`("cidr.workspace.use.applyChangesFrom")) {
        it.applyChangesFrom((builder)!!)
      }
      else {
        it.replaceBySource({ entitySource: EntitySource? ->
          isSupportedSource(
            entitySource!!,
            moduleEntity!!
          )
        }, builder)
      }
    }
    // Facets are re-initialized only after the new roots are in the model.
    val facetManager = FacetManager.getInstance(module!!)
    for (f in facetManager.getAllFacets()) {
      f.initFacet()
    }
  }

  /**
   * Suspend counterpart of applyRootsBlocking. It additionally times the model update on its own
   * and logs both that time and the total at info level.
   */
  private suspend fun applyRoots(module: ModuleBridge) {
    val markForLogging = TimeSource.Monotonic.markNow()
    val workspaceModel = WorkspaceModel.getInstance(myProject)
    val rootsBuilder = OCRootsBuilder.Provider.findRootsBuilder(module)
    if (rootsBuilder == null) {
      LOG.error("Cannot find implementation of OCRootsBuilder. Please register OCRootsBuilder")
      return
    }
    if (rootsBuilder !is OCWorkspaceModelRootsBuilder) {
      LOG.error("Fix me: Only OCWorkspaceModelRootsBuilder is currently supported. Actual rootsBuilder is " + rootsBuilder.javaClass.getName())
      return
    }

    // Explicit roots must be read under a read action here, since this coroutine holds no lock.
    val explicitRoots = readAction { collectAllExplicitRoots() }

    registerRoots(rootsBuilder, explicitRoots)

    // Measures only the WorkspaceModel.update call, separately from the builder work before it and
    // the facet initialization after it.
    val waMarkForLogging = TimeSource.Monotonic.markNow()
    workspaceModel.update("CIDR: apply roots") { it: MutableEntityStorage ->
      if (Registry.`is`("cidr.workspace.use.applyChangesFrom")) {
        it.applyChangesFrom(rootsBuilder.builder!!)
      }
      else {
        it.replaceBySource({ entitySource: EntitySource? ->
          isSupportedSource(
            entitySource!!,
            rootsBuilder.moduleEntity!!
          )
        }, rootsBuilder.builder!!)
      }
    }
    val waRootsUpdateStats = waMarkForLogging.elapsedNow()

    // Facet initialization is done in a write action on the event thread, after the model update
    // has been committed.
    edtWriteAction {
      val facetManager = FacetManager.getInstance(rootsBuilder.module!!)
      for (f in facetManager.getAllFacets()) {
        f.initFacet()
      }
    }

    val rootsUpdateStats = markForLogging.elapsedNow()
    CidrWorkspaceRootsUpdateLogger.logRootsUpdated(0L, waRootsUpdateStats.inWholeMilliseconds, rootsUpdateStats.inWholeMilliseconds, 1);
    LOG.info("Updating roots took " + StringUtil.formatDuration(waRootsUpdateStats.toJavaDuration()) + " in write action")
    LOG.info("Updating roots took " + StringUtil.formatDuration(rootsUpdateStats.toJavaDuration()) + " total")
  }

  /**
   * Union of the user's configured source, library and exclude roots, with duplicates removed.
   * When explicit roots are not synced on each reload, TreeVisitor uses this set to leave alone
   * any path at or under one of them.
   */
  @RequiresReadLock(generateAssertion = false)
  private fun collectAllExplicitRoots(): Set<File> {
    val configuration = CidrRootConfiguration.getInstance(myProject)

    return configuration.getSourceRoots().toSet() +
           configuration.getLibraryRoots().toSet() +
           configuration.getExcludeRoots().toSet()
  }

  /**
   * Merges the trees of every active workspace, not just the current batch, into one and walks it.
   * If merge returns null, nothing is visited, but builder.apply() still runs. The null
   * watchedRoots means WATCHED entries are never collected on this path.
   */
  private fun registerRoots(builder: OCRootsBuilder<*>, explicitRoots: Set<File>) {
    val tree = PathTreeBase.merge(myActiveRoots.values, true)
    if (tree != null) {
      tree.accept(TreeVisitor(builder, explicitRoots, null))
    }
    builder.apply()
  }

  /**
   * Lets modules an older product stored with the class path storage [storageId] be taken as the module for the roots.
   */
  fun installLegacyClasspathStorage(storageId: String) {
    // getModuleIfExists accepts a module whose storage type maps to a
    // CidrClasspathStorageProvider, so registering one here makes modules saved with that storage
    // ID eligible.
    ClasspathStorage.registerProvider(CidrClasspathStorageProvider(storageId))
  }

  /** Roots are pushed by [updateRoots]; there is nothing to subscribe to when the first workspace initializes. */
  fun startListening() {
  }

  /** Forgets the roots of the workspaces once the last of them is shut down. */
  @Synchronized
  fun shutdown() {
    myActiveRoots.clear()
  }

  /** Recomputes and applies the roots of [workspaces] with their current content roots, in a write action on the event thread. */
  fun batchUpdateRoots(workspaces: List<CidrWorkspace>) {
    // updateRootsBlocking asserts write access, so the update is deferred to the event thread and
    // wrapped in a write action. Each workspace's current contentRoot is used as its content root.
    application.invokeLater {
      application.runWriteAction {
        @Suppress("DEPRECATION")
        updateRootsBlocking(workspaces.associateWith { it.contentRoot })
      }
    }
  }

  /**
   * Returns false for null or for a file that belongs to no module.
   */
  fun isFromCidrModule(virtualFile: VirtualFile?): Boolean {
    if (virtualFile == null) {
      return false
    }
    return isCidrModule(ModuleUtilCore.findModuleForFile(virtualFile, myProject))
  }

  /**
   * Every call that reaches the comparison re-runs the full module search in getModuleIfExists.
   * Modules detected by CidrOwnModuleDetector return true before that.
   */
  fun isCidrModule(module: Module?): Boolean {
    if (module == null) {
      return false
    }
    if (CidrOwnModuleDetector.isOwnModule(module)) return true

    return module == getModuleIfExists()
  }

  /**
   * Looks for module entities in this order, stopping at the first hit: one with an
   * OCEntitySource; if reuseDefaultModule is set, a FileInDirectory one with no type or the empty
   * type; a FileInDirectory one of the CIDR module type; one imported by the project's external
   * system. A hit whose name resolves to a module is returned. Otherwise the module list is
   * scanned.
   */
  fun getModuleIfExists(): Module? {
    val model: WorkspaceModel = WorkspaceModel.getInstance(myProject)
    val moduleEntities = model.currentSnapshot.entities(ModuleEntity::class.java)

    // Search among O.C. modules
    var moduleEntity: ModuleEntity? = moduleEntities.firstOrNull { it -> it.entitySource is OCEntitySource }


    val service: OCRootsSynchronizerCustomizer = service<OCRootsSynchronizerCustomizer>()

    val reuseDefaultModule = service.reuseDefaultModule()
    if (moduleEntity == null && reuseDefaultModule) {
      // Search for default module
      moduleEntity = moduleEntities.firstOrNull { it ->
        it.entitySource is JpsProjectFileEntitySource.FileInDirectory && (it.type == null ||
                                                                          it.type?.name == EmptyModuleType.getInstance().getId())
      }
    }

    if (moduleEntity == null) {
      // Search for a module of our module type
      moduleEntity = moduleEntities.firstOrNull { it ->
        it.entitySource is JpsProjectFileEntitySource.FileInDirectory && it.type
          ?.name == CidrModuleTypeProvider.getModuleType().getId()
      }
    }

    val externalSystemId = myProject.externalSystemIdOrNull
    if (moduleEntity == null && externalSystemId != null) {
      moduleEntity = moduleEntities.firstOrNull { it ->
        val source = it.entitySource as? JpsImportedEntitySource
        source != null && source.externalSystemId == externalSystemId
      }
      if (moduleEntity != null) {
        LOG.debug("Reusing external module entity " + moduleEntity.name)
      }
    }

    val modules = ModuleManager.getInstance(myProject).modules
    if (moduleEntity != null) {
      val moduleByName = ModuleManager.getInstance(myProject).findModuleByName(moduleEntity.name)
      if (moduleByName != null) return moduleByName
    }
    else {
      // Warns only when entities exist but none fit. A project without any module entities stays
      // silent.
      if (moduleEntities.count() > 0) {
        LOG.warn(composeDiagnosticMessage(modules.toList(), moduleEntities.toList(), "Couldn't find proper module entity for project " + myProject.getName()))
      }
    }

    // Modules known to the customizer are ignored. The first module with CIDR storage becomes
    // foundModule, and a second one logs a warning and ends the scan. Otherwise the first module
    // of CIDR, null or (when reused) empty type becomes the fallback.
    var foundModule: Module? = null
    var fallbackModule: Module? = null
    var foundFallbackCandidate = false
    for (module in modules) {
      if (service<OCRootsSynchronizerCustomizer>().isKnown(module)) {
        continue
      }

      // Once a fallback candidate exists, every later non-known module clears it. For modules [A
      // (no type), B (Java)], A is picked and then cleared, so the result is null. For [B, A], A
      // is returned.
      if (foundFallbackCandidate) {
        fallbackModule = null
      }
      val storageType = ClassPathStorageUtil.getStorageType(module)
      val isModernCidrStorage = "CIDR" == storageType
      if (isModernCidrStorage || (ClasspathStorage.getProvider(storageType) is CidrClasspathStorageProvider)) {
        if (foundModule != null) {
          LOG.warn(
            OCRootsSynchronizer::class.java.getSimpleName() + " doesn't currently support multi-module projects.\n" +
            "The first available module '" + foundModule.getName() + "' will be used."
          )
          break
        }
        foundModule = module
      }
      else {
        val moduleTypeName = module.getModuleTypeName()
        if (!foundFallbackCandidate && (CidrModuleTypeProvider.getModuleType().getId() == moduleTypeName ||
                                        moduleTypeName == null ||
                                        reuseDefaultModule && (moduleTypeName == EmptyModuleType.getInstance().getId()))
        ) {
          foundFallbackCandidate = true
          fallbackModule = module
        }
      }
    }
    // Extra diagnostics only in internal, non-test CLion runs. An error is logged when more than
    // one non-known module exists and some workspace is already initialized.
    if (!application.isUnitTestMode() && application.isInternal() && PluginUtils.hasCLion() && modules.size > 1) {
      val filteredModules: MutableCollection<Module?> = mutableListOf()
      for (it in modules) {
        val localIt = it

        val check = service<OCRootsSynchronizerCustomizer>().isKnown(localIt)
        if (!check) {
          filteredModules.add(localIt)
        }
      }
      // should not happen: multi-module projects aren't supported
      if (filteredModules.size > 1 && CidrWorkspace.getInitializedWorkspaces(myProject).isNotEmpty()) {
        LOG.error(
          OCRootsSynchronizer::class.java.getSimpleName() + " doesn't currently support multi-module projects.\n        " +
          "The first available module '" + (if (foundModule == null) null else foundModule.getName()) + "' will be used." +
          " Also fallbackModule is " + (if (fallbackModule == null) null else fallbackModule.getName())
        )
      }
    }
    // A module with CIDR storage takes precedence over a type-based fallback.
    if (foundModule == null && fallbackModule != null) return fallbackModule
    return foundModule
  }

  /**
   * Please use [com.jetbrains.cidr.project.workspace.OCRootsSynchronizer.getModuleOrCreateNew] instead
   */
  internal fun getModuleOrCreateNewBlocking(workspaces: List<CidrWorkspace>): ModuleBridge {
    // Reuses an existing module when possible. Otherwise it creates a module entity directly in
    // the workspace model, then finds it again through getModuleIfExists. If the lookup still
    // fails, it throws IllegalStateException listing the current modules.
    var module: Module? = getModuleIfExists()
    if (module == null) {
      val workspaceModel: com.intellij.platform.backend.workspace.WorkspaceModel = WorkspaceModel.getInstance(myProject)
      if (!application.isUnitTestMode() && application.isInternal() && PluginUtils.hasCLion()) {
        val modules = ModuleManager.getInstance(myProject).modules.filter {
          !service<OCRootsSynchronizerCustomizer>().isKnown(it)
        }
        if (modules.isNotEmpty()) {
          val moduleEntities = workspaceModel.currentSnapshot.entities(ModuleEntity::class.java).toList()
          LOG.error(composeDiagnosticMessage(modules, moduleEntities, "CLion doesn't support multi-module projects."))
        }
      }

      // The base name comes from the workspace name providers, or the project name if they give
      // none. UniqueNameGenerator then picks a variant of it that no existing module has.
      val baseModuleName = CidrWorkspaceModuleNameProvider.getEffectiveModuleName(myProject, workspaces)
      val effectiveModuleName: @NlsSafe String = baseModuleName ?: myProject.getName()
      val moduleName = UniqueNameGenerator.generateUniqueName(effectiveModuleName, { s: String? ->
        ModuleManager.getInstance(myProject).findModuleByName(
          s!!
        ) == null
      })
      // The entity's source points at the project's .idea directory (directory-based projects) or
      // the .ipr file's parent (file-based projects), and is wrapped in OCEntityDummyModuleSource.
      // The single ModuleSourceDependency lets the module see its own sources.
      workspaceModel.updateProjectModel("CIDR: create module entity") { it: MutableEntityStorage ->
        val projectConfigLocation = myProject.getJpsProjectConfigLocation(workspaceModel.getVirtualFileUrlManager())!!
        val fileUrl = when (projectConfigLocation) {
          is JpsProjectConfigLocation.DirectoryBased -> projectConfigLocation.projectDir.append(".idea")
          is JpsProjectConfigLocation.FileBased -> projectConfigLocation.iprFileParent
        }
        val source: EntitySource =
          OCEntityDummyModuleSource(JpsProjectFileEntitySource.FileInDirectory(fileUrl!!, projectConfigLocation))
        it.addEntity(
          ModuleEntity(
            moduleName,
            listOf(ModuleSourceDependency),
            source
          )
        )
      }
      module = getModuleIfExists()
      if (module == null) {
        throw IllegalStateException("Cannot find module to synchronize roots, modules = " + ModuleManager.getInstance(myProject)
          .modules.contentToString())
      }
    }
    // The cast throws ClassCastException if the module found is not a ModuleBridge.
    return module as ModuleBridge
  }

  /**
   * Same as getModuleOrCreateNewBlocking, but the whole lookup and creation runs in one
   * edtWriteAction. Name providers are consulted only when the customizer enables them. The second
   * lookup below runs whether or not a module was just created.
   */
  internal suspend fun getModuleOrCreateNew(workspaces: List<CidrWorkspace>): ModuleBridge {
    return edtWriteAction {
      var module: Module? = getModuleIfExists()
      if (module == null) {
        val workspaceModel: WorkspaceModel = WorkspaceModel.getInstance(myProject)
        if (!application.isUnitTestMode() && application
            .isInternal() && PluginUtils.hasCLion()
        ) {
          val modules = ModuleManager.getInstance(myProject).modules.filter {
            !service<OCRootsSynchronizerCustomizer>().isKnown(
              it
            )
          }
          if (modules.isNotEmpty()) {
            val moduleEntities = workspaceModel.currentSnapshot.entities(ModuleEntity::class.java).toList()
            LOG.error(composeDiagnosticMessage(modules, moduleEntities, "CLion doesn't support multi-module projects."))
          }
        }

        val service: OCRootsSynchronizerCustomizer = service<OCRootsSynchronizerCustomizer>()

        val baseModuleName = if (service.customModuleNameProvidersEnabled)
          CidrWorkspaceModuleNameProvider.getEffectiveModuleName(myProject, workspaces)
        else
          null

        val effectiveModuleName = baseModuleName ?: myProject.getName()
        val moduleName = UniqueNameGenerator.generateUniqueName(effectiveModuleName, { s: String? ->
          ModuleManager.getInstance(myProject).findModuleByName(
            s!!
          ) == null
        })
        workspaceModel.updateProjectModel("CIDR: create module entity") { it: MutableEntityStorage ->
          val projectConfigLocation = myProject.getJpsProjectConfigLocation(workspaceModel.getVirtualFileUrlManager())!!
          val fileUrl = when (projectConfigLocation) {
            is JpsProjectConfigLocation.DirectoryBased -> projectConfigLocation.projectDir.append(".idea")
            is JpsProjectConfigLocation.FileBased -> projectConfigLocation.iprFileParent
          }
          val source: EntitySource =
            OCEntityDummyModuleSource(JpsProjectFileEntitySource.FileInDirectory(fileUrl!!, projectConfigLocation))
          it.addEntity(
            ModuleEntity(
              moduleName,
              listOf(ModuleSourceDependency),
              source
            )
          )
        }
      }
      module = getModuleIfExists()
      if (module == null) {
        throw IllegalStateException("Cannot find module to synchronize roots, modules = " + ModuleManager.getInstance(myProject)
          .modules.contentToString())
      }
      module as ModuleBridge
    }
  }

  /**
   * Walks the merged path tree. A stack of builder states follows the nesting: enter saves the
   * current state and starts a new one copied from it, or an empty one at the top, and exit
   * restores the saved one. Flags such as being in a content root or under an explicit root
   * therefore carry into nested paths.
   */
  private inner class TreeVisitor<TState : OCRootsBuilder.State>(
    private val builder: OCRootsBuilder<TState>,
    private val explicitRoots: Set<File>,
    private val watchedRoots: MutableCollection<String>?
  ) : PathTreeBase.Visitor<OCRootTree> {
    private val stack: Stack<TState?> = Stack<TState?>()

    private var state: TState? = null

    override fun enter() {
      // Checked on every node, so a cancelled progress stops the walk of a large tree.
      ProgressManager.checkCanceled()
      stack.push(this.state)
      @Suppress("UNCHECKED_CAST")
      this.state = (this.state?.copy() as? TState) ?: builder.createEmptyState()
    }

    /**
     * Applies the kinds at one path in fixed precedence: explicit exclude, then content root,
     * explicit source and library, generated source, source, library kinds, and finally plain
     * exclude. Most branches stop at their first match. For example, a path with CONTENT and
     * SOURCE outside any content root gets addContentRoot and then addSourceFolder. The only false
     * return is for explicit excludes.
     */
    override fun visit(path: String?, tree: OCRootTree): Boolean {
      LOG.assertTrue(this.state != null)
      val currentState = this.state ?: return true

      // The builder may substitute the subtree that is processed for this path.
      val subTree = builder.visitSubTree(path, tree)

      // Paths with no kinds, and file system roots refused by shouldSkip, register nothing.
      val items = subTree!!.getItems()
      if (!items.isEmpty() && !shouldSkip(path, items)) {
        if (path == null) return true
        val url = path

        if (items.contains(OCRootTree.RootKind.ALLOW_LIBRARY_ROOT_IN_CONTENT)) {
          currentState.setAllowLibraryRootInContent(true)
        }
        if (watchedRoots != null && items.contains(OCRootTree.RootKind.WATCHED)) {
          watchedRoots.add(VfsUtilCore.urlToPath(url))
        }
        // If the user's roots are not synced on each reload, any path equal to or under one of
        // them is left untouched. With /p/src configured, /p/src/gen is skipped.
        if (!CidrWorkspaceSettings.syncExplicitRootsEachReload()) {
          val currentFile = File(VfsUtil.urlToPath(url))
          if (explicitRoots.any { FileUtil.isAncestor(it, currentFile, false) }) {
            return true
          }
        }

        // An explicit exclude wins over every other kind at the same path. It is excluded from the
        // content root, the library root, or both, depending on where the state lies.
        if (items.contains(OCRootTree.RootKind.EXPLICIT_EXCLUDE)) {
          if (currentState.isInContentRoot()) builder.addSourceExcludedRoot(currentState, url)
          if (currentState.isLibraryRoot()) builder.addLibraryExcludedRoot(currentState, url)
          return false
        }

        // A content root is added only if the state is not already inside one, so nested content
        // roots are not registered twice. Inside a library root, the path is also excluded from
        // that library.
        val isContentRoot = items.contains(OCRootTree.RootKind.CONTENT)
        if (isContentRoot && !currentState.isInContentRoot()) {
          builder.addContentRoot(currentState, url)
          if (currentState.isLibraryRoot()) builder.addLibraryExcludedRoot(currentState, url)
        }

        // Setting the explicit flag makes the state skip the automatic kinds below for paths
        // handled with this state or with states copied from it.
        if (items.contains(OCRootTree.RootKind.EXPLICIT_SOURCE)) {
          builder.addSourceFolder(currentState, url, false)
          currentState.setExplicitRoot(true)
          return true
        }

        if (items.contains(OCRootTree.RootKind.EXPLICIT_LIBRARY)) {
          builder.addLibraryRoot(currentState, url)
          currentState.setExplicitRoot(true)
          return true
        }

        if (currentState.isExplicitRoot()) return true

        // Generated sources are checked before plain sources, so a path with both kinds is
        // registered as generated.
        if (items.contains(OCRootTree.RootKind.SOURCE_GENERATED)) {
          builder.addSourceFolder(currentState, url, true)
          return true
        }

        if (items.contains(OCRootTree.RootKind.SOURCE)) {
          builder.addSourceFolder(currentState, url, false)
          return true
        }

        // Library kinds apply only where the state allows library roots. LIBRARY_EXCLUDE needs an
        // enclosing library root, and MODULE_LIBRARY and LIBRARY are ignored on a path that is
        // itself a content root.
        if (currentState.allowLibraryRoot()) {
          if (items.contains(OCRootTree.RootKind.LIBRARY_EXCLUDE) && currentState.isLibraryRoot()) {
            builder.addLibraryExcludedRoot(currentState, url)
            return true
          }

          if (!isContentRoot) {
            if (items.contains(OCRootTree.RootKind.MODULE_LIBRARY)) {
              builder.addModuleLibraryRoot(currentState, url)
              return true
            }
            if (items.contains(OCRootTree.RootKind.LIBRARY)) {
              builder.addLibraryRoot(currentState, url)
              return true
            }
          }
        }

        if (items.contains(OCRootTree.RootKind.EXCLUDE)) {
          if (currentState.isInContentRoot()) builder.addSourceExcludedRoot(currentState, url)
          if (currentState.isLibraryRoot()) builder.addLibraryExcludedRoot(currentState, url)
          return true
        }
      }

      return true
    }

    @Contract("null,_->fail")
    private fun shouldSkip(url: String?, kinds: Collection<OCRootTree.RootKind>): Boolean {
      if (!LOG.assertTrue(url != null, "Synthetic root should not be registered")) {
        return true
      }
      if (url == null) return true
      val myUrl = url
      val o = myRootUrls.filterNotNull().firstOrNull { it ->
        FileUtil.startsWith(it, myUrl)
      }
      if (o == null) {
        return false
      }
      val logMessage =
        "Refusing to register file system root " + url + " as " + kinds + " for indexing as this may lead to degraded performance."
      // Outside tests, the refusal is warned about and a notification is shown the first time per
      // URL. In unit tests it is logged as an error. In both cases the URL is skipped.
      if (!application.isUnitTestMode()) {
        LOG.warn(logMessage)
        synchronized(myRefusedRootUrls) {
          if (myRefusedRootUrls.contains(url)) return true
          myRefusedRootUrls.add(url)
        }
        NotificationGroupManager.getInstance().getNotificationGroup("Project Roots")
          .createNotification(
            CidrWorkspaceBundle.message("roots.synchronizer.ignoring.directory"),
            CidrWorkspaceBundle.message("roots.synchronizer.ignoring.directory.description", url),
            NotificationType.WARNING
          ).notify(myProject)
      }
      else {
        LOG.error(logMessage)
      }
      return true
    }

    /**
     * Restores the state that was current before the matching enter. enter and exit must be called
     * in pairs.
     */
    override fun exit() {
      this.state = stack.pop()
    }
  }

  /**
   * Roots one workspace reports, filled by CidrWorkspace.collectRootsInfo. prepareRootsTree turns
   * each list into tree entries of a fixed kind. The explicit lists can also be extended by the
   * batch update with the user's configured roots.
   */
  class RootsInfo {
    @JvmField val watchRoots: MutableList<File> = ArrayList<File>()
    @JvmField val contentRoots: MutableList<File> = ArrayList<File>()
    @JvmField val sourceFiles: MutableList<File> = ArrayList<File>()
    @JvmField val generatedSourceFiles: MutableList<File> = ArrayList<File>()
    /**
     * Registered as both EXCLUDE and WATCHED.
     */
    @JvmField val additionalBuildDirs: MutableList<File> = ArrayList<File>()
    @JvmField val explicitSourceFolders: MutableList<File> = ArrayList<File>()
    @JvmField val explicitLibraryRoots: MutableList<File> = ArrayList<File>()
    @JvmField val explicitExcludeFolders: MutableList<File> = ArrayList<File>()
    /**
     * Each root's children become LIBRARY entries. For user-header roots, the children instead
     * become CONTENT entries, after removing nested paths.
     */
    @JvmField val headersSearchRoots: MutableList<HeadersSearchRoot> = ArrayList<HeadersSearchRoot>()
    @JvmField val moduleSearchRoots: MutableList<File> = ArrayList<File>()
    /**
     * When true, every content root also gets ALLOW_LIBRARY_ROOT_IN_CONTENT, which TreeVisitor
     * copies into its state.
     */
    @JvmField var registerSystemHeaderRootUnderContentRootAsLibraries: Boolean = false
  }

  companion object {
    /**
     * The logger category is "#" followed by this class's package name.
     */
    private val LOG = Logger.getInstance("#" + OCRootsSynchronizer::class.java.getPackage().getName())

    @VisibleForTesting
    fun isSupportedSource(entitySource: EntitySource, moduleEntity: ModuleEntity): Boolean {
      return entitySource is JpsImportedEntitySource ||
             entitySource is JpsFileEntitySource ||
             entitySource is OCEntitySource ||
             entitySource == moduleEntity.entitySource
    }

    /**
     * Produces three lines: the description, each module with its type name, and each module
     * entity with its name, symbolic ID and source.
     */
    private fun composeDiagnosticMessage(
      modules: List<Module>,
      moduleEntities: List<ModuleEntity>,
      baseDescription: String
    ): String {
      val modulesString = modules.joinToString {
        it.toString() + " type=" + it.getModuleTypeName()
      }
      val moduleEntitiesString = moduleEntities.joinToString {
        "name=" + it.name + " id=" + it.symbolicId + " entitySource=" + it
          .entitySource
      }
      return """
        |$baseDescription
        |Current modules: $modulesString
        |Module entities: $moduleEntitiesString
        """.trimMargin()
    }

    /** Whether every one of [files] lies under one of [roots]. */
    @JvmStatic
    fun isUnder(roots: Collection<File>, files: Collection<File>): Boolean = collectFilesNotUnder(roots, files).isEmpty()

    /** The files that lie under none of [roots]. */
    @JvmStatic
    fun collectFilesNotUnder(roots: Collection<File>, files: Collection<File>): Set<File> =
      files.filterTo(LinkedHashSet()) { file -> roots.none { root -> FileUtil.isAncestor(root, file, false) } }

    @JvmStatic
    fun getInstance(project: Project): OCRootsSynchronizer {
      return project.service<OCRootsSynchronizer>()
    }

    suspend fun getInstanceAsync(project: Project): OCRootsSynchronizer {
      return project.serviceAsync<OCRootsSynchronizer>()
    }

    /**
     * Builds one workspace's tree: each RootsInfo list is added under its kind, and header search
     * roots are expanded into LIBRARY or CONTENT entries. A single path can collect several kinds.
     * For example, a content root that is also a source file entry gets both CONTENT and SOURCE.
     */
    private fun prepareRootsTree(info: RootsInfo): OCRootTree {
      val tree = OCRootTree()
      tree.addAll(info.contentRoots, OCRootTree.RootKind.CONTENT)
      if (info.registerSystemHeaderRootUnderContentRootAsLibraries) {
        tree.addAll(info.contentRoots, OCRootTree.RootKind.ALLOW_LIBRARY_ROOT_IN_CONTENT)
      }

      tree.addAll(info.sourceFiles, OCRootTree.RootKind.SOURCE)
      tree.addAll(info.generatedSourceFiles, OCRootTree.RootKind.SOURCE_GENERATED)
      tree.addAll(info.additionalBuildDirs, OCRootTree.RootKind.EXCLUDE, OCRootTree.RootKind.WATCHED)

      tree.addAll(info.explicitLibraryRoots, OCRootTree.RootKind.EXPLICIT_LIBRARY)
      tree.addAll(info.explicitSourceFolders, OCRootTree.RootKind.EXPLICIT_SOURCE)
      tree.addAll(info.explicitExcludeFolders, OCRootTree.RootKind.EXPLICIT_EXCLUDE)

      tree.addAll(info.watchRoots, OCRootTree.RootKind.WATCHED)

      tree.addAll(info.moduleSearchRoots, OCRootTree.RootKind.MODULE_LIBRARY)

      // Start time in milliseconds, used only for the debug log of header-root collection.
      val stats = System.currentTimeMillis()

      val userHeaderRoots = HashSet<VirtualFile>()
      val seenRoots: MutableSet<HeadersSearchRoot> = HashSet<HeadersSearchRoot>()
      // Equal HeadersSearchRoot objects are processed once. Children without a virtual file are
      // skipped, and returning true keeps processChildren going through every child.
      for (root in info.headersSearchRoots) {
        if (seenRoots.add(root)) {
          root.processChildren(object : PsiElementProcessor<PsiFileSystemItem> {
            override fun execute(element: PsiFileSystemItem): Boolean {
              val file = element.virtualFile ?: return true
              if (root.isUserHeaders) {
                userHeaderRoots.add(file)
              }
              else {
                tree.addItem(file.url, OCRootTree.RootKind.LIBRARY)
              }
              return true
            }
          })
        }
      }

      // User-header directories go in as CONTENT only after nested ones have been dropped by
      // removeDuplicatesAndSubdirs.
      for (each in removeDuplicatesAndSubdirs(userHeaderRoots)) {
        tree.addItem(each.getUrl(), OCRootTree.RootKind.CONTENT)
      }
      LOG.debug(
        "Roots collection took " + StringUtil.formatDuration(System.currentTimeMillis() - stats) + " for " + info.headersSearchRoots.size + " roots"
      )
      return tree
    }

    /**
     * Sorts by path with FileUtil.comparePaths, then drops each file that equals, or lies under,
     * the file kept just before it. For example, /c, /a/b, /a sorts to /a, /a/b, /c, and /a and /c
     * are kept.
     */
    private fun removeDuplicatesAndSubdirs(files: Collection<VirtualFile>): MutableList<VirtualFile> {
      val answer = files.sortedWith(Comparator { f1: VirtualFile, f2: VirtualFile ->
        FileUtil.comparePaths(
          f1.getPath(), f2.getPath()
        )
      }).toMutableList()

      val it = answer.iterator()
      var prev: VirtualFile? = null
      while (it.hasNext()) {
        val next = it.next()
        if (prev != null && VfsUtilCore.isAncestor(prev, next, false)) {
          it.remove()
          continue
        }
        prev = next
      }
      return answer
    }
  }
}
