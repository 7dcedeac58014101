/*
 * Builds and then post-processes module map caches for a project, in phases that share one
 * progress indicator. Descriptors are collected in a cancelable read action and grouped into a
 * multimap keyed by their configuration's indexing cluster. That multimap goes twice through a
 * shared recursive-task driver: first to request all cache data, then to process submodules and
 * modules with a per-thread serialization session. Outside a module-map cache-building session, a
 * third pass asks each workspace configuration, plus a null configuration, for its modules. The
 * phases run in that order, over fraction ranges 0.1–0.7, 0.7–0.85 and 0.85–0.9.
 */
package com.jetbrains.cidr.lang.symbols.symtable.building

import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableListMultimap
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ObjectUtils
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.ModuleMapUtil
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager
import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapCacheBuildingSession
import com.jetbrains.cidr.lang.symbols.symtable.serialization.SerializationSession
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import java.util.concurrent.CountedCompleter
import java.util.concurrent.atomic.AtomicInteger

internal class ModuleMapBuildingActivity(
    private val project: Project,
    private val indicator: OCBuildingActivityProgressIndicator
) {
    private val moduleMapManager = ModuleMapManager.getInstance(project)
    /**
     * Shared by every phase; all indicator fraction updates go through updateNotTooFrequently.
     */
    private val myCoolDownUpdater = CoolDownUpdater()

    fun buildModuleMaps() {
        val descriptors = collectHeadersSearchRoots()
        buildModuleMaps(descriptors)
    }

    private fun collectHeadersSearchRoots(): List<ModuleMapDescriptor> {
        return OCSymbolTableBuildingUtil.runCancelableReadAction(project, indicator) { moduleMapManager.descriptorsForInitialBuilding }
    }


    /**
     * The phases are called in sequence, and each is handed its own slice of the overall progress
     * range. The per-configuration pass is skipped while a ModuleMapCacheBuildingSession is
     * active.
     */
    private fun buildModuleMaps(descriptors: List<ModuleMapDescriptor>) {
        val projectHash = OCSymbolTableBuildingUtil.runCancelableReadAction(project, indicator) { project.locationHash }
        val clusterizationMap = buildClusterization(descriptors)
        ModuleMapLog.LOG.info("Building module maps for ${clusterizationMap.size()} (root, configuration) pairs")
        buildModuleMaps(projectHash, clusterizationMap, 0.1, 0.7)
        processModuleMaps(projectHash, clusterizationMap, 0.7, 0.85)
        if (!ModuleMapCacheBuildingSession.isModuleMapBuildingSession()) {
            processModulesPerConfiguration(projectHash, 0.85, 0.9)
        }
    }

    private inline fun iterateValidModuleMaps(
        projectHash: String,
        clusterizationMap: ImmutableListMultimap<Any, ModuleMapDescriptor>,
        from: Double,
        to: Double,
        message: String,
        crossinline body: (ModuleMapDescriptor, SerializationSession, Runnable?) -> Unit
    ) {
        // The total counts every entry, including invalid descriptors, which are skipped later
        // without being counted as processed. With 10 entries of which 2 are invalid, the last
        // fraction set is 8/10 = 0.8.
        val totalModuleMaps = clusterizationMap.size()
        val processedModuleMaps = AtomicInteger(0)
        processModuleMapBuilding(projectHash, clusterizationMap, from, to, message, fun(
            descriptor: ModuleMapDescriptor,
            session: SerializationSession,
            runnable: Runnable?
        ) {
            // Cancellation is checked before each item, so a canceled indicator aborts the pass
            // with ProcessCanceledException instead of finishing the workset.
            if (indicator.isCanceled) {
                throw ProcessCanceledException()
            }
            // Invalid descriptors return at once: the body is not run, the text is not updated and
            // progress is not counted.
            if (!descriptor.isValid) return

            body(descriptor, session, runnable)

            indicator.setText2(descriptor.path)
            processedModuleMaps.incrementAndGet()
            // The counter is read when the throttled update runs, so the fraction reflects the
            // latest count at that moment.
            myCoolDownUpdater.updateNotTooFrequently { indicator.fraction = processedModuleMaps.toDouble() / totalModuleMaps }
        })
    }

    private fun buildModuleMaps(
        projectHash: String,
        clusterizationMap: ImmutableListMultimap<Any, ModuleMapDescriptor>,
        from: Double,
        to: Double
    ) {
        iterateValidModuleMaps(
            projectHash,
            clusterizationMap,
            from,
            to,
            OCBundle.message("building.module.maps")
        ) { descriptor: ModuleMapDescriptor, _: SerializationSession, _: Runnable? ->
            moduleMapManager.cacheFor(descriptor).requestAll()
        }
    }

    private fun processModuleMaps(
        projectHash: String,
        clusterizationMap: ImmutableListMultimap<Any, ModuleMapDescriptor>,
        from: Double,
        to: Double,
    ) {
        iterateValidModuleMaps(
            projectHash,
            clusterizationMap,
            from,
            to,
            OCBundle.message("processing.module.maps")
        ) { descriptor: ModuleMapDescriptor, session: SerializationSession, _: Runnable? ->
            moduleMapManager.cacheFor(descriptor)
                .process(
                    session,
                    setOf(
                        ModuleMapSubmodules.INSTANCE,
                        ModuleMapModules.INSTANCE
                    )
                )
        }
    }

    private fun processModulesPerConfiguration(
        projectHash: String,
        from: Double,
        to: Double
    ) {
        val configurationsCluster = setupConfigurationsClusterization()
        val configurationsProcessed = AtomicInteger(0)
        val totalConfigurations = configurationsCluster.size()
        val message = OCBundle.message("processing.module.maps")
        processModuleMapBuilding(
            projectHash,
            configurationsCluster,
            from,
            to,
            message
        ) { item: ConfigurationItem, _: SerializationSession, _: Runnable? ->
            val configuration = item.configuration
            // A null configuration, the extra item added in setupConfigurationsClusterization,
            // shows an empty text.
            indicator.setText2(configuration?.displayName ?: "")
            // Only the access matters here; the returned modules are not kept.
            moduleMapManager.cacheFor(configuration).modules
            // The count is captured in a local, so the throttled lambda uses this call's value
            // rather than reading the atomic later.
            val configurationsProcessedInt = configurationsProcessed.incrementAndGet()
            myCoolDownUpdater.updateNotTooFrequently {
                indicator.fraction = configurationsProcessedInt.toDouble() / totalConfigurations
            }
        }
    }

    /**
     * Each configuration gets a fresh Any() key, so every item is its own cluster. One
     * null-configuration item is appended, so 3 configurations give 4 entries.
     */
    private fun setupConfigurationsClusterization(): ImmutableListMultimap<Any, ConfigurationItem> {
        val clusterization = ImmutableListMultimap.builder<Any, ConfigurationItem>()
        for (configuration in OCWorkspace.getInstance(project).getConfigurations()) {
            clusterization.put(Any(), ConfigurationItem(configuration))
        }
        clusterization.put(Any(), ConfigurationItem(null))
        return clusterization.build()
    }

    /**
     * Descriptors whose configurations share an indexing cluster end up under the same key. Within
     * a key, the built multimap keeps insertion order.
     */
    private fun buildClusterization(descriptors: List<ModuleMapDescriptor>): ImmutableListMultimap<Any, ModuleMapDescriptor> {
        val clusterization = ImmutableListMultimap.builder<Any, ModuleMapDescriptor>()
        for (descriptor in descriptors) {
            val configuration = descriptor.configuration
            val cluster = getClusterization(configuration)
            clusterization.put(cluster, descriptor)
        }
        return clusterization.build()
    }

    private fun <T> processModuleMapBuilding(
        projectHash: String,
        clusterizationMap: ImmutableListMultimap<Any, T>,
        from: Double,
        to: Double,
        message: String,
        action: (T, SerializationSession, Runnable?) -> Unit
    ) {
        OCSymbolTableBuildingUtil.processRecursiveTasks(
            project,
            indicator,
            from,
            to,
            clusterizationMap
        ) { indicator, _indicator ->
            ModuleMapBuilding(
                project,
                indicator,
                _indicator,
                1,
                message,
                projectHash,
                action
            )
        }
    }

    private class ConfigurationItem(val configuration: OCResolveConfiguration?)

    /**
     * The compiler settings for the preferred language kind decide the cluster. Every
     * configuration without a cluster shares the ObjectUtils.NULL key and so falls into one group.
     */
    private fun getClusterization(configuration: OCResolveConfiguration): Any {
        // multimap keys must not be null
        return configuration.getCompilerSettings(ModuleMapUtil.getPreferredLanguageKind()).getIndexingCluster() ?: ObjectUtils.NULL
    }

    /**
     * Adapts a per-item action to RecursiveSymbolBuilding worker tasks. Each item is run inside
     * computeInReadAction, and this activity always passes 1 as the leaf size.
     */
    internal class ModuleMapBuilding<T>(
        project: Project,
        globalIndicator: ProgressIndicator,
        readIndicator: ProgressIndicator,
        maxLeafSize: Int,
        indicatorText: String,
        projectHash: String,
        private val task: (T, SerializationSession, Runnable?) -> Unit
    ) : RecursiveSymbolBuilding<T>(
        project,
        globalIndicator,
        readIndicator, maxLeafSize, indicatorText
    ) {

        /**
         * Created lazily with the project hash, once per thread. Every item that this builder
         * processes on that thread reuses the same session.
         */
        private val serializationSession = ThreadLocal.withInitial { SerializationSession(projectHash) }
        /**
         * The registry flag defaults to true. When it is set, each item receives a Runnable that
         * reschedules that single item.
         */
        private val isImpatient: Boolean = Registry.`is`("cidr.modulemaps.building.impatient", true)

        override fun createWorkerTask(
            parent: CountedCompleter<*>,
            workset: ImmutableList<T>
        ): ReadActionTask {
            return object : ReadActionTask(parent, workset) {
                override fun computeInReadAction(item: T) {
                    try {
                        task(
                            item,
                            serializationSession.get(),
                            if (isImpatient) Runnable { reschedule(ImmutableList.of(item), 0) } else null
                        )
                    } catch (e: ImpatientDeferredException) {
                        // A deferred item raises the pending count by one. Under CountedCompleter
                        // rules, this task therefore does not complete until one more completion
                        // is signalled.
                        addToPendingCount(1)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * An entry point that takes descriptors directly, skipping collectHeadersSearchRoots, and
         * wraps a plain ProgressIndicator for the activity.
         */
        fun buildModuleMaps(
            descriptors: List<ModuleMapDescriptor>,
            project: Project,
            indicator: ProgressIndicator,
        ) {
            ModuleMapBuildingActivity(
                project,
                OCBuildingActivityProgressIndicator(indicator)
            ).buildModuleMaps(descriptors)
        }
    }
}
