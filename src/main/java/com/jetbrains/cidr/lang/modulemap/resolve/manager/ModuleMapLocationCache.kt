package com.jetbrains.cidr.lang.modulemap.resolve.manager

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.containers.CollectionFactory
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.ModuleMapRoot
import com.jetbrains.cidr.lang.modulemap.getPossibleModuleMapLocations
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import java.util.concurrent.ConcurrentMap

/**
 * One instance per project, reached through getInstance, so every caller in a project shares one
 * cache.
 */
@Service(Service.Level.PROJECT)
internal class ModuleMapLocationCache {
  companion object {
    fun getInstance(project: Project): ModuleMapLocationCache = project.service()
  }

  /**
   * Soft map: entries can be dropped under memory pressure and are then rebuilt on the next
   * request. Lookup goes by ModuleMapRoot equality.
   */
  private val moduleMapLocationsCache: ConcurrentMap<ModuleMapRoot, Collection<HeadersSearchRoot>> = CollectionFactory.createConcurrentSoftMap()

  /**
   * The first call for a root builds and stores the collection from its root search path; later
   * calls get that stored collection until clear runs or the entry is dropped.
   */
  fun getPossibleModuleMapLocations(moduleMapRoot: ModuleMapRoot): Collection<HeadersSearchRoot> =
    moduleMapLocationsCache.computeIfAbsent(moduleMapRoot) { buildPossibleModuleMapLocations(it.root) }

  private fun buildPossibleModuleMapLocations(headersSearchRoot: HeadersSearchRoot): Collection<HeadersSearchRoot> {
    // The guard keeps path strings from being built when trace logging is off.
    if (ModuleMapLog.LOG.isTraceEnabled) {
      ModuleMapLog.LOG.trace("Collecting possible module map locations for ${getSearchRootPath(headersSearchRoot)}")
    }
    // The search itself happens in the extension function; this class only logs and caches its
    // result.
    val result = headersSearchRoot.getPossibleModuleMapLocations()
    if (ModuleMapLog.LOG.isTraceEnabled) {
      result.forEach { ModuleMapLog.LOG.trace("  found possible location ${getSearchRootPath(it)}") }
    }
    return result
  }

  /**
   * Falls back to the root's name when there is no virtual file.
   */
  private fun getSearchRootPath(headersSearchRoot: HeadersSearchRoot): String =
    headersSearchRoot.virtualFile?.path ?: headersSearchRoot.name

  /**
   * Drops every entry, so the next lookup for any root recomputes its locations.
   */
  fun clear() {
    moduleMapLocationsCache.clear()
  }
}
