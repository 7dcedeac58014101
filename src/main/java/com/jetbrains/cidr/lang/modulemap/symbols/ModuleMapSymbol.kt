package com.jetbrains.cidr.lang.modulemap.symbols

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.modulemap.psi.impl.legacy.ModuleMapLegacyWildcardModuleId
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapPathResolver
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

interface ModuleMapSymbol {
  val name: String
  val parent: ModuleMapSymbol?

  val pathResolver: ModuleMapPathResolver

  val umbrellaHeader: String?
  val umbrellaDir: String?
  val headers: List<String>
  val excludeHeaders: List<String>
  val exportModules: List<String>
  val subModules: Map<String, ModuleMapSymbol>
  val isFramework: Boolean
  val isExplicit: Boolean

  val isInferred: Boolean

  val qualifiedName: String

  /** The name the module is imported and allowed by: its qualified name. */
  val moduleName: String
    get() = qualifiedName

  val rootModule: ModuleMapSymbol
    get() = parent?.rootModule ?: this

  /** A top-level module, or an explicit submodule: one that is imported on its own. */
  val isRootOrExplicit: Boolean
    get() = parent == null || isExplicit

  val isWildcardExport:Boolean
    get() = exportModules === ModuleMapLegacyWildcardModuleId.MODULE_EXPORT_WILDCARD


  /**
   * Returns actually included headers for this module as [VirtualFile]s. It can differ from [headers]
   * because those can contain wildcards (files with several different names, etc).
   * Excluded headers ARE NOT included in this result.
   */
  val includeHeaders: List<VirtualFile>

  /** The module's private headers that exist: part of the module, not of its interface. */
  val internalHeaders: List<VirtualFile>

  // May also return the module itself if the first name part is its own name
  fun findSubModule(partlyQualifiedName: String): ModuleMapSymbol? {
    fun findChildOrThis(name: String): ModuleMapSymbol? =
      subModules[name] ?: if (this.name == name) this else null

    if (!partlyQualifiedName.contains('.')) {
      return findChildOrThis(partlyQualifiedName)
    }
    val explodedNameParts = partlyQualifiedName.split('.', limit = 2)
    assert(explodedNameParts.size == 2)
    // For "A.B.C", "A" is looked up as a child or as this module, and then "B.C" is resolved under
    // it.
    return findChildOrThis(explodedNameParts[0])?.findSubModule(explodedNameParts[1])
  }

  /**
   * Null when no umbrella header is declared.
   */
  fun getUmbrellaHeaderVirtualFile(): VirtualFile? = umbrellaHeader?.let(pathResolver::resolveHeader)

  fun getUmbrellaDirVirtualFile(): VirtualFile? = umbrellaDir?.let(pathResolver::resolveDir)

  fun getDependencies(configuration: OCResolveConfiguration?): List<ModuleMapSymbol>

  val cachedDependencies: List<ModuleMapSymbol>?
}
