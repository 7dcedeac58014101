/*
 * Lazily builds and holds module map data for one resolve configuration: the list of module map
 * roots, the modules merged from each enabled root's module map, and per-root module map lookup.
 * Lookup first asks the project-wide pack for a map cached under this configuration. If none is
 * cached, it can reuse the map of a delegating configuration on the same platform, and otherwise
 * builds a map and stores it in the pack. Subclasses supply the configuration, the project and the
 * root list.
 */
package com.jetbrains.cidr.lang.modulemap.resolve.manager

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.modulemap.ModuleMapModules
import com.jetbrains.cidr.lang.modulemap.ModuleMapModulesBuilder
import com.jetbrains.cidr.lang.modulemap.ModuleMapRoot
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapPlatformTypeProvider
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapCache
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPack
import com.jetbrains.cidr.lang.modulemap.symbols.impl.NoModuleMap
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.symbols.symtable.serialization.SerializationSession
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

internal abstract class CacheBase() : ModuleMapManager.Cache {
  protected abstract val configuration: OCResolveConfiguration?
  protected abstract val project: Project
  /**
   * Each value is computed once, on first access. Building the modules reads getModuleMapRoots, so
   * the first getModules call also triggers building the roots.
   */
  private val modulesLazy = lazy { buildModuleMapModules() }
  private val moduleMapRootsLazy = lazy { buildModuleMapRootCache() }

  override fun getModules() = modulesLazy.value

  override fun getModuleMapRoots() = moduleMapRootsLazy.value

  protected abstract fun buildModuleMapRootCache(): List<ModuleMapRoot>

  /**
   * Only roots enabled for this configuration contribute. Roots without a module map file, or
   * whose lookup ends in the no-map marker, are dropped by mapNotNull.
   */
  private fun buildModuleMapModules(): ModuleMapModules {
    return ModuleMapModulesBuilder()
      .also { result ->
        getModuleMapRoots().asSequence()
          .filter { AllowedModuleHandler.isEnabled(it.root, configuration) }
          .mapNotNull(::getModuleMap)
          .forEach { result.add(it.getModules()) }
      }
      .build()
  }

  override fun getModuleMap(
    root: ModuleMapRoot,
    serializationSession: SerializationSession?,
    inclusionContext: OCInclusionContext?,
    allowDelegatingModuleMap: Boolean,
  ): ModuleMap? {
    // A root with no module map file returns null at once, and nothing is built or cached for it.
    val pack = ModuleMapCache.getInstance(project).getPack(root).takeIf { it.hasModuleMapFile } ?: return null

    var moduleMap: ModuleMap? = pack.getModuleMap(configuration)
    if (moduleMap == null) {
      moduleMap = if (allowDelegatingModuleMap) findDelegatingModuleMap(root, serializationSession, inclusionContext) else null
      if (moduleMap == null) {
        moduleMap = buildModuleMap(pack, root, serializationSession, inclusionContext)
      }
    }

    // NoModuleMap.INSTANCE marks a cached or built absence of a map. It is turned into null, so
    // callers see a single "no map" value.
    return moduleMap.takeIf { it !== NoModuleMap.INSTANCE }
  }

  private fun buildModuleMap(
    pack: ModuleMapPack,
    root: ModuleMapRoot,
    serializationSession: SerializationSession?,
    inclusionContext: OCInclusionContext?,
  ): ModuleMap =
    ModuleMapManagerHelper.getInstance()
      .buildModuleMap(root, configuration, serializationSession, inclusionContext)
      .let { moduleMap ->
        pack.cacheOrGet(configuration, moduleMap).also { action ->
          if (action === moduleMap) {
            ModuleMapHeaderCache.getInstance(project).cacheHeaders(moduleMap)
          }
        }
      }

  // Falls back to the module map of the delegating configuration
  // when it targets the same platform as the current configuration.
  private fun findDelegatingModuleMap(
    root: ModuleMapRoot,
    serializationSession: SerializationSession?,
    inclusionContext: OCInclusionContext?,
  ): ModuleMap? {
    // The local copy shadows the nullable property. Without a configuration there is no
    // delegation.
    val configuration = configuration ?: return null
    val delegatingConfiguration =
      ModuleMapManagerHelper.getInstance().findDelegatingConfiguration(root, configuration) ?: return null

    val platform = ModuleMapPlatformTypeProvider.getPlatform(configuration)
    val delegatingPlatform = ModuleMapPlatformTypeProvider.getPlatform(delegatingConfiguration)
    // A map built for one platform is never reused by a configuration targeting another.
    if (platform != delegatingPlatform) {
      return null
    }

    val delegatingCache = ModuleMapManager.cacheForConfiguration(delegatingConfiguration)
    // Passing false stops the delegating cache from following its own delegate, so lookup goes at
    // most one level deep and cannot loop.
    return delegatingCache.getModuleMap(root, serializationSession, inclusionContext, allowDelegatingModuleMap = false)
  }
}
