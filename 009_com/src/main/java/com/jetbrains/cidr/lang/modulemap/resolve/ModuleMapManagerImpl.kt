/*
 * Caches Clang module-map data for the project, with one cache per resolve configuration and one
 * global cache that merges all configurations. A cache lazily gathers header search roots from
 * each configuration's compiler settings and from `-fmodule-map-file=` switches, and expands each
 * root into its possible module-map locations through a map that every cache shares. It then
 * parses the modules declared at each location and, on request, resolves a module's include
 * headers. Per-configuration caches live as user data on the configurations, and the global cache
 * lives in a volatile field. Workspace changes or invalidation of the allowed modules drop all of
 * them; while module maps are disabled, `EmptyCache` answers with empty results.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.lang.OCLanguageKindProvider
import com.jetbrains.cidr.lang.modulemap.AllowedModules
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.ModuleMapModules
import com.jetbrains.cidr.lang.modulemap.ModuleMapModulesBuilder
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapModuleSymbol
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.symbols.symtable.serialization.SerializationSession
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

class ModuleMapManagerImpl(private val project: Project) : ModuleMapManager {

    /**
     * Shared by every `CacheImpl`, so the expansion of a search root is computed once across
     * configurations; entries in this soft map may be reclaimed under memory pressure, and a later
     * lookup then rebuilds them.
     */
    private val moduleMapLocationsCache: ConcurrentMap<HeadersSearchRoot, Collection<HeadersSearchRoot>> =
        ContainerUtil.createConcurrentSoftMap()

    /**
     * Null until first requested and again after `clearCache`. Because the read and the write in
     * `getGlobalCache` are not atomic, two threads may each build a cache, and the later
     * assignment wins.
     */
    @Volatile
    private var _globalCache: ModuleMapManager.Cache? = null

    init {
        with (project.messageBus.connect()) {
            subscribe(OCWorkspaceListener.TOPIC, object : OCWorkspaceListener {
                override fun workspaceChanged(event: OCWorkspaceListener.OCWorkspaceEvent) {
                    // Any workspace change invalidates every cache, since search roots and
                    // compiler switches come from the configurations.
                    clearCache()
                }
            })
            subscribe(AllowedModules.INVALIDATION_TOPIC, Runnable { clearCache() })
        }
    }

    /**
     * `putUserDataIfAbsent` returns the value another thread stored first, so all callers end up
     * sharing one cache per configuration even if several were built.
     */
    override fun cacheFor(configuration: OCResolveConfiguration): ModuleMapManager.Cache {
        return configuration.getUserData(CACHE_KEY) ?:
               configuration.putUserDataIfAbsent(CACHE_KEY, newCache(configuration))
    }

    override fun getGlobalCache(): ModuleMapManager.Cache = _globalCache ?: newCache(null).also { _globalCache = it }

    /**
     * Enablement is checked only when the cache is created, so a configuration that gets
     * `EmptyCache` keeps it until `clearCache` runs.
     */
    private fun newCache(configuration: OCResolveConfiguration?): ModuleMapManager.Cache =
        if (isEnabled) CacheImpl(configuration) else EmptyCache

    /**
     * Drops the global cache, the shared location map and the cache on each configuration
     * currently in the workspace; any cache a caller still holds keeps working but is no longer
     * reachable through `cacheFor`.
     */
    fun clearCache() {
        _globalCache = null
        moduleMapLocationsCache.clear()
        for (config in OCWorkspace.getInstance(project).configurations) {
            config.putUserData(CACHE_KEY, null)
        }
    }

    private val isEnabled: Boolean
        get() {
            // Throws if the current progress indicator was cancelled, which lets long cache builds
            // stop early.
            ProgressManager.checkCanceled()
            return enabled && ModuleMapManagerRequestor.shouldBuildModuleMaps(project)
        }

    /**
     * Per-root check, used by `getModules` before anything is parsed or cached for that root.
     */
    private fun isEnabled(root: HeadersSearchRoot, configuration: OCResolveConfiguration?): Boolean {
        ProgressManager.checkCanceled()
        return enabled && ModuleMapManagerRequestor.shouldBuildModuleMap(root, configuration)
    }

    /**
     * Module maps count as enabled unless the allowed-modules setting is exactly `NoModules`.
     */
    private val enabled: Boolean
        get() = AllowedModules.allowedModules != AllowedModules.NoModules

    /**
     * With a null configuration this is the global cache, whose roots are the union of all
     * configurations' roots.
     */
    private inner class CacheImpl(val configuration: OCResolveConfiguration?) : ModuleMapManager.Cache {

        private val modulesCache: ConcurrentMap<HeadersSearchRoot, ModuleMapModules> =
            ContainerUtil.createConcurrentSoftMap()

        /**
         * PUBLICATION mode lets concurrent first readers each run the builder, with the first
         * published result kept; the builders only read shared caches.
         */
        override val modules: ModuleMapModules by lazy(LazyThreadSafetyMode.PUBLICATION) { buildModuleMapModules() }
        override val headerSearchRoots: List<HeadersSearchRoot> by lazy(LazyThreadSafetyMode.PUBLICATION) { buildHeaderSearchRootCache() }
        private val includeHeaders = ConcurrentHashMap<ModuleMapModuleSymbol, List<VirtualFile>>()

        override fun getModules(root: HeadersSearchRoot,
                                serializationSession: SerializationSession?,
                                inclusionContext: OCInclusionContext?): ModuleMapModules {
            // A disabled root returns EMPTY without being cached, so it is checked again on every
            // call.
            if (!isEnabled(root, configuration)) return ModuleMapModules.EMPTY
            // The session and inclusion context only affect the first call for a root; later calls
            // get the stored result whatever arguments they pass.
            return modulesCache.computeIfAbsent(root) { buildDeclaredModules(root, serializationSession, inclusionContext) }
        }

        private fun buildDeclaredModules(root: HeadersSearchRoot,
                                         serializationSession: SerializationSession?,
                                         inclusionContext: OCInclusionContext?): ModuleMapModules {
            ProgressManager.checkCanceled()
            // Null when the root has no module map, which yields EMPTY rather than an error.
            val moduleMap = root.getModuleMap(configuration, serializationSession, inclusionContext)
            return if (moduleMap != null) {
                ModuleMapModulesBuilder().run {
                    add(moduleMap.allModulesRecursively)
                    build()
                }
            } else {
                ModuleMapModules.EMPTY
            }
        }

        private fun buildHeaderSearchRootCache(): List<HeadersSearchRoot> {
            return if (configuration != null) {
                buildHeaderSearchRootsForConfiguration(configuration)
            } else {
                // The global cache reuses each configuration's own cache, so roots are computed
                // once per configuration; `distinct` removes repeats and keeps the first
                // occurrence.
                OCWorkspace.getInstance(project).configurations.asSequence()
                    .flatMap { config -> cacheFor(config).headerSearchRoots.asSequence() }
                    .distinct()
                    .toList()
            }
        }

        private fun buildModuleMapModules(): ModuleMapModules {
            return ModuleMapModulesBuilder().run {
                // Uses the overload without session or context, so roots first reached from here
                // are parsed with neither.
                for (root in headerSearchRoots) add(getModules(root))
                build()
            }
        }

        private fun buildHeaderSearchRootsForConfiguration(configuration: OCResolveConfiguration): List<HeadersSearchRoot> {
            val result = ArrayList<HeadersSearchRoot>()
            // Roots are deduplicated across language kinds before expansion, but not after it, so
            // two roots that expand to the same location add it twice.
            allLanguageKinds.asSequence()
                .flatMap { configuration.getCompilerSettings(it).headersSearchRoots.allRoots.asSequence() }
                .distinct()
                .forEach { root ->
                    ProgressManager.checkCanceled()
                    result.addAll(getPossibleModuleMapLocations(root))
                }
            // Module maps passed explicitly via -fmodule-map-file= compiler switches
            allLanguageKinds.asSequence()
                .mapNotNull {
                    // Compiler switches are read inside a read action; kinds whose switches come
                    // back null are skipped by `mapNotNull`.
                    ApplicationManager.getApplication().runReadAction(Computable { configuration.getCompilerSettings(it).compilerSwitches })
                }
                .flatMap { it.getList(CidrCompilerSwitches.Format.RAW).asSequence() }
                .filter { it.startsWith("-fmodule-map-file=") }
                .map { StringUtil.unquoteString(it.removePrefix("-fmodule-map-file=")) }
                .distinct()
                .map { ModuleMapRoot(project, File(it)) }
                .forEach { root ->
                    ProgressManager.checkCanceled()
                    // For example, `-fmodule-map-file="/x/m.modulemap"` loses its prefix and
                    // quotes and becomes a `ModuleMapRoot` for `/x/m.modulemap`, expanded like any
                    // other root.
                    result.addAll(getPossibleModuleMapLocations(root))
                }
            return result
        }

        /**
         * Backed by the outer map, so the expansion is shared by all caches and cleared only by
         * `clearCache`.
         */
        private fun getPossibleModuleMapLocations(headersSearchRoot: HeadersSearchRoot): Collection<HeadersSearchRoot> =
            moduleMapLocationsCache.computeIfAbsent(headersSearchRoot) { buildPossibleModuleMapLocations(headersSearchRoot) }

        private fun buildPossibleModuleMapLocations(headersSearchRoot: HeadersSearchRoot): Collection<HeadersSearchRoot> {
            // The trace guard avoids building path strings when tracing is off.
            if (ModuleMapLog.LOG.isTraceEnabled()) {
                ModuleMapLog.LOG.trace("Collecting possible module map locations for " + getSearchRootPath(headersSearchRoot))
            }
            val possibleLocations = headersSearchRoot.possibleModuleMapLocations
            if (ModuleMapLog.LOG.isTraceEnabled()) {
                for (possibleLocation in possibleLocations) {
                    ModuleMapLog.LOG.trace("  found possible location " + getSearchRootPath(possibleLocation))
                }
            }
            return possibleLocations
        }

        private fun getSearchRootPath(searchRoot: HeadersSearchRoot): String {
            // Falls back to the root's name when it has no virtual file.
            return searchRoot.virtualFile?.path ?: searchRoot.name
        }

        /**
         * Computed once per module; only a per-configuration cache also stores the headers in the
         * resolve service's header cache, while the global cache does not.
         */
        override fun getIncludeHeaders(module: ModuleMapModuleSymbol): List<VirtualFile> {
            return includeHeaders.computeIfAbsent(module) {
                val headers = collectIncludeHeaders(module)
                if (configuration != null) {
                    ModuleMapResolveService.getInstance(project).storeInHeaderCache(module, headers, configuration)
                }
                headers
            }
        }

        private fun collectIncludeHeaders(module: ModuleMapModuleSymbol): List<VirtualFile> {
            val pathResolver = module.pathResolver
            val result = mutableListOf<VirtualFile>()
            // Header names that the module's path resolver cannot resolve are dropped.
            result += module.headers.mapNotNull { pathResolver.resolveHeader(it) }

            // A resolved umbrella header takes precedence, and the umbrella directory is used only
            // when there is no umbrella header or it fails to resolve.
            val umbrellaHeader = module.umbrellaHeader?.let { pathResolver.resolveHeader(it) }
            if (umbrellaHeader != null) {
                result += umbrellaHeader
            } else {
                val umbrellaDir = module.umbrellaDir
                if (umbrellaDir != null) {
                    val umbrellaDirVirtualFile = module.umbrellaDirVirtualFile
                    if (umbrellaDirVirtualFile != null) {
                        // Adds only the directory's direct children, subdirectories included,
                        // without recursing.
                        result += umbrellaDirVirtualFile.children
                    }
                }
            }

            // An empty result becomes the shared empty list instead of a fresh list.
            return if (result.isEmpty()) emptyList() else result
        }

        /**
         * Same selection rules as `collectIncludeHeaders`, generic over the result type: `resolve`
         * maps a header name to a result or null, and `enumerateChildren` lists the umbrella
         * directory's entries.
         */
        private fun <R> collectIncludeHeadersImpl(module: ModuleMapModuleSymbol,
                                                  resolve: (String) -> R?,
                                                  enumerateChildren: (String, VirtualFile) -> Sequence<R>): List<R> {
            val result = mutableListOf<R>()
            result += module.headers.mapNotNull { resolve(it) }

            val umbrellaHeader = module.umbrellaHeader?.let { resolve(it) }
            if (umbrellaHeader != null) {
                result += umbrellaHeader
            } else {
                // Returns early when either the umbrella directory name or its virtual file is
                // missing, so its children are listed only when both exist.
                val umbrellaDir = module.umbrellaDir ?: return result
                val umbrellaDir2 = module.umbrellaDirVirtualFile ?: return result
                result += enumerateChildren(umbrellaDir, umbrellaDir2)
            }

            return result
        }

        /**
         * Header names are kept as written (identity resolve, never null), and umbrella children
         * are prefixed with the directory: umbrella dir `Headers` with child `A.h` gives
         * `Headers/A.h`. Unlike `getIncludeHeaders`, the result is recomputed on every call.
         */
        override fun getIncludeHeaderRelativePaths(module: ModuleMapModuleSymbol): List<String> {
            return collectIncludeHeadersImpl(module,
                                            { it },
                                            { umbrellaDir, vf -> vf.children.asSequence().map { "$umbrellaDir/${it.name}" } })
        }
    }

    /**
     * Returned while module maps are disabled; every member answers empty and nothing is cached.
     */
    private object EmptyCache : ModuleMapManager.Cache {
        override val modules get() = ModuleMapModules.EMPTY
        override fun getModules(root: HeadersSearchRoot, serializationSession: SerializationSession?, context: OCInclusionContext?) = ModuleMapModules.EMPTY
        override val headerSearchRoots get() = emptyList<HeadersSearchRoot>()
        override fun getIncludeHeaders(module: ModuleMapModuleSymbol) = emptyList<VirtualFile>()
        override fun getIncludeHeaderRelativePaths(module: ModuleMapModuleSymbol) = emptyList<String>()
    }

    companion object {
        /**
         * User-data key under which each configuration keeps its cache.
         */
        private val CACHE_KEY = Key.create<ModuleMapManager.Cache>("CACHE_KEY")
        /**
         * Read once, when the companion object is initialised, and reused for every configuration.
         */
        private val allLanguageKinds = OCLanguageKindProvider.getAllLanguageKinds()
    }
}
