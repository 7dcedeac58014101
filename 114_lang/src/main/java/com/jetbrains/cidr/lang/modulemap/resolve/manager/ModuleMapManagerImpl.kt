/*
 * Keeps module map caches per configuration and for the whole project, and builds module maps and
 * their dependencies from descriptors. Each configuration's cache lives in its user data under
 * CACHE_KEY, and the configuration-less cache lives in a volatile field. Both are created lazily
 * and become EmptyCache when allowed-module handling is disabled. obtainModules picks the cache
 * for a descriptor, sets up an inclusion context and builds the map, and both buildModule and
 * buildDependencies call it. A message on the allowed-modules invalidation topic clears every
 * cache, and the next lookup then creates fresh ones.
 */
package com.jetbrains.cidr.lang.modulemap.resolve.manager

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.modulemap.AllowedModules
import com.jetbrains.cidr.lang.modulemap.ModuleMapRoot
import com.jetbrains.cidr.lang.modulemap.ModuleMapUtil
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapCache
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.symbols.symtable.building.ModuleMapDescriptor
import com.jetbrains.cidr.lang.symbols.symtable.serialization.SerializationSession
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace

internal class ModuleMapManagerImpl(val project: Project) : ModuleMapManager {
  companion object {
    private val CACHE_KEY: Key<ModuleMapManager.Cache> = Key.create("CACHE_KEY")

    /**
     * Matching is by identity, so a configuration is kept only when its cache resolves the name to
     * this exact symbol instance, not to another module with the same name.
     */
    fun findModuleConfigurations(module: ModuleMapSymbol, project: Project): List<OCResolveConfiguration> {
      val moduleMapManager = ModuleMapManager.getInstance(project)
      val moduleName = module.moduleName
      return OCWorkspace.getInstance(project).configurations.filter {
        moduleMapManager.cacheFor(it).findModule(moduleName) === module
      }
    }

    /**
     * Each matching configuration contributes one pair for every root whose cached map contains
     * the module, and roots with no cached map are skipped. For example, the pairs (A, r1), (B,
     * r1) and (B, r2) give r1 -> [A, B] and r2 -> [B].
     */
    fun findModuleMapRoot(module: ModuleMapSymbol, project: Project): Map<ModuleMapRoot, List<OCResolveConfiguration>> {
      val configurations = findModuleConfigurations(module, project)

      val moduleMapManager = ModuleMapManager.getInstance(project)
      val roots = configurations.flatMap { cfg ->
        val cache = moduleMapManager.cacheFor(cfg)
        cache.moduleMapRoots.mapNotNull {
          val moduleMap = cache.getModuleMap(it) ?: return@mapNotNull null
          if (moduleMap.modules.contains(module)) {
            cfg to it
          } else {
            null
          }
        }
      }
      return roots.groupBy({ it.second }, { it.first })
    }
  }


  init {
    val connection = project.messageBus.connect()
    // Any change to the allowed module set drops all caches through clearCache.
    connection.subscribe(AllowedModules.INVALIDATION_TOPIC, Runnable {
      clearCache()
    })
  }

  @Volatile
  private var _globalCache: ModuleMapManager.Cache? = null

  override fun cacheFor(configuration: OCResolveConfiguration?): ModuleMapManager.Cache {
    if (configuration == null) {
      return globalCache
    }

    // putUserDataIfAbsent returns whichever cache was stored first, so if two callers race, both
    // end up using the same cache for a configuration.
    configuration.getUserData(CACHE_KEY)?.let { return it }
    return configuration.putUserDataIfAbsent(CACHE_KEY, newCache(configuration))
  }

  override val globalCache: ModuleMapManager.Cache
    get() {
      // Created on first access and kept until clearCache resets the field to null.
      return _globalCache ?: newCache(null).also { _globalCache = it }
    }

  /**
   * The enabled check comes first, so while handling is off, both global and per-configuration
   * lookups get EmptyCache, and that value stays stored until the next clearCache.
   */
  private fun newCache(configuration: OCResolveConfiguration?) = when {
    !AllowedModuleHandler.isEnabled(project) -> EmptyCache
    configuration != null -> CacheImpl(configuration)
    else -> GlobalCache(project)
  }

  override fun hasModuleMap(root: ModuleMapRoot): Boolean =
    ModuleMapCache.getInstance(project).getPack(root).hasModuleMapFile

  override fun findModule(header: VirtualFile, configuration: OCResolveConfiguration): ModuleMapSymbol? {
    return ModuleMapHeaderCache.getInstance(project).findModule(header, configuration)
  }

  override fun buildModule(item: ModuleMapDescriptor, impatientRescheduling: Runnable?, session: SerializationSession) {
    obtainModules(item, session, impatientRescheduling)
  }

  /**
   * Returns null when the root has no module map file. A global descriptor builds into the global
   * cache with no inclusion context, while any other descriptor uses its configuration's cache and
   * a derived context.
   */
  private fun obtainModules(item: ModuleMapDescriptor, session: SerializationSession, impatientRescheduling: Runnable?): ModuleMap? {
    val root = item.moduleMapRoot
    if (!hasModuleMap(root)) return null

    val configuration = if (item.isForGlobal) null else item.configuration

    val cache = cacheFor(configuration)
    val context = setupInclusionContext(configuration, impatientRescheduling)
    return cache.getModuleMap(root, session = session, context = context, shouldVisitHeaders = true)
  }

  override fun buildDependencies(item: ModuleMapDescriptor, impatientRescheduling: Runnable?, session: SerializationSession) {
    val modules = obtainModules(item, session, impatientRescheduling) ?: return
    // Dependencies are requested with item.configuration even for a global descriptor whose map
    // came from the global cache.
    processDependencies(modules, item.configuration)
  }

  private fun setupInclusionContext(configuration: OCResolveConfiguration?,
                                    impatientRescheduling: Runnable?): OCInclusionContext? {
    if (configuration == null) return null
    // The rescheduling callback is set on a derived context, not on the signature context itself.
    return ModuleMapUtil.createSignatureContext(configuration).derive().apply {
      setImpatientRescheduling(impatientRescheduling)
    }
  }

  private fun processDependencies(modules: ModuleMap, configuration: OCResolveConfiguration?) {
    ModuleMapUtil.allModules(modules).forEach {
      // Dependencies are computed only for modules whose names are in the allowed set; every other
      // module in the map is left alone.
      if (it.moduleName in AllowedModules.getAllowedModules()) it.getDependencies(configuration)
    }
  }

  override fun getDescriptorsForInitialBuilding(): List<ModuleMapDescriptor> {
    val allModuleMapRoots = mutableListOf<ModuleMapDescriptor>()

    val configurations = OCWorkspace.getInstance(project).configurations
    val handledModuleMapRoots = mutableSetOf<ModuleMapRoot>()
    val moduleMapManagerHelper = ModuleMapManagerHelper.getInstance()

    // For configurations A and B that share root r, A adds (A, r, local) and (A, r, global), and B
    // adds only (B, r, local).
    for (configuration in configurations) {
      val cache = cacheFor(configuration)
      for (root in cache.moduleMapRoots) {
        // A delegated root gets no descriptor at all for this configuration, neither local nor
        // global.
        if (moduleMapManagerHelper.findDelegatingConfiguration(root, configuration) != null) continue

        allModuleMapRoots.add(ModuleMapDescriptor(configuration, root, isForGlobal = false))
        // the global descriptor of a root is added only once, with the first configuration that has it
        if (handledModuleMapRoots.add(root)) {
          allModuleMapRoots.add(ModuleMapDescriptor(configuration, root, isForGlobal = true))
        }
      }
    }

    return allModuleMapRoots
  }

  /**
   * Also clears the header and location caches and removes each current configuration's cached
   * entry. Configurations that are no longer in the workspace keep their old entry.
   */
  override fun clearCache() {
    ModuleMapHeaderCache.getInstance(project).clear()
    ModuleMapLocationCache.getInstance(project).clear()
    _globalCache = null
    OCWorkspace.getInstance(project).configurations.forEach { cfg ->
      cfg.putUserData(CACHE_KEY, null)
    }
  }
}
