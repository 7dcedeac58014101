/*
 * Completes deserialized module maps by giving each module its resolved header files and its
 * dependency modules, then pairs each valid pack with its root. For every module info in every map
 * of every pack, applyHeaders runs first and then applyDependencies. Both write directly into the
 * ModuleMapSymbolImpl objects, and applyHeaders also registers the headers in the project's
 * ModuleMapHeaderCache. A missing file or unresolved reference is logged as a warning and skipped
 * when ignoreSetupErrors is set or the map is bundled with its pack. Otherwise it is logged as an
 * error and the whole setup returns null. Modules handled before that failure keep their changes.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.google.common.collect.Iterables
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.StandardFileSystems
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

/**
 * refToSerializedModuleMap resolves dependency references, and moduleToSignature must hold an
 * entry for every module that has headers applied.
 */
class DependencyInitializer(
        private val validPacks: List<ModuleMapAssembledPack>,
        private val refToSerializedModuleMap: Map<ModuleMapReference, SerializedModuleMap>,
        private val moduleToSignature: Map<ModuleMapSymbol, ModuleMapSignature>,
        private val ignoreSetupErrors: Boolean,
        private val project: Project
) {

    /** returns null on error */
    fun setupModuleDependencies(): List<ModuleMapPackWithRoot>? {
        validPacks.forEach { pack ->
            val rootBaseDirectory = getRootBaseDirectory(pack.moduleMapRoot.root) ?: run {
                ModuleMapLog.LOG.error("Root Base Directory is null for valid pack ${pack.moduleMapRoot}")
                return null
            }

            pack.data.allMaps.forEach { serializedModuleMap ->
                val forceIgnoreErrors = pack.isBundledModuleMap(serializedModuleMap)

                serializedModuleMap.moduleInfos.forEach { info ->
                    if (!applyHeaders(rootBaseDirectory, info, forceIgnoreErrors)
                            || !applyDependencies(info, pack.moduleMapRoot, forceIgnoreErrors)) {
                        return null
                    }
                }
            }
        }

        // The result keeps the order of validPacks.
        return validPacks.map {
            ModuleMapPackWithRoot(
                    it.moduleMapRoot,
                    it.toModuleMapPack()
            )
        }
    }

    private fun applyDependencies(info: ModuleInfo, moduleMapRoot: ModuleMapRoot, forceIgnoreErrors: Boolean): Boolean {
        val serializedDependencies = info.dependencies
        val dependencies = ArrayList<ModuleMapSymbol>(serializedDependencies.size)
        serializedDependencies.forEach { reference ->
            if (!applyReference(reference, dependencies, moduleMapRoot, forceIgnoreErrors))
                return false
        }

        (info.module as ModuleMapSymbolImpl).dependencies = dependencies.toList()
        return true
    }

    private fun applyReference(reference: ModuleReference, dependencies: MutableList<ModuleMapSymbol>, moduleMapRoot: ModuleMapRoot, forceIgnoreErrors: Boolean): Boolean {
        val dependencyModule = resolveReference(reference)
        if (dependencyModule == null) {
            // Either the global flag or the per-map flag turns a broken reference into a skipped
            // one.
            val doIgnore = ignoreSetupErrors || forceIgnoreErrors

            @Suppress("FoldInitializerAndIfToElvis")
            if (doIgnore) {
                // broken references into include/c++/v1 are ignored silently
                if (!reference.moduleMapReference.moduleMapRootReference.uid.contains("include/c++/v1"))
                    ModuleMapLog.LOG.warn("broken reference $reference for ${ModuleMapUtil.getRootText(moduleMapRoot)}")
                return true
            } else {
                ModuleMapLog.LOG.error("broken reference $reference for ${ModuleMapUtil.getRootText(moduleMapRoot)}")
                return false
            }
        }

        dependencies.add(dependencyModule)
        return true
    }

    private fun resolveReference(reference: ModuleReference): ModuleMapSymbol? {
        // The lookup takes two steps, the map reference and then the qualified name, and gives
        // null if either step misses.
        val moduleMap = refToSerializedModuleMap[reference.moduleMapReference] ?: return null
        return moduleMap.moduleMap.getModule(reference.qualifiedName)
    }

    private fun applyHeaders(rootBaseDirectory: VirtualFile, info: ModuleInfo, forceIgnoreErrors: Boolean): Boolean {
        val headers = ArrayList<VirtualFile>()

        info.headers.forEach { path ->
            val file = findVirtualFile(rootBaseDirectory, path)
            if (file == null) {
                reportMissingFile(path, rootBaseDirectory, forceIgnoreErrors)
                // When errors are ignored, the missing path is simply dropped and the loop goes on
                // with the next path.
                if (!ignoreSetupErrors && !forceIgnoreErrors)
                    return false
            } else {
                headers.add(file)
            }
        }
        val module = info.module as ModuleMapSymbolImpl
        module.includeHeaders = headers
        // getValue throws if the module has no signature, so moduleToSignature must cover every
        // module handled here.
        val signature = moduleToSignature.getValue(module)
        // The cache receives the include headers first, followed by the module's internal headers.
        module.internalHeaders.let { internalHeaders ->
            ModuleMapHeaderCache.getInstance(project).addHeaders(module, signature,
                    Iterables.concat(headers, internalHeaders))
        }
        return true
    }

    private fun reportMissingFile(path: String, rootBaseDirectory: VirtualFile, forceIgnoreErrors: Boolean) {
        val error = "Missing file $path in base directory: ${rootBaseDirectory.canonicalPath}"
        if (ignoreSetupErrors || forceIgnoreErrors)
            ModuleMapLog.LOG.warn(error)
        else
            ModuleMapLog.LOG.error(error)
    }

    /**
     * Tries three lookups in order and stops at the first non-null one: a symlink-resolving search
     * from the base directory, the path taken as-is on the local file system, and the custom
     * header provider.
     */
    private fun findVirtualFile(rootBaseDirectory: VirtualFile, path: String): VirtualFile? =
            findVirtualFileResolvingSymlinks(rootBaseDirectory, path, true).let {
                if (it != null) return@let it

                StandardFileSystems.local().findFileByPath(path)
                        ?: CustomHeaderProvider.getCustomHeaderFile(path, project, rootBaseDirectory)
            }

}
