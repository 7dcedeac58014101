// Stand-in for the Swift module engine's SwiftModuleManagerBase: the per-project cache of Swift modules by configuration and name; no engine reads library modules here.
package com.jetbrains.swift.codeinsight.resolve

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.Pair
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.codeinsight.resolve.module.SdkInfo
import java.util.concurrent.ConcurrentHashMap

abstract class SwiftModuleManagerBase(protected val myProject: Project) : SwiftModuleManager() {
  private val modules = ConcurrentHashMap<Pair<OCResolveConfiguration, String>, Any>()
  private val none = Any()

  protected abstract fun createSdkInfoModificationTracker(project: Project): ModificationTracker

  /** Configurations with the module names whose symbols are built ahead. */
  abstract fun getModulesToBuildSymbols(): List<Pair<OCResolveConfiguration, List<String>>>

  /** The module of the name in the configuration, created once and kept until the cache is invalidated. */
  override fun getModule(configuration: OCResolveConfiguration, moduleName: String, forceModuleReadingIfUnknown: Boolean): SwiftModule? {
    val key = Pair.create(configuration, moduleName)
    modules[key]?.let { return it as? SwiftModule }
    val module = createModule(configuration, moduleName, forceModuleReadingIfUnknown)
    modules[key] = module ?: none
    return module
  }

  /** The configuration's source module when it has the name, else the library module of the name. */
  protected open fun createModule(configuration: OCResolveConfiguration, moduleName: String, forceModuleReadingIfUnknown: Boolean): SwiftModule? {
    val source = getSourceModule(configuration)
    if (source != null && source.name == moduleName) return source
    return readLibraryModule(configuration, moduleName)
  }

  /** The engine reads the library's interface files; none here. */
  protected open fun readLibraryModule(configuration: OCResolveConfiguration, moduleName: String): SwiftModule? = null

  /** The engine computes the configuration's SDK; none here. */
  fun getSdkInfo(configuration: OCResolveConfiguration): SdkInfo? = null

  fun invalidateModuleCache() {
    modules.clear()
  }
}
