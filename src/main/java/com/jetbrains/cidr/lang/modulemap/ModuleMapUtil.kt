/*
 * Helpers that locate, load and query module maps for header search roots and Apple frameworks.
 * Some calls dispatch on the root's type: module-map-aware roots and location providers use their
 * own members, and included header roots use the private extensions here. The framework helpers
 * look up the framework's module map through the ModuleMapManager cache and take the module that
 * has the framework's name.
 */
@file:JvmName("ModuleMapUtil")

package com.jetbrains.cidr.lang.modulemap

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog.LOG
import com.jetbrains.cidr.lang.modulemap.psi.ModuleMapFile
import com.jetbrains.cidr.lang.modulemap.psi.impl.ModuleMapFileImpl
import com.jetbrains.cidr.lang.modulemap.resolve.IncludedHeadersRootModuleMapCollector
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapDefaultPathResolver
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapPathResolver
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.ModuleMapAwareHeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.ModuleMapLocationProvider
import java.io.IOException
import org.jetbrains.annotations.Contract

@Contract("null -> false")
fun checkModuleMapFile(file: VirtualFile?): Boolean {
  // A null, invalid or directory file is rejected, and the contract lets callers treat a true
  // result as non-null.
  return file != null && file.isValid && !file.isDirectory;
}

fun forceLoadModuleMapFile(moduleMapFile: VirtualFile, project: Project): ModuleMapFile? {
  val psiManager = PsiManager.getInstance(project)
  var psi: PsiFile? = psiManager.findFile(moduleMapFile)
  // The existing PSI is reused when the platform already parses the file as a module map.
  if (psi is ModuleMapFile) {
    return psi
  }

  // Otherwise the text is read from disk and parsed directly, so a module map still loads when its
  // file is not recognised as that type.
  return try {
    val text = VfsUtilCore.loadText(moduleMapFile)
    ModuleMapFileImpl.createFromText(text, psiManager)
  } catch (e: IOException) {
    // A read failure is logged at info level and gives null rather than an exception.
    OCLog.LOG.info("IOException reading module map at path " + moduleMapFile.path, e)
    null
  }
}

fun HeadersSearchRoot.getDeclaredModules(configuration: OCResolveConfiguration?): ModuleMapModules {
  return ModuleMapManager.getInstance(project).cacheFor(configuration).getModules(this)
}

fun AppleFramework.getMainFile(): VirtualFile? {
  // Null selects the cache's default configuration; the result is null if the framework has no
  // module map, no module named after itself, or no umbrella header.
  return getMainFrameworkModule(null)?.getUmbrellaHeaderVirtualFile()
}

fun AppleFramework.getMainFrameworkModule(configuration: OCResolveConfiguration?): ModuleMapSymbol? {
  return ModuleMapManager.getInstance(project).cacheFor(configuration).getModuleMap(this)?.findModule(name)
}

fun AppleFramework.getPublicHeadersToInclude(): List<VirtualFile> {
  return getMainFrameworkModule(null)?.includeHeaders ?: emptyList()
}

fun HeadersSearchRoot.findModuleMapVirtualFile(): VirtualFile? {
  // Inside each branch the smart cast makes the call resolve to the more specific member or
  // extension, not back to this function; any other root type has no module map.
  return when (this) {
    is ModuleMapAwareHeadersSearchRoot -> findModuleMapVirtualFile()
    is IncludedHeadersRoot -> findModuleMapVirtualFile()
    else -> null
  }
}

private fun IncludedHeadersRoot.findModuleMapVirtualFile(): VirtualFile? {
  val includeDir = virtualFile ?: return null
  if (!includeDir.isValid) {
    LOG.error("Invalid included headers root: $this")
    return null
  }

  // The default name is checked before the legacy one, so when both exist module.modulemap wins.
  val defaultFile = includeDir.findChild("module.modulemap")
  if (checkModuleMapFile(defaultFile)) {
    return defaultFile;
  }

  val legacyFile = includeDir.findChild("module.map")
  if (checkModuleMapFile(legacyFile)) {
    return legacyFile;
  }

  return null
}

fun HeadersSearchRoot.createModuleMapPathResolver(): ModuleMapPathResolver {
  // Only these two root kinds can build a resolver, and any other kind throws AssertionError, so
  // callers must know the type beforehand.
  return when (this) {
    is ModuleMapAwareHeadersSearchRoot -> createModuleMapPathResolver()
    is IncludedHeadersRoot -> createModuleMapPathResolver()
    else -> throw AssertionError("An attempt to create ModuleMapPathResolver for $this")
  }
}

private fun IncludedHeadersRoot.createModuleMapPathResolver(): ModuleMapPathResolver {
  val file = virtualFile
  // A root without a directory gets the NULL resolver rather than failing.
  return if (file != null) {
    ModuleMapDefaultPathResolver(file)
  }
  else {
    ModuleMapPathResolver.NULL
  }
}

fun HeadersSearchRoot.getPossibleModuleMapLocations(): Collection<HeadersSearchRoot> {
  // The provider case is tested first, so a root that is both a provider and an included headers
  // root uses its own declared locations; any other root's only location is itself.
  return when (this) {
    is ModuleMapLocationProvider -> possibleModuleMapLocations
    is IncludedHeadersRoot -> getPossibleModuleMapLocations()
    else -> listOf(this)
  }
}

private fun IncludedHeadersRoot.getPossibleModuleMapLocations(): Collection<HeadersSearchRoot> {
  val collector = IncludedHeadersRootModuleMapCollector(this)
  // Roots are collected by walking the directory under this root with the collector, and its
  // gathered roots become the candidate locations.
  HeadersSearchRoot.processUnder(collector, virtualFile, false, project)
  return collector.roots
}
