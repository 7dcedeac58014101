/*
 * Links every module in the valid packs to its header files and to the modules it depends on, then
 * wraps each pack as a ModuleMapPackWithRoot. setupModuleDependencies walks each pack, its maps
 * and their module infos. For each module it applies headers first and dependencies second. Both
 * write their results straight into the ModuleMapSymbolImpl, and the headers are also registered
 * in the project's ModuleMapHeaderCache. The first module that fails makes the whole call return
 * null, but modules handled before it keep what was already written.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.google.common.collect.Iterables
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.CustomHeaderProvider
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.ModuleMapRoot
import com.jetbrains.cidr.lang.modulemap.ModuleMapUtil
import com.jetbrains.cidr.lang.modulemap.resolve.manager.ModuleMapHeaderCache
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPackWithRoot
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSignature
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapSymbolImpl

class DependencyInitializer(
  private val validPacks: List<ModuleMapAssembledPack>,
  private val refToSerializedModuleMap: Map<ModuleMapReference, SerializedModuleMap>,
  private val moduleToSignature: Map<ModuleMapSymbol, ModuleMapSignature>,
  private val ignoreSetupErrors: Boolean,
  private val project: Project,
) {
  fun setupModuleDependencies(): List<ModuleMapPackWithRoot>? {
    for (pack in validPacks) {
      // A missing base directory aborts the whole setup, not just this pack.
      val rootBaseDirectory = pack.moduleMapRoot.root.getRootBaseDirectory() ?: run {
        ModuleMapLog.LOG.error("Root Base Directory is null for valid pack ${pack.moduleMapRoot}")
        return null
      }

      for (serializedModuleMap in pack.data.allMaps) {
        // Bundled maps tolerate missing headers and broken references even when ignoreSetupErrors
        // is false.
        val forceIgnoreErrors = pack.isBundledModuleMap(serializedModuleMap)

        for (info in serializedModuleMap.moduleInfos) {
          // && short-circuits, so dependencies are not applied to a module whose headers failed.
          val result = applyHeaders(rootBaseDirectory, info, forceIgnoreErrors) &&
                       applyDependencies(info, pack.moduleMapRoot, forceIgnoreErrors)
          if (!result) return null
        }
      }
    }

    // Reached only when every module of every pack succeeded; output order follows validPacks.
    return validPacks.map {
      ModuleMapPackWithRoot(it.moduleMapRoot, it.toModuleMapPack())
    }
  }

  private fun applyDependencies(info: ModuleInfo, moduleMapRoot: ModuleMapRoot, forceIgnoreErrors: Boolean): Boolean {
    val serializedDependencies = info.dependencies
    val dependencies = ArrayList<ModuleMapSymbol>(serializedDependencies.size)

    // One failing reference returns before the module's dependency list is assigned, so the symbol
    // keeps whatever list it had.
    for (reference in serializedDependencies) {
      if (!applyReference(reference, dependencies, moduleMapRoot, forceIgnoreErrors)) {
        return false
      }
    }

    (info.module as ModuleMapSymbolImpl).dependencies = dependencies.toList()
    return true
  }

  private fun applyReference(
    reference: ModuleReference,
    dependencies: MutableList<ModuleMapSymbol>,
    moduleMapRoot: ModuleMapRoot,
    forceIgnoreErrors: Boolean,
  ): Boolean {
    val dependencyModule = resolveReference(reference)
    if (dependencyModule != null) {
      dependencies.add(dependencyModule)
      return true
    }

    // When errors are ignored, an unresolved reference is simply left out, so the list can be
    // shorter than info.dependencies.
    val doIgnore = ignoreSetupErrors || forceIgnoreErrors

    if (doIgnore && reference.moduleMapReference.moduleMapRootReference.uid.endsWith("include/c++/v1:false")) {
      // Unresolved libc++ references are skipped without logging when errors are ignored
      return true
    }

    ModuleMapLog.LOG.error("broken reference $reference for ${ModuleMapUtil.getRootText(moduleMapRoot)}")
    // If ignoring, the broken reference is still logged as an error but setup continues; otherwise
    // false aborts the whole setup.
    return doIgnore
  }

  private fun resolveReference(reference: ModuleReference): ModuleMapSymbol? {
    // Yields null both when the module map reference is unknown and when that map has no module
    // with the qualified name.
    return refToSerializedModuleMap[reference.moduleMapReference]?.moduleMap?.getModule(reference.qualifiedName)
  }

  private fun applyHeaders(rootBaseDirectory: VirtualFile, info: ModuleInfo, forceIgnoreErrors: Boolean): Boolean {
    val headers = ArrayList<VirtualFile>()

    for (path in info.headers) {
      val header = findVirtualFile(rootBaseDirectory, path) ?: run {
        reportMissingFile(path, rootBaseDirectory)
        // A missing header is always reported. When ignoring, it is left out of the list and the
        // module still gets its remaining headers.
        if (!ignoreSetupErrors && !forceIgnoreErrors) return false else continue
      }
      headers.add(header)
    }

    val module = info.module as ModuleMapSymbolImpl
    module.includeHeaders = headers

    // getValue throws if the module has no signature, so every module reached here must be a key
    // of moduleToSignature.
    val signature = moduleToSignature.getValue(module)
    val internalHeaders = module.internalHeaders
    // The cache receives the include headers followed by the module's internal headers as one
    // sequence.
    ModuleMapHeaderCache.getInstance(project).addHeaders(module, signature, Iterables.concat(headers, internalHeaders))

    return true
  }

  private fun reportMissingFile(path: String, rootBaseDirectory: VirtualFile) {
    val error = "Missing file $path in base directory: ${rootBaseDirectory.canonicalPath}"
    // Only ignoreSetupErrors lowers the level to a warning, so a missing file in a bundled map is
    // still logged as an error even though setup continues.
    if (ignoreSetupErrors) {
      ModuleMapLog.LOG.warn(error)
    } else {
      ModuleMapLog.LOG.error(error)
    }
  }

  // Looks the path up relative to the base directory, then as an absolute path, then via custom header providers
  private fun findVirtualFile(rootBaseDirectory: VirtualFile, path: String): VirtualFile? {
    // The first lookup that finds a file wins; later sources are tried only after null.
    var file = rootBaseDirectory.findFileByRelativePath(path)
    if (file == null) file = LocalFileSystem.getInstance().findFileByPath(path)
    if (file == null) file = CustomHeaderProvider.getCustomHeaderFile(path, project, rootBaseDirectory)
    return file
  }
}
