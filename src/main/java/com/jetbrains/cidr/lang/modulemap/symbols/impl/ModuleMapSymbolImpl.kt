package com.jetbrains.cidr.lang.modulemap.symbols.impl

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapPathResolver
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

/**
 * A module of a module map as the module map builder fills it: declarations are added while the
 * module's body is read.
 */
class ModuleMapSymbolImpl(
  override val name: String,
  override val parent: ModuleMapSymbol?,
  override val pathResolver: ModuleMapPathResolver,
  override val isFramework: Boolean,
  override val isExplicit: Boolean,
  override val isInferred: Boolean = false,
) : ModuleMapSymbol {
  override var umbrellaHeader: String? = null
  override var umbrellaDir: String? = null
  override val headers: MutableList<String> = ArrayList()
  override val excludeHeaders: MutableList<String> = ArrayList()
  /** The listed headers declared `private`: part of the module, not of its interface. */
  val privateHeaders: MutableList<String> = ArrayList()
  override var exportModules: List<String> = emptyList()
  override val subModules: MutableMap<String, ModuleMapSymbol> = LinkedHashMap()

  override val qualifiedName: String = parent?.let { "${it.qualifiedName}.$name" } ?: name

  /**
   * The listed non-private headers that exist, then the umbrella header, or the headers directly in
   * the umbrella directory; excluded headers are left out.
   */
  override val includeHeaders: List<VirtualFile> by lazy {
    val excluded = excludeHeaders.mapNotNullTo(HashSet()) { pathResolver.resolveHeader(it) }
    val result = LinkedHashSet<VirtualFile>()
    (headers - privateHeaders.toSet()).mapNotNullTo(result) { pathResolver.resolveHeader(it) }
    umbrellaHeader?.let(pathResolver::resolveHeader)?.let { result += it }
    getUmbrellaDirVirtualFile()?.children?.filterTo(result) { !it.isDirectory && it.name.substringAfterLast(".", "") in HEADER_EXTENSIONS }
    result.filter { it !in excluded }
  }

  override val internalHeaders: List<VirtualFile> by lazy { privateHeaders.mapNotNull { pathResolver.resolveHeader(it) } }

  @Volatile
  override var cachedDependencies: List<ModuleMapSymbol>? = null
    private set

  /**
   * The modules this one exports by name, looked up in this module and then its parents as clang
   * does for module ids in `export` declarations; a wildcard export names no module here.
   */
  override fun getDependencies(configuration: OCResolveConfiguration?): List<ModuleMapSymbol> {
    cachedDependencies?.let { return it }
    val result = exportModules.filter { it != "*" && !it.endsWith(".*") }.mapNotNull { name ->
      generateSequence(this as ModuleMapSymbol) { it.parent }.firstNotNullOfOrNull { it.findSubModule(name) }
    }
    cachedDependencies = result
    return result
  }

  override fun toString(): String = "module $qualifiedName"

  private companion object {
    val HEADER_EXTENSIONS = setOf("h", "hh", "hpp", "hxx", "h++", "H", "inc", "def")
  }
}

/** The given modules followed by their submodules, depth first. */
fun getAllModulesRecursively(modules: Collection<ModuleMapSymbol>): List<ModuleMapSymbol> {
  val result = ArrayList<ModuleMapSymbol>()
  fun collect(module: ModuleMapSymbol) {
    result += module
    module.subModules.values.forEach(::collect)
  }
  modules.forEach(::collect)
  return result
}
