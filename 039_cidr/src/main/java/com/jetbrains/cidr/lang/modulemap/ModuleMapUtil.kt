/*
 * Locates, loads and reads Clang module map files for header search roots and Apple frameworks. A
 * root's map file is found by dispatching on the root's type, and parsed maps come from
 * ModuleMapManager's per-configuration cache. Framework helpers pick the module named after the
 * framework to get its umbrella header and public headers. Traversal helpers flatten a module tree
 * into a lazy sequence that can be filtered, and a per-configuration inclusion context is built
 * once and kept as user data on the configuration.
 */
@file:JvmName("ModuleMapUtil")

package com.jetbrains.cidr.lang.modulemap

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.PlatformUtils
import com.intellij.util.containers.generateRecursiveSequence
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.modulemap.psi.ModuleMapFile
import com.jetbrains.cidr.lang.modulemap.psi.impl.ModuleMapFileImpl
import com.jetbrains.cidr.lang.modulemap.resolve.IncludedHeadersRootModuleMapCollector
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapDefaultPathResolver
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapPathResolver
import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapAssembledPack
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapSymbolBuilding
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.preprocessor.OCImmutableInclusionContext
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.psi.impl.OCCodeFragmentImpl
import com.jetbrains.cidr.lang.qualifiedName.QualifiedName
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.ModuleMapAwareHeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.ModuleMapLocationProvider
import java.io.IOException
import org.jetbrains.annotations.Contract

/**
 * The contract lets callers treat a true result as proof of non-null; a file also has to be valid
 * and not a directory.
 */
@Contract("null -> false")
fun checkModuleMapFile(file: VirtualFile?): Boolean =
  file != null && file.isValid && !file.isDirectory

/**
 * Existing PSI from PsiManager is preferred. When none is found, or it is not a ModuleMapFile, the
 * file's text is parsed into a fresh ModuleMapFileImpl instead.
 */
fun forceLoadModuleMapFile(moduleMapFile: VirtualFile, project: Project): ModuleMapFile? =
  PsiManager.getInstance(project)
    .let { psiManager ->
      (psiManager.findFile(moduleMapFile) as? ModuleMapFile)
      ?: try {
        val text = VfsUtilCore.loadText(moduleMapFile)
        ModuleMapFileImpl.createFromText(text, psiManager)
      }
      catch (e: IOException) {
        // A read failure is logged at info level and turned into a null result instead of being
        // propagated.
        ModuleMapLog.LOG.info("IOException reading module map at path ${moduleMapFile.path}", e)
        null
      }
    }

/**
 * Builds a shallow module map from the framework on every call, bypassing the ModuleMapManager
 * cache that the public getPublicHeadersToInclude() uses.
 */
fun AppleFramework.getPublicHeadersToIncludeWithoutCaching(): List<VirtualFile> =
  getPublicHeadersToInclude(ModuleMapSymbolBuilding.buildShallowModuleMap(this))

/**
 * The cache is selected per configuration, and a null configuration is passed through to cacheFor
 * as is.
 */
fun HeadersSearchRoot.getDeclaredModules(configuration: OCResolveConfiguration?): ModuleMap? =
  ModuleMapManager.getInstance(project).cacheFor(configuration).getModuleMap(this)

/**
 * Always looked up with a null configuration, and null when there is no map, no main module or no
 * umbrella header.
 */
val AppleFramework.mainFile: VirtualFile?
  get() = getMainFrameworkModule(null)?.umbrellaHeaderVirtualFile

fun AppleFramework.getMainFrameworkModule(configuration: OCResolveConfiguration?): ModuleMapSymbol? =
  ModuleMapManager.getInstance(project).cacheFor(configuration).getModuleMap(this)
    ?.let { moduleMap ->
      getMainFrameworkModule(moduleMap)
    }

/**
 * The main module is the one whose qualified name is built from the framework's name, so framework
 * "Foo" maps to module "Foo".
 */
private fun AppleFramework.getMainFrameworkModule(moduleMap: ModuleMap): ModuleMapSymbol? =
  moduleMap.getModule(QualifiedName.asQualifiedName(name))

/**
 * Yields an empty list, not null, when the map or its main module is missing.
 */
fun AppleFramework.getPublicHeadersToInclude(): List<VirtualFile> =
  getMainFrameworkModule(null)
    ?.includeHeaders
    ?: emptyList()

private fun AppleFramework.getPublicHeadersToInclude(moduleMap: ModuleMap): List<VirtualFile> =
  getMainFrameworkModule(moduleMap)
    ?.includeHeaders
    ?: emptyList()

/**
 * Null when the root has no directory. module.modulemap is tried before the legacy module.map, so
 * if both exist the first one wins.
 */
fun IncludedHeadersRoot.findModuleMapVirtualFile(): VirtualFile? =
  virtualFile?.let { dir ->
    if (!dir.isValid) {
      ModuleMapLog.LOG.error("Invalid directory: $this")
      // Non-local return from the inline let, so the whole function yields null for an invalid
      // directory.
      return null
    }

    val defaultFile = dir.findChild("module.modulemap")
    if (checkModuleMapFile(defaultFile)) return defaultFile

    val legacyFile = dir.findChild("module.map")
    if (checkModuleMapFile(legacyFile)) return legacyFile

    null
  }

/**
 * The resolver is anchored at the root directory; a root without one gets the NULL resolver.
 */
private fun IncludedHeadersRoot.createModuleMapPathResolver(): ModuleMapPathResolver =
  virtualFile?.let { rootDir ->
    ModuleMapDefaultPathResolver(rootDir)
  }
  ?: ModuleMapPathResolver.NULL

// Builtin roots may contain several module maps in their subdirectories
private val IncludedHeadersRoot.possibleModuleMapLocations: Collection<HeadersSearchRoot>
  get() =
    if (kind != HeadersSearchPath.Kind.BUILTIN) {
      // A non-builtin root is its own single candidate location.
      listOf(this)
    }
    else {
      // The collector walks everything under the builtin root and gathers each subdirectory root
      // that holds a module map.
      IncludedHeadersRootModuleMapCollector(this).also { modulesCollector ->
        HeadersSearchRoot.processUnder(modulesCollector, virtualFile, false, project)
      }.roots
    }

/**
 * Root types other than these two have no module map file and yield null.
 */
fun HeadersSearchRoot.getModuleMapVirtualFile(): VirtualFile? =
  when (this) {
    is ModuleMapAwareHeadersSearchRoot -> moduleMapVirtualFile
    is IncludedHeadersRoot -> findModuleMapVirtualFile()
    else -> null
  }

/**
 * For IncludedHeadersRoot the smart cast makes the call pick the more specific private extension
 * above instead of recursing. Any other root type is a caller error and throws AssertionError.
 */
fun HeadersSearchRoot.createModuleMapPathResolver(): ModuleMapPathResolver =
  when (this) {
    is ModuleMapAwareHeadersSearchRoot -> createModuleMapPathResolver()
    is IncludedHeadersRoot -> createModuleMapPathResolver()
    else -> throw AssertionError("An attempt to create ModuleMapPathResolver for $this")
  }

/**
 * Any other root type yields itself as its only candidate location.
 */
val HeadersSearchRoot.possibleModuleMapLocations: Collection<HeadersSearchRoot>
  get() =
    when (this) {
      is ModuleMapLocationProvider -> possibleModuleMapLocations
      is IncludedHeadersRoot -> possibleModuleMapLocations
      else -> listOf(this)
    }

val ModuleMapAssembledPack.rootText: String
  get() = moduleMapRoot.rootText

/**
 * The root's toString is evaluated inside a read action, so this can be called without already
 * holding read access.
 */
val HeadersSearchRoot.rootText: String
  get() =
    ApplicationManager.getApplication().runReadAction(Computable {
      toString()
    })

val ModuleMapRoot.rootText: String
  get() = root.rootText

fun getPreferredLanguageKind(): OCLanguageKind = CLanguageKind.find(
  OCLanguage.enableObjectiveCSettings(),
  !PlatformUtils.isMobileIde(),
  false
)

// Inclusion context cached per resolve configuration
private val MODULE_MAP_CONTEXT: Key<OCImmutableInclusionContext> = Key("MODULE_MAP_CONTEXT")

/**
 * The first call builds a pre-PCH context around an in-memory code fragment. putUserDataIfAbsent
 * returns whichever value was stored first, so concurrent callers share one instance and any extra
 * one is dropped.
 */
fun OCResolveConfiguration.createSignatureContext(): OCImmutableInclusionContext =
  getUserData(MODULE_MAP_CONTEXT) ?: run {
    val language = getPreferredLanguageKind()
    val file = OCCodeFragmentImpl(project, language, "", false, OCTokenTypes.OC_FILE)
    val customContext = OCInclusionContext.beforePCHFileContext(this, language, file)
    putUserDataIfAbsent(MODULE_MAP_CONTEXT, customContext)
  }

fun ModuleMap.allModules(
  condition: ((ModuleMapSymbol) -> Boolean)? = null
): Sequence<ModuleMapSymbol> =
  modules.allModules(condition)

fun List<ModuleMapSymbol>.allModules(
  condition: ((ModuleMapSymbol) -> Boolean)? = null
): Sequence<ModuleMapSymbol> =
  asSequence().allModules(condition)

fun ModuleMapSymbol.allModules(
  condition: ((ModuleMapSymbol) -> Boolean)? = null
): Sequence<ModuleMapSymbol> =
  sequenceOf(this).allModules(condition)

/**
 * The condition is checked at every level, so a rejected module hides its whole subtree. If Foo
 * fails, Foo.Bar is never visited even if it would pass.
 */
fun Sequence<ModuleMapSymbol>.allModules(
  condition: ((ModuleMapSymbol) -> Boolean)? = null
): Sequence<ModuleMapSymbol> =
  filterIfNotNull(condition).generateRecursiveSequence { module ->
    module.subModules.values.asSequence().filterIfNotNull(condition)
  }

/**
 * A null condition leaves the sequence untouched instead of wrapping it in a filter.
 */
private fun Sequence<ModuleMapSymbol>.filterIfNotNull(
  condition: ((ModuleMapSymbol) -> Boolean)?
): Sequence<ModuleMapSymbol> =
  if (condition == null) this
  else this.filter(condition)

// Sum of timestamps of all files under root, ignoring lock files and hidden files
@Suppress("UnsafeVfsRecursion")
fun getTimestamp(root: VirtualFile): Long {
  // Timestamps are summed, not maximised. For a.h at 100, b.h at 50 and x.lock at 7, the result is
  // 150.
  var timestamp = 0L
  VfsUtilCore.processFilesRecursively(root) { file ->
    val fileName = file.name
    // Only the file's own name is tested. A hidden directory's own stamp is skipped, but its
    // children are still visited and counted.
    if (!FileUtil.extensionEquals(fileName, "lock") && !fileName.startsWith('.')) {
      timestamp += file.timeStamp
    }
    // Returning true keeps the recursive walk going into every subdirectory.
    true
  }
  return timestamp
}
