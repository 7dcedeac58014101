/*
 * Resolves Clang module maps for header search roots and caches what it finds at three levels. The
 * levels are project-wide packs per root, one Cache per resolve configuration stored as user data
 * (or a global Cache when there is no configuration), and an index from header file to owning
 * module. Builds start from descriptorsForInitialBuilding, pass through
 * buildModule/buildDependencies, then CacheImpl.getModules and getModuleMap, which parses the map
 * under a read action and registers its headers so findModule can answer later. Every workspace
 * change or allowed-modules invalidation calls clearCache, which drops the per-configuration
 * caches, the global cache, the header index and the location cache so they are rebuilt on demand.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.google.common.collect.Iterables
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKindProvider
import com.jetbrains.cidr.lang.modulemap.AllowedModules
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.ModuleMapModules
import com.jetbrains.cidr.lang.modulemap.ModuleMapModulesBuilder
import com.jetbrains.cidr.lang.modulemap.findModuleMapVirtualFile
import com.jetbrains.cidr.lang.modulemap.forceLoadModuleMapFile
import com.jetbrains.cidr.lang.modulemap.getPossibleModuleMapLocations
import com.jetbrains.cidr.lang.modulemap.psi.ModuleMapFile
import com.jetbrains.cidr.lang.modulemap.psi.impl.legacy.ModuleMapLegacyFileImpl
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapCache
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPack
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSignature
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbolBuilder
import com.jetbrains.cidr.lang.modulemap.symbols.impl.EmptyModuleMapImpl
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapPackImpl
import com.jetbrains.cidr.lang.modulemap.symbols.impl.NoModuleMapPack
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.symbols.symtable.ModuleMapDescriptor
import com.jetbrains.cidr.lang.symbols.symtable.serialization.SerializationSession
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework
import com.jetbrains.cidr.lang.workspace.headerRoots.ExplicitFramework
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

open class ModuleMapManagerImpl internal constructor(val project: Project) : ModuleMapManager {
  /**
   * Maps a framework root to the roots where its module map may live; shared by every CacheImpl,
   * holds soft values, and is emptied only by clearCache.
   */
  private val moduleMapLocationsCache = ContainerUtil.createConcurrentSoftMap<HeadersSearchRoot, Collection<HeadersSearchRoot>>()

  init {
    // The subscriptions are made once per manager and stay connected, so each event of either
    // topic discards all cached module data.
    project.messageBus.connect().also { bus ->
      bus.subscribe(OCWorkspaceListener.TOPIC, object : OCWorkspaceListener {
        override fun workspaceChanged(event: OCWorkspaceListener.OCWorkspaceEvent) {
          clearCache()
        }
      })
      bus.subscribe(AllowedModules.INVALIDATION_TOPIC, Runnable { clearCache() })
    }
  }

  /**
   * False only when AllowedModules is the NoModules value; isEnabled adds the requestor check on
   * top of this.
   */
  private val enabled get() = AllowedModules.allowedModules != AllowedModules.NoModules

  /**
   * The per-configuration cache lives in the configuration's user data under CACHE_KEY;
   * putUserDataIfAbsent makes racing callers share one instance even if each built one. A null
   * configuration falls back to globalCache.
   */
  override fun cacheFor(configuration: OCResolveConfiguration?): ModuleMapManager.Cache {
    return configuration?.let {
      it.getUserData(CACHE_KEY) ?: it.putUserDataIfAbsent(CACHE_KEY, newCache(it))
    } ?: globalCache
  }

  /**
   * Reset to null by clearCache; the getter below rebuilds it on the next access.
   */
  @Volatile
  private var _globalCache: ModuleMapManager.Cache? = null

  override val globalCache: ModuleMapManager.Cache
    get() = _globalCache ?: newCache(null).also { _globalCache = it }

  /**
   * Whether the manager is enabled is fixed when a cache is created, so an EmptyCache stays in
   * place until clearCache runs, even if the manager becomes enabled later.
   */
  private fun newCache(configuration: OCResolveConfiguration?) =
    if (isEnabled()) CacheImpl(configuration) else EmptyCache

  /**
   * True unless createFilePack chose NoModuleMapPack, i.e. no module map source was found for the
   * root.
   */
  override fun hasModuleMap(root: HeadersSearchRoot) = getPack(root).hasModuleMaps

  /**
   * Library Apple frameworks are always treated as having no module map. Otherwise an actual
   * module map file wins. An Apple framework without one gets a legacy map, not inferred when it
   * is an ExplicitFramework that disables submodule inference. Any other root gets None.
   */
  private fun findModuleMapVirtualFile(root: HeadersSearchRoot) =
    when {
      root is AppleFramework && root.isLibrary ->
        ModuleMapVirtualFile.None
      else ->
        root.findModuleMapVirtualFile()?.let { ModuleMapVirtualFile.Real(it) }
        ?: when (root) {
          is AppleFramework -> when {
            root is ExplicitFramework && !root.shouldModuleMapInferSubmodules() -> ModuleMapVirtualFile.LegacyNotInferred
            else -> ModuleMapVirtualFile.Legacy
          }
          else -> ModuleMapVirtualFile.None
        }
    }

  /**
   * Turns the lookup into PSI: legacy kinds get a file synthesized from the root name, a real file
   * is force-loaded, and None yields null.
   */
  internal fun findModuleMapFile(root: HeadersSearchRoot): ModuleMapFile? {
    return when (val result = findModuleMapVirtualFile(root)) {
      ModuleMapVirtualFile.None -> null
      ModuleMapVirtualFile.Legacy -> ModuleMapLegacyFileImpl(root.name, project)
      ModuleMapVirtualFile.LegacyNotInferred -> ModuleMapLegacyFileImpl(root.name, project, inferSubmodules = false)
      is ModuleMapVirtualFile.Real -> forceLoadModuleMapFile(result.file, project)
    }
  }

  sealed class ModuleMapVirtualFile {
    object None : ModuleMapVirtualFile()
    object Legacy : ModuleMapVirtualFile()
    object LegacyNotInferred : ModuleMapVirtualFile()
    class Real(val file: VirtualFile) : ModuleMapVirtualFile()
  }

  /**
   * Packs are kept project-wide by ModuleMapCache keyed only by root, so every configuration
   * shares one pack and stores its own ModuleMap inside it.
   */
  private fun getPack(root: HeadersSearchRoot): ModuleMapPack = ModuleMapCache.getInstance(project).cacheOrGet(root) {
    createFilePack(root)
  }

  /**
   * Only decides whether any module map source exists; the pack's content is filled lazily by
   * getModuleMap.
   */
  private fun createFilePack(root: HeadersSearchRoot): ModuleMapPack =
    if (findModuleMapVirtualFile(root) == ModuleMapVirtualFile.None) {
      NoModuleMapPack
    } else {
      ModuleMapPackImpl()
    }


  /**
   * Index from header file to the modules that list it. Entries appear only when cacheHeaders runs
   * for a freshly built map, so findModule returns null for headers whose module map has not been
   * built. clearCache replaces the map rather than clearing it in place.
   */
  @Volatile
  private var headerCache: ConcurrentMap<VirtualFile, FilePack> = ConcurrentHashMap()
  override fun findModule(header: VirtualFile, configuration: OCResolveConfiguration): ModuleMapSymbol? {
    return headerCache[header]?.getItem(configuration)?.module
  }

  override fun buildModule(item: ModuleMapDescriptor, impatientRescheduling: Runnable?, session: SerializationSession) {
    obtainModules(item, session, impatientRescheduling)
  }

  /**
   * Returns null when the root has no module map or when the chosen cache is an EmptyCache. Global
   * descriptors use the cache without a configuration and get no inclusion context.
   */
  private fun obtainModules(item: ModuleMapDescriptor, session: SerializationSession, impatientRescheduling: Runnable?): ModuleMapModules? {
    val root = item.headersSearchRoot
    if (!hasModuleMap(root)) return null
    val configuration = if (item.isForGlobal) null else item.configuration
    return (cacheFor(configuration) as? CacheImpl)
      ?.getModules(item.headersSearchRoot, session, setupInclusionContext(configuration, impatientRescheduling))
  }

  override fun buildDependencies(item: ModuleMapDescriptor, impatientRescheduling: Runnable?, session: SerializationSession) {
    // Dependencies are resolved against item.configuration even when the modules came from the
    // global cache.
    obtainModules(item, session, impatientRescheduling)?.let { processDependencies(it, item.configuration) }
  }

  /**
   * A derived signature context, so setting impatientRescheduling does not change the context it
   * was derived from.
   */
  private fun setupInclusionContext(configuration: OCResolveConfiguration?, impatientRescheduling: Runnable?): OCInclusionContext? {
    if (configuration == null) {
      return null
    }
    return ModuleMapSymbolBuilder.createSignatureContext(configuration).derive().also {
      it.impatientRescheduling = impatientRescheduling
    }
  }

  private fun processDependencies(modules: ModuleMapModules, configuration: OCResolveConfiguration?) {
    modules.getModules().forEach { processDepsRecursively(it, configuration) }
  }

  /**
   * The return value of getDependencies is discarded; the call is made for each module and,
   * depth-first, for every submodule below it.
   */
  private fun processDepsRecursively(module: ModuleMapSymbol, configuration: OCResolveConfiguration?) {
    module.getDependencies(configuration);
    module.subModules.values.forEach { processDepsRecursively(it, configuration) }
  }

  /**
   * Both include and internal headers are registered; a header listed by several modules collects
   * one entry per module in its FilePack.
   */
  fun addHeaders(module: ModuleMapSymbol, signature: ModuleMapSignature, headers: Iterable<VirtualFile>) {
    val item = ModuleAndSignature(signature, module)
    headers.forEach { vFile ->
      headerCache.getOrPut(vFile) { createFilePack() }.add(item)
    }
  }

  /**
   * Open so subclasses can supply another FilePack implementation for headerCache.
   */
  open fun createFilePack(): FilePack = FilePackImpl()

  private fun cacheHeaders(moduleMap: ModuleMap) {
    val signature = moduleMap.signature
    moduleMap.getModules().forEach { module ->
      addHeaders(module, signature, Iterables.concat(module.includeHeaders, module.internalHeaders))
    }
  }

  /**
   * For each configuration, adds one configuration-bound descriptor per root, then a global
   * descriptor for each root not seen in an earlier configuration. Example: A with roots r1 and
   * r2, and B with r2 and r3, yields (A,r1), (A,r2), global (A,r1), global (A,r2), (B,r2), (B,r3),
   * global (B,r3).
   */
  override val descriptorsForInitialBuilding: List<ModuleMapDescriptor> get() {
    val result = mutableListOf<ModuleMapDescriptor>()
    val usedSearchRoot = mutableSetOf<HeadersSearchRoot>()
    val workspace = OCWorkspace.getInstance(project)
    workspace.configurations.forEach { configuration ->
      val cache = cacheFor(configuration)

      result.addAll(getConfigurationDescriptorsForInitialBuilding(configuration))

      cache.headerSearchRoots.forEach { root ->
        if (usedSearchRoot.add(root)) {
          result.add(ModuleMapDescriptor(configuration, root, true))
        }
      }
    }
    return result
  }

  internal fun getConfigurationDescriptorsForInitialBuilding(configuration: OCResolveConfiguration): List<ModuleMapDescriptor> {
    return cacheFor(configuration).headerSearchRoots.map { ModuleMapDescriptor(configuration, it, false) }
  }

  /**
   * The default delegates nowhere; a non-null result makes buildDeclaredModules reuse that
   * configuration's modules for the root.
   */
  open fun findDelegatingConfiguration(root: HeadersSearchRoot, configuration: OCResolveConfiguration): OCResolveConfiguration? {
    return null
  }

  /**
   * Used while the manager is disabled; every query answers with empty results.
   */
  private object EmptyCache : ModuleMapManager.Cache {
    override val modules: ModuleMapModules get() = ModuleMapModules.EMPTY
    override fun getModules(root: HeadersSearchRoot): ModuleMapModules = ModuleMapModules.EMPTY
    override val headerSearchRoots: List<HeadersSearchRoot> get() = emptyList()
    override fun getModuleMap(root: HeadersSearchRoot): ModuleMap? = null
  }

  /**
   * The configuration is null for the global cache, which then aggregates the roots of all
   * workspace configurations.
   */
  internal inner class CacheImpl(private val configuration: OCResolveConfiguration?) : ModuleMapManager.Cache {
    private val modulesCache = ContainerUtil.createConcurrentSoftMap<HeadersSearchRoot, ModuleMapModules>()

    override val modules: ModuleMapModules by lazy { buildModuleMapModules() }
    override fun getModules(root: HeadersSearchRoot): ModuleMapModules = getModules(root, null, null)

    /**
     * computeIfAbsent keeps the first result per root, so the session and inclusion context of
     * later callers are ignored once a root is cached.
     */
    fun getModules(root: HeadersSearchRoot, serializationSession: SerializationSession?, inclusionContext: OCInclusionContext?): ModuleMapModules {
      return modulesCache.computeIfAbsent(root) { buildDeclaredModules(root, serializationSession, inclusionContext) }
    }

    override val headerSearchRoots: List<HeadersSearchRoot> by lazy { buildHeaderSearchRootCache() }

    private fun buildDeclaredModules(
      root: HeadersSearchRoot,
      serializationSession: SerializationSession?,
      inclusionContext: OCInclusionContext?
    ): ModuleMapModules {
      ProgressManager.checkCanceled()

      // Delegated modules come from the other configuration's cache and are built without this
      // call's session or inclusion context.
      configuration?.let { findDelegatingConfiguration(root, configuration)?.let { return cacheFor(it).getModules(root) } }

      getModuleMap(root, serializationSession, inclusionContext)?.let {
        return ModuleMapModulesBuilder().apply {
          add(it.getModules())
        }.build()
      }

      return ModuleMapModules.EMPTY
    }

    private fun buildHeaderSearchRootCache(): List<HeadersSearchRoot> {
      // The global branch unions every configuration's roots, drops duplicates and removes
      // redundant synthetic roots across configurations.
      return configuration?.let {
        buildHeaderSearchRootsForConfiguration(it)
      } ?: run {
        val workspace = OCWorkspace.getInstance(project)
        workspace.configurations
          .asSequence()
          .flatMap { cacheFor(it).headerSearchRoots.asSequence() }
          .distinct()
          .toMutableSet()
          .also { filterOutDuplicatingSyntheticIncludedHeadersRoots(it) }
          .toList()
      }
    }

    /**
     * Merges the modules of the same roots that headerSearchRoots yields, building each root's
     * modules through getModules and its per-root cache.
     */
    private fun buildModuleMapModules(): ModuleMapModules {
      val moduleBuilder = ModuleMapModulesBuilder()
      val searchRoots = configuration?.let { config ->
        getConfigurationDescriptorsForInitialBuilding(config).map { it.headersSearchRoot }
      } ?: run {
        val workspace = OCWorkspace.getInstance(project)
        workspace.configurations
          .asSequence()
          .flatMap { config -> getConfigurationDescriptorsForInitialBuilding(config).asSequence() }
          .map { it.headersSearchRoot }
          .distinct()
          .toMutableSet()
          .also { filterOutDuplicatingSyntheticIncludedHeadersRoots(it) }
          .toList()
      }
      for (root in searchRoots) {
        moduleBuilder.add(getModules(root))
      }
      return moduleBuilder.build()
    }

    /**
     * First collects each root the configuration declares for any language kind, plus the header
     * roots contained in Apple frameworks, deduplicated. It then appends the possible module map
     * locations of those frameworks and the provider's extra roots, skipping anything already
     * present.
     */
    private fun buildHeaderSearchRootsForConfiguration(configuration: OCResolveConfiguration): MutableList<HeadersSearchRoot> {
      val result = ArrayList<HeadersSearchRoot>()
      allLanguageKinds
        .asSequence()
        .flatMap { configuration.getHeaderSearchRoots(it).asSequence() }
        .flatMap {
          sequenceOf(it.headersSearchRoot) + (it.headersSearchRoot as? AppleFramework)?.containedHeaderRoots?.asSequence().orEmpty()
        }
        .toMutableSet()
        .also { filterOutDuplicatingSyntheticIncludedHeadersRoots(it) }
        .also {
          result.addAll(it)
        }

      // Adds a root only if it is not collected yet
      val processor: (HeadersSearchRoot) -> Unit = { root ->
        if (!result.contains(root)) {
          result.add(root)
        }
      }
      allLanguageKinds
        .asSequence()
        .mapNotNull { configuration.getHeaderSearchRoots(it) }
        .flatMap { it.asSequence() }
        .filter { it.headersSearchRoot is AppleFramework }
        .map { it.headersSearchRoot }
        .distinct()
        .map { getPossibleModuleMapLocations(it) }
        .forEach { locations -> locations.forEach { processor(it) } }

      ModuleMapSearchRootProvider.getExtraHeaderSearchRoots(configuration).forEach {
        processor(it)
      }
      return result
    }

    /**
     * Groups included-header roots by directory. Where a group has a non-synthetic root, its
     * synthetic roots are removed; a group of only synthetic roots is kept whole. Example:
     * synthetic s and real r on the same directory leave only r.
     */
    private fun filterOutDuplicatingSyntheticIncludedHeadersRoots(roots: MutableSet<HeadersSearchRoot>) {
      roots.asSequence().filterIsInstance<IncludedHeadersRoot>().groupBy { it.virtualFile }.forEach { (_, curRoots) ->
        if (curRoots.size == 1) return@forEach
        ProgressManager.checkCanceled()
        if (curRoots.find { !it.isSynthetic } != null) {
          for (root in curRoots) {
            if (root.isSynthetic) {
              roots.remove(root)
            }
          }
        }
      }
    }

    internal fun getPossibleModuleMapLocations(headersSearchRoot: HeadersSearchRoot): Collection<HeadersSearchRoot> {
      return moduleMapLocationsCache.computeIfAbsent(headersSearchRoot) {
        buildPossibleModuleMapLocations(it)
      }
    }

    /**
     * Logging happens only at trace level; the result comes from the root itself.
     */
    internal fun buildPossibleModuleMapLocations(headersSearchRoot: HeadersSearchRoot): Collection<HeadersSearchRoot> {
      if (ModuleMapLog.LOG.isTraceEnabled) {
        ModuleMapLog.LOG.trace("Collecting possible module map locations for ${getSearchRootPath(headersSearchRoot)}")
      }
      val possibleLocations = headersSearchRoot.getPossibleModuleMapLocations()
      if (ModuleMapLog.LOG.isTraceEnabled) {
        possibleLocations.forEach { location ->
          ModuleMapLog.LOG.trace("  found possible location ${getSearchRootPath(location)}")
        }
      }
      return possibleLocations
    }

    /**
     * Falls back to the root's name when it has no backing virtual file.
     */
    private fun getSearchRootPath(searchRoot: HeadersSearchRoot): String {
      return searchRoot.virtualFile?.path ?: searchRoot.name
    }

    override fun getModuleMap(root: HeadersSearchRoot): ModuleMap? = getModuleMap(root, null, null)

    /**
     * Returns the map already stored for this configuration, or builds one, indexes its headers
     * and stores it with cacheOrGet. When another thread stored first, cacheOrGet decides which
     * map is returned. EmptyModuleMapImpl lets an empty result be cached while callers still see
     * null.
     */
    private fun getModuleMap(
      root: HeadersSearchRoot,
      serializationSession: SerializationSession?,
      inclusionContext: OCInclusionContext?
    ): ModuleMap? {
      val pack = getPack(root)
      if (!pack.hasModuleMaps) {
        return null
      } else {
        pack.getModuleMap(configuration) ?: run {
          buildModuleMap(root, serializationSession, inclusionContext).let {
            cacheHeaders(it)
            pack.cacheOrGet(configuration, it)
          }
        }
      }.let { return if (it === EmptyModuleMapImpl) null else it }
    }

    /**
     * The overload without a receiver runs inside a read action, and its result is cast to
     * ModuleMap.
     */
    private fun buildModuleMap(root: HeadersSearchRoot, serializationSession: SerializationSession?, inclusionContext: OCInclusionContext?) =
      ApplicationManager.getApplication().runReadAction(Computable {
        buildModuleMap(root, configuration, serializationSession, inclusionContext)
      }) as ModuleMap
  }

  /**
   * Project-wide packs in ModuleMapCache are not touched here; only this manager's caches, the
   * header index and the location cache are reset.
   */
  fun clearCache() {
    _globalCache = null
    headerCache = ConcurrentHashMap<VirtualFile, FilePack>()
    moduleMapLocationsCache.clear()
    OCWorkspace.getInstance(project).configurations.forEach { config ->
      config.putUserData(CACHE_KEY, null)
    }
  }

  /**
   * Checks for cancellation first, so callers inside cancellable work can be interrupted here.
   */
  override fun isEnabled(): Boolean {
    ProgressManager.checkCanceled()
    return enabled && ModuleMapManagerRequestor.shouldBuildModuleMaps(project)
  }

  internal fun isEnabled(root: HeadersSearchRoot, configuration: OCResolveConfiguration?): Boolean {
    ProgressManager.checkCanceled()
    return enabled && ModuleMapManagerRequestor.shouldBuildModuleMap(root, configuration)
  }

  companion object {
    private val CACHE_KEY = Key.create<ModuleMapManager.Cache>("CACHE_KEY")
    /**
     * Read once when the class loads; every configuration's roots are gathered over this fixed
     * list of language kinds.
     */
    private val allLanguageKinds: List<OCLanguageKind> = OCLanguageKindProvider.getAllLanguageKinds()
  }
}
