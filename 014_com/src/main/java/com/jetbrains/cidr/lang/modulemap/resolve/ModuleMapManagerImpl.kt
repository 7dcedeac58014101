/*
 * Builds and caches the module map modules a resolve configuration can see, both per header search
 * root and merged across all roots. Header search roots come from each language kind's compiler
 * settings and from any -fmodule-map-file switches, and each root is expanded into its possible
 * module map locations. Results are stored as user data on the configuration, or on a shared
 * project-wide holder when no configuration is given. A workspace change clears these caches on
 * the shared holder and on each current configuration, and a static override can force the enabled
 * check for every call.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.messages.MessageBus
import com.jetbrains.cidr.lang.OCLanguageKindProvider
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.ModuleMapModules
import com.jetbrains.cidr.lang.modulemap.ModuleMapModulesBuilder
import com.jetbrains.cidr.lang.symbols.symtable.SerializationSession
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import java.io.File
import java.util.concurrent.ConcurrentMap
import kotlin.jvm.JvmStatic

class ModuleMapManagerImpl(val project: Project, messageBus: MessageBus) : ModuleMapManager() {
  private val messageBusConnection = messageBus.connect()
  private val globalCache: UserDataHolderEx = UserDataHolderBase()

  private val allLanguageKinds = OCLanguageKindProvider.getAllLanguageKinds()

  private val MODULES_CACHE_KEY = Key<ConcurrentMap<HeadersSearchRoot, ModuleMapModules>>("MODULES_CACHE")
  private val MODULE_MAP_LOCATIONS_CACHE_KEY = Key<ConcurrentMap<HeadersSearchRoot, Collection<HeadersSearchRoot>>>("MODULE_MAP_LOCATIONS_CACHE")
  private val ALL_MODULES_CACHE_KEY = Key<ModuleMapModules>("ALL_MODULES_CACHE")
  /**
   * This key is used on the shared holder for the union across configurations and on each
   * configuration for that configuration's own roots.
   */
  private val HEADER_SEARCH_ROOTS_CACHE_KEY = Key<List<HeadersSearchRoot>>("HEADER_SEARCH_ROOTS_CACHE")

  init {
    messageBusConnection.subscribe(
      OCWorkspaceListener.TOPIC,
      object : OCWorkspaceListener {
        override fun workspaceChanged(event: OCWorkspaceListener.OCWorkspaceEvent) {
          clearCache()
        }
      }
    )
  }

  /**
   * With a null configuration the merged result is cached on the shared holder, and the roots come
   * from every workspace configuration.
   */
  override fun getModules(configuration: OCResolveConfiguration?): ModuleMapModules {
    if (!isEnabled(configuration?.project)) {
      return ModuleMapModules.EMPTY
    }
    return cacheOrGet(configuration?.dataHolder ?: globalCache, ALL_MODULES_CACHE_KEY) {
      val result = ModuleMapModulesBuilder()
      for (root in getHeaderSearchRoots(configuration)) {
        result.add(getModules(configuration, root))
      }
      result.build()
    }
  }

  override fun getModules(configuration: OCResolveConfiguration?, root: HeadersSearchRoot): ModuleMapModules {
    return getModules(configuration, root, serializationSession = null)
  }

  override fun getModules(
    configuration: OCResolveConfiguration?,
    root: HeadersSearchRoot,
    serializationSession: SerializationSession?
  ): ModuleMapModules {
    if (!isEnabled(root, configuration)) {
      return ModuleMapModules.EMPTY
    }

    // putUserDataIfAbsent returns the map that is already stored if one exists, so concurrent
    // callers end up sharing a single map.
    val modulesCache = configuration.dataHolder.putUserDataIfAbsent(MODULES_CACHE_KEY, ContainerUtil.createConcurrentSoftMap())

    // computeIfAbsent scans each root at most once per map, until clearCache drops the map.
    return modulesCache.computeIfAbsent(root) {
      // Check since collectDeclaredModules could take a while to execute
      ProgressManager.checkCanceled()
      root.collectDeclaredModules(configuration, serializationSession)
    }
  }

  override fun getHeaderSearchRoots(configuration: OCResolveConfiguration?): List<HeadersSearchRoot> {
    if (!isEnabled(configuration?.project)) {
      return emptyList()
    }

    if (configuration != null) {
      return getHeaderSearchRootsForConfiguration(configuration)
    } else {
      val workspace = OCWorkspace.getInstance(project)
      // The LinkedHashSet removes duplicates and keeps first-seen order: configurations with roots
      // [r1, r2] and [r2, r3] give [r1, r2, r3].
      return cacheOrGet(globalCache, HEADER_SEARCH_ROOTS_CACHE_KEY) {
        val result = LinkedHashSet<HeadersSearchRoot>()
        workspace.configurations.forEach {
          result += getHeaderSearchRootsForConfiguration(it)
        }
        result.toList()
      }
    }
  }

  private fun getHeaderSearchRootsForConfiguration(configuration: OCResolveConfiguration): List<HeadersSearchRoot> {
    // The configuration itself serves as the user data holder, matching the dataHolder extension
    // below.
    return cacheOrGet(configuration, HEADER_SEARCH_ROOTS_CACHE_KEY) {
      val list = mutableListOf<HeadersSearchRoot>()
      fun processHeadersSearchRoot(root: HeadersSearchRoot) {
        ProgressManager.checkCanceled()
        list += getPossibleModuleMapLocations(root)
      }

      // Distinct removes a root shared by several language kinds before expansion, but the
      // expanded locations of different roots can still repeat in the list.
      allLanguageKinds
        .flatMap { kind -> configuration.getCompilerSettings(kind).headersSearchRoots.allRoots }
        .distinct()
        .forEach(::processHeadersSearchRoot)

      // Switches are read under a read action. The raw switch -fmodule-map-file="/a/b.modulemap"
      // loses its prefix, is unquoted to /a/b.modulemap and becomes a ModuleMapRoot.
      allLanguageKinds.mapNotNull {
          ApplicationManager.getApplication().runReadAction(Computable { configuration.getCompilerSettings(it).compilerSwitches })
        }
        .flatMap { it.getList(CidrCompilerSwitches.Format.RAW) }
        .filter { it.startsWith("-fmodule-map-file=") }
        .map { StringUtil.unquoteString(it.removePrefix("-fmodule-map-file=")) }
        .distinct()
        .map { File(it) }
        .map { moduleMapFile -> ModuleMapRoot(project, moduleMapFile) }
        .forEach(::processHeadersSearchRoot)

      list
    }
  }

  internal fun getPossibleModuleMapLocations(headersSearchRoot: HeadersSearchRoot): Collection<HeadersSearchRoot> {
    // Location expansions are cached on the shared holder no matter which configuration asks, so
    // every configuration reuses them.
    val cache = globalCache.putUserDataIfAbsent(MODULE_MAP_LOCATIONS_CACHE_KEY, ContainerUtil.createConcurrentSoftMap())
    return cache.computeIfAbsent(headersSearchRoot) {
      // The trace checks avoid building log strings and walking the locations when tracing is off.
      if (ModuleMapLog.LOG.isTraceEnabled) {
        ModuleMapLog.LOG.trace("Collecting possible module map locations for ${getSearchRootPath(headersSearchRoot)}")
      }
      val possibleLocations = headersSearchRoot.possibleModuleMapLocations
      if (ModuleMapLog.LOG.isTraceEnabled) {
        possibleLocations.forEach {
          ModuleMapLog.LOG.trace("  found possible location ${getSearchRootPath(it)}")
        }
      }
      possibleLocations
    }
  }

  private fun getSearchRootPath(headersSearchRoot: HeadersSearchRoot): String {
    // Falls back to the root's name when it has no virtual file.
    return headersSearchRoot.virtualFile?.path ?: headersSearchRoot.name
  }

  /**
   * Maps a null configuration to the shared holder, so per-root caching still works without a
   * configuration.
   */
  private val OCResolveConfiguration?.dataHolder: UserDataHolderEx
    get() {
      return this ?: globalCache
    }

  fun clearCache() {
    fun UserDataHolderEx.eraseCache() {
      putUserData(MODULES_CACHE_KEY, null)
      putUserData(ALL_MODULES_CACHE_KEY, null)
      putUserData(HEADER_SEARCH_ROOTS_CACHE_KEY, null)
      putUserData(MODULE_MAP_LOCATIONS_CACHE_KEY, null)
    }

    globalCache.eraseCache()
    // Only configurations in the workspace at the moment of the call are cleared.
    for (configuration in OCWorkspace.getInstance(project).configurations) {
      configuration.dataHolder.eraseCache()
    }
  }

  companion object {
    /**
     * Null defers to ModuleMapManagerRequestor; true or false overrides both isEnabled checks for
     * all projects and roots.
     */
    private var ourIsEnabled: Boolean? = null

    fun isEnabled(project: Project?): Boolean {
      ProgressManager.checkCanceled()
      return ourIsEnabled ?: ModuleMapManagerRequestor.shouldBuildModuleMaps(project)
    }

    fun isEnabled(root: HeadersSearchRoot, configuration: OCResolveConfiguration?): Boolean {
      ProgressManager.checkCanceled()
      return ourIsEnabled ?: ModuleMapManagerRequestor.shouldBuildModuleMap(root, configuration)
    }

    @JvmStatic
    fun setEnabled(value: Boolean?) {
      ourIsEnabled = value
    }

    private fun <T : Any> cacheOrGet(dataHolder: UserDataHolderEx, key: Key<T>, calculator: () -> T): T {
      // Check-then-compute without a lock means two threads may both run the calculator, but
      // putUserDataIfAbsent keeps whichever value was stored first and both return it.
      return dataHolder.getUserData(key) ?: run {
        val result = calculator()
        dataHolder.putUserDataIfAbsent(key, result) ?: result
      }
    }
  }

}
