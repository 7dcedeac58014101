/*
 * Builds module maps for a project in up to three passes over a list of descriptors, each pass
 * given its own slice of overall progress. The first pass builds each module (0.1 to 0.7) and the
 * second builds dependencies (0.7 to 0.85). The third warms each configuration's module cache
 * (0.85 to 0.90) and is skipped during a cache-building session. Descriptors are read under a
 * cancelable read action and grouped into a multimap keyed by indexing cluster. Each group is
 * handed to recursive worker tasks, which share one cool-down updater for progress text and
 * fraction.
 */
package com.jetbrains.cidr.lang.symbols.symtable.building

import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableListMultimap
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ObjectUtils
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.ModuleMapUtil
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager
import com.jetbrains.cidr.lang.modulemap.serialization.AppCodeModuleCacheBuildingSession
import com.jetbrains.cidr.lang.symbols.symtable.logging.OCBuildingLoggingService
import com.jetbrains.cidr.lang.symbols.symtable.serialization.SerializationSession
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import java.util.concurrent.CountedCompleter
import java.util.concurrent.atomic.AtomicInteger

class ModuleMapBuildingActivity(
  private val project: Project,
  private val indicator: OCBuildingActivityProgressIndicator
) {
  private val moduleMapManager: ModuleMapManager = ModuleMapManager.getInstance(project)
  /**
   * Shared by every pass, so progress updates from all worker threads are throttled together.
   */
  private val myCoolDownUpdater = CoolDownUpdater()

  fun buildModuleMaps() {
    val descriptors = collectHeadersSearchRoots()
    buildModuleMaps(descriptors)
  }

  private fun collectHeadersSearchRoots(): List<ModuleMapDescriptor> {
    return OCSymbolTableBuildingUtil.runCancelableReadAction(project, indicator) { moduleMapManager.descriptorsForInitialBuilding }
  }

  private fun buildModuleMaps(descriptors: List<ModuleMapDescriptor>) {
    // The location hash is read under a read action and passed to every SerializationSession the
    // workers create.
    val projectHash: String = OCSymbolTableBuildingUtil.runCancelableReadAction(project, indicator) { project.getLocationHash() }
    val clusterizationMap = buildClusterization(descriptors)
    // Counts all descriptors across every cluster; for example, clusters holding 3 and 4
    // descriptors give 7.
    val size = clusterizationMap.values().size
    ModuleMapLog.LOG.info("Building module maps for $size (root, configuration) pairs")
    OCBuildingLoggingService.getService(project).write("moduleMapDescriptors", descriptors.asSequence().map { it.toString() })
    // The three progress ranges are contiguous: 0.1 to 0.7, 0.7 to 0.85 and 0.85 to 0.90.
    buildModuleMaps(projectHash, clusterizationMap, 0.1, 0.7)
    processModuleMaps(projectHash, clusterizationMap, 0.7, 0.85)
    if (!AppCodeModuleCacheBuildingSession.isModuleMapBuildingSession()) {
      processModulesPerConfiguration(projectHash, 0.85, 0.90)
    }
  }

  private fun iterateValidModuleMaps(
    projectHash: String,
    clusterizationMap: ImmutableListMultimap<Any, ModuleMapDescriptor>,
    from: Double,
    to: Double,
    message: String,
    body: (ModuleMapDescriptor, SerializationSession, Runnable?) -> Unit,
  ) {
    // The total is taken once, so the fraction for each pass is measured against every descriptor,
    // including ones whose root later proves invalid.
    val size = clusterizationMap.values().size
    val processedCount = AtomicInteger(0)
    processModuleMapBuilding(projectHash, clusterizationMap, from, to, message) { item, session, rescheduling ->
      val root = item.moduleMapRoot.root
      // The counter is incremented before the validity check, so invalid roots still advance the
      // count; with 10 items, the fourth item to arrive shows 3 / 10 = 0.3.
      val processedCountValue = processedCount.getAndIncrement()
      // An invalid root skips both the progress update and the body.
      if (!root.isValid) return@processModuleMapBuilding
      myCoolDownUpdater.updateNotTooFrequently {
        indicator.setText2(root.presentableName)
        indicator.fraction = processedCountValue.toDouble() / size
      }
      body(item, session, rescheduling)
    }
  }

  private fun buildModuleMaps(
    projectHash: String,
    clusterizationMap: ImmutableListMultimap<Any, ModuleMapDescriptor>,
    from: Double,
    to: Double,
  ) {
    val message = OCBundle.message("building.module.maps")
    iterateValidModuleMaps(projectHash, clusterizationMap, from, to, message) { item, session, rescheduling ->
      moduleMapManager.buildModule(item, rescheduling, session)
    }
  }

  private fun processModuleMaps(
    projectHash: String,
    clusterizationMap: ImmutableListMultimap<Any, ModuleMapDescriptor>,
    from: Double,
    to: Double,
  ) {
    val message = OCBundle.message("processing.module.maps")
    iterateValidModuleMaps(projectHash, clusterizationMap, from, to, message) { item, session, rescheduling ->
      moduleMapManager.buildDependencies(item, rescheduling, session)
    }
  }

  private fun processModulesPerConfiguration(projectHash: String, from: Double, to: Double) {
    val configurationsCluster = setupConfigurationsClusterization()
    val processedCount = AtomicInteger(0)
    val size = configurationsCluster.values().size
    val message = OCBundle.message("processing.module.maps")
    // Configuration items ignore the serialization session and the rescheduling callback.
    processModuleMapBuilding(projectHash, configurationsCluster, from, to, message) { item, _/*session*/, _/*rescheduling*/ ->
      val configuration = item.configuration
      // The null-configuration item shows an empty name.
      indicator.setText2(configuration?.displayName ?: "")
      moduleMapManager.cacheFor(configuration).getModules()
      // Unlike the descriptor passes, this counts after the work is done; with 3 configurations
      // plus the null item, the first completion shows 1 / 4 = 0.25.
      val processedCountValue = processedCount.incrementAndGet()
      myCoolDownUpdater.updateNotTooFrequently {
        indicator.fraction = processedCountValue.toDouble() / size
      }
    }
  }

  private fun setupConfigurationsClusterization(): ImmutableListMultimap<Any, ConfigurationItem> {
    val builder = ImmutableListMultimap.builder<Any, ConfigurationItem>()
    for (configuration in OCWorkspace.getInstance(project).configurations) {
      // A fresh Any() key is never equal to another, so each configuration forms its own one-item
      // cluster.
      builder.put(Any(), ConfigurationItem(configuration))
    }
    // An extra item with a null configuration makes cacheFor(null) run alongside the real
    // configurations.
    builder.put(Any(), ConfigurationItem(null))
    return builder.build()
  }

  private fun buildClusterization(descriptors: List<ModuleMapDescriptor>): ImmutableListMultimap<Any, ModuleMapDescriptor> {
    val clusterization = ImmutableListMultimap.builder<Any, ModuleMapDescriptor>()
    for (descriptor in descriptors) {
      val configuration = descriptor.configuration
      // Descriptors whose configurations share an indexing cluster end up under the same key and
      // are processed as one group.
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
    action: (T, SerializationSession, Runnable?) -> Unit,
  ) {
    // Each cluster gets a ModuleMapBuilding with a maximum leaf size of 1, so work is split down
    // to single items.
    OCSymbolTableBuildingUtil.processRecursiveTasks(project, indicator, from, to, clusterizationMap) { globalIndicator, readIndicator ->
      ModuleMapBuilding(project, globalIndicator, readIndicator, 1, message, projectHash, action)
    }
  }

  // Descriptors without an indexing cluster are grouped together under ObjectUtils.NULL
  private fun getClusterization(configuration: OCResolveConfiguration): Any {
    // The preferred language kind decides which compiler settings supply the cluster.
    return configuration.getCompilerSettings(ModuleMapUtil.getPreferredLanguageKind()).indexingCluster ?: ObjectUtils.NULL
  }

  /**
   * Adapts the generic recursive builder to run the given action for one item per read action,
   * with a per-thread serialization session.
   */
  private class ModuleMapBuilding<T>(
    project: Project,
    globalIndicator: ProgressIndicator,
    readIndicator: ProgressIndicator,
    maxLeafSize: Int,
    indicatorText: String,
    projectHash: String,
    private val task: (T, SerializationSession, Runnable?) -> Unit
  ) : RecursiveSymbolBuilding<T>(project, globalIndicator, readIndicator, maxLeafSize, indicatorText) {
    /**
     * Each worker thread lazily creates and then reuses its own session, built from the project
     * hash.
     */
    private val serializationSession: ThreadLocal<SerializationSession> =
      ThreadLocal.withInitial { SerializationSession(projectHash) }
    /**
     * Read once per building run from the registry and on by default; it decides whether tasks
     * receive a rescheduling callback.
     */
    private val isImpatient: Boolean = Registry.`is`("cidr.modulemaps.building.impatient", true)

    override fun createWorkerTask(parent: CountedCompleter<*>, workset: ImmutableList<T>): ReadActionTask {
      return object : ReadActionTask(parent, workset) {
        @Suppress("UNCHECKED_CAST")
        override fun computeInReadAction(item: Any) {
          try {
            // When impatient, the callback requeues just this item as a one-element list;
            // otherwise the task gets null.
            task(item as T, serializationSession.get(), if (isImpatient) Runnable {
              reschedule(ImmutableList.of(item), 0)
            } else null)
          }
          catch (e: ImpatientDeferredException) {
            // A deferred item raises this completer's pending count by one, so it cannot complete
            // until the rescheduled work brings the count back down.
            addToPendingCount(1)
          }
        }
      }
    }
  }

  /**
   * Lets configurations go through the same clustered processing as descriptors; a null
   * configuration is allowed.
   */
  private class ConfigurationItem(val configuration: OCResolveConfiguration?)

  companion object {
    /**
     * Runs the build passes on the given descriptors instead of asking the manager for its
     * initial-building descriptors.
     */
    fun buildModuleMaps(descriptors: List<ModuleMapDescriptor>, project: Project, indicator: ProgressIndicator) {
      ModuleMapBuildingActivity(project, OCBuildingActivityProgressIndicator(indicator)).buildModuleMaps(descriptors)
    }
  }
}
