/*
 * Declares the project-level service that builds module maps and looks them up. Callers obtain it
 * through getInstance, which fetches the project service registered for this interface. Lookups go
 * through a Cache, chosen either per resolve configuration via cacheFor or through globalCache,
 * which exposes modules grouped by header search root. Builds are driven by ModuleMapDescriptor
 * items, with descriptorsForInitialBuilding listing the first batch.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.modulemap.ModuleMapModules
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.symbols.symtable.ModuleMapDescriptor
import com.jetbrains.cidr.lang.symbols.symtable.serialization.SerializationSession
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import kotlin.jvm.JvmStatic

interface ModuleMapManager {

  /**
   * Gives a view of the module maps visible under a set of header search roots.
   */
  interface Cache {
    fun getModules(root: HeadersSearchRoot): ModuleMapModules

    val modules: ModuleMapModules

    /**
     * Delegates the name lookup to the aggregated modules and returns null when no module has that
     * name.
     */
    fun findModule(moduleName: String): ModuleMapSymbol? =
      modules.getModule(moduleName)

    val headerSearchRoots: List<HeadersSearchRoot>

    fun getModuleMap(root: HeadersSearchRoot): ModuleMap?
  }

  fun isEnabled(): Boolean

  /**
   * The configuration may be null, and a cache is still returned in that case.
   */
  fun cacheFor(configuration: OCResolveConfiguration?): Cache

  val globalCache: Cache

  fun findModule(header: VirtualFile, configuration: OCResolveConfiguration): ModuleMapSymbol?

  fun hasModuleMap(root: HeadersSearchRoot): Boolean

  /**
   * Builds a single descriptor's module, writing through the given serialization session; the
   * optional Runnable is passed along for rescheduling.
   */
  fun buildModule(
    item: ModuleMapDescriptor,
    impatientRescheduling: Runnable?,
    session: SerializationSession
  )

  fun buildDependencies(
    item: ModuleMapDescriptor,
    impatientRescheduling: Runnable?,
    session: SerializationSession
  )

  val descriptorsForInitialBuilding: List<ModuleMapDescriptor>

  companion object {
    @JvmStatic
    @JvmName("getInstance")
    fun getInstance(project: Project): ModuleMapManager {
      return project.getService(ModuleMapManager::class.java)
    }
  }
}
