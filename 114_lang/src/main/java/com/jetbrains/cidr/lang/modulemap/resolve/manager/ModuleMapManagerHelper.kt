/*
 * Provides an overridable service that builds a module map for a root and reports whether a root
 * is delegated to another configuration. By default, buildModuleMap forwards to the static
 * doBuildModuleMap and findDelegatingConfiguration reports no delegation, so a replacement service
 * can change either.
 */
package com.jetbrains.cidr.lang.modulemap.resolve.manager

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.jetbrains.cidr.lang.modulemap.ModuleMapRoot
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapSymbolBuilding
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.symbols.symtable.serialization.SerializationSession
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

open class ModuleMapManagerHelper {
  companion object {
    fun getInstance(): ModuleMapManagerHelper = service()

    /**
     * Runs the symbol builder inside a read action, passing the nullable configuration, session
     * and inclusion context straight through.
     */
    fun doBuildModuleMap(root: ModuleMapRoot, configuration: OCResolveConfiguration?,
                         serializationSession: SerializationSession?, inclusionContext: OCInclusionContext?): ModuleMap =
      runReadAction { ModuleMapSymbolBuilding.buildModuleMap(root.root, configuration, serializationSession, inclusionContext) }
  }

  /**
   * The default null means no root is delegated; getDescriptorsForInitialBuilding skips a root
   * only when this returns non-null.
   */
  open fun findDelegatingConfiguration(moduleMapRoot: ModuleMapRoot, configuration: OCResolveConfiguration): OCResolveConfiguration? = null

  open fun buildModuleMap(root: ModuleMapRoot, configuration: OCResolveConfiguration?,
                          serializationSession: SerializationSession?, inclusionContext: OCInclusionContext?): ModuleMap =
    ModuleMapManagerHelper.doBuildModuleMap(root, configuration, serializationSession, inclusionContext)
}
