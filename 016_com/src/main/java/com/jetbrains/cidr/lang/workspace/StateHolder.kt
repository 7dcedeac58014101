/*
 * Merges the per-workspace states, keyed by name, into one snapshot. Construction gathers every
 * configuration into one ordered map keyed by unique ID, rejects duplicate IDs, and starts with an
 * empty source-file cache. buildOrUpdateFilesCache then swaps in a lookup from file URL and file
 * ID to the configurations that list that file, and asks each configuration to refresh its own
 * file cache. The validity flag and the timestamp share one immutable record on a volatile field,
 * so readers always see both values from the same write.
 */
package com.jetbrains.cidr.lang.workspace

import com.google.common.collect.ImmutableMap
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.containers.stream
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.ints.IntIterator
import java.util.Collections
import java.util.stream.Collectors

/**
 * Holder of the entire OC workspace state.
 */
internal class StateHolder private constructor(timestamp: Long, val workspaceStates: Map<String, WorkspaceStateHolder>) {

  /** Unmodifiable ordered map from configuration ID to instance. */
  val configurationIds: Map<String, OCResolveConfigurationImpl>
  /**
   * Starts valid; markStateCacheValid replaces the whole record and keeps the timestamp unchanged.
   */
  @Volatile
  private var stateCacheValidationInfo = StateCacheValidationInfo(true, timestamp = timestamp)
  /** Cached resolve configuration model for analyzed files. */
  @Volatile
  var cache: SourceFilesCache

  init {
    // Sizes the map to the total number of configurations, then fills it in workspace iteration
    // order; checkAndAdd throws on the first repeated uniqueId, so construction fails instead of
    // keeping two configurations with one ID.
    configurationIds = workspaceStates.values
      .fold(0) { sum, state -> sum + state.configurations.size }
      .let { cap -> LinkedHashMap<String, OCResolveConfigurationImpl>(cap) }
      .also { builder ->
        workspaceStates.values.forEach { it.configurations.forEach { builder.checkAndAdd(it) } }
      }.let { Collections.unmodifiableMap(it) }
    // Lookups find nothing until buildOrUpdateFilesCache builds a real cache.
    cache = SourceFilesCache(emptyList())
  }

  /**
   * Builds a fresh list copy on each access, in configurationIds order.
   */
  val configurations: List<OCResolveConfigurationImpl> get() = configurationIds.values.toList()

  val timestamp: Long get() = stateCacheValidationInfo.timestamp
  val isStateCacheValid: Boolean get() = stateCacheValidationInfo.isValid

  fun dump(out: Appendable) {
    workspaceStates.values.forEach { it.dump(out) }
  }

  fun markStateCacheValid(isValid: Boolean) {
    stateCacheValidationInfo = stateCacheValidationInfo.copy(isValid = isValid)
  }

  /**
   * Rebuilds cache in case of no updated VFile pointers are provided.
   */
  fun buildOrUpdateFilesCache(updatedPointersOrNullToRebuild: Array<VirtualFilePointer>? = null): Boolean {
    // An empty array means nothing changed, so this returns false and leaves the cache alone; null
    // requests a full rebuild.
    if (updatedPointersOrNullToRebuild?.isEmpty() == true) return false;
    if (LOG.isDebugEnabled) {
      if (updatedPointersOrNullToRebuild == null) LOG.debug("Rebuilding files cache")
      if (updatedPointersOrNullToRebuild?.isNotEmpty() == true) {
        // Logs at most five pointers; with 8 pointers it logs 5 and then "3 more...".
        var pointers = updatedPointersOrNullToRebuild.stream()
          .limit(5)
          .map { it.toString() }
          .collect(Collectors.joining("\n"))
        if (updatedPointersOrNullToRebuild.size > 5) {
          pointers += (updatedPointersOrNullToRebuild.size - 5).toString() + " more..."
        }
        LOG.debug("Updating cache for VFS pointers:\n  $pointers")
      }
    }
    // The lookup cache is rebuilt from all configurations even for a partial update. map runs
    // before any, so every configuration is updated, and the result is true if at least one of
    // them reports true.
    cache = SourceFilesCache(configurations)
    return configurations.map { cfg -> cfg.updateFilesCache(updatedPointersOrNullToRebuild, null) }
      .any { it }
  }

  companion object {

    val EMPTY = StateHolder(timestamp = 0L, workspaceStates = ImmutableMap.of())


    internal fun newStateWith(timestamp: Long, unmodifiableWorkspaceStates: Map<String, WorkspaceStateHolder>): StateHolder {
      return StateHolder(timestamp = timestamp, workspaceStates = java.util.Map.copyOf(unmodifiableWorkspaceStates))
    }

    private fun MutableMap<String, OCResolveConfigurationImpl>.checkAndAdd(configuration: OCResolveConfigurationImpl) {
      // On a clash putIfAbsent returns the earlier entry, so inside run displayName is the
      // first-seen configuration.
      putIfAbsent(configuration.uniqueId, configuration)?.run {
        throw IllegalStateException(
          "Conflicting resolve configurations with same id from different model sources. First seen <$displayName>, discarded <${configuration.displayName}>."
        )
      }
    }
  }

  class SourceFilesCache(configurations: List<OCResolveConfigurationImpl>) {
    val idsToConfigurations: Int2ObjectOpenHashMap<List<OCResolveConfigurationImpl>> = Int2ObjectOpenHashMap()
    val urlsToConfigurations: MutableMap<String, MutableList<OCResolveConfigurationImpl>> = CollectionFactory.createFilePathMap()

    init {
      // Collects each newly created list so all of them can be trimmed once every configuration
      // has been added.
      val listsToTrim = ArrayList<ArrayList<OCResolveConfigurationImpl>>()
      for (config in configurations) {
        for (eachSourcePointer in config.data.sourcesData.keys) {
          val url = eachSourcePointer.url
          // Each URL gets one list, created on first sight and shared with the ID map; the ID
          // entry is added only when the pointer currently resolves to a file.
          var fileConfigs = urlsToConfigurations[url]
          if (fileConfigs == null) {
            val tempList = ArrayList<OCResolveConfigurationImpl>()
            fileConfigs = tempList
            listsToTrim.add(tempList)
            urlsToConfigurations[url] = fileConfigs
            val file = eachSourcePointer.file
            if (file != null) {
              idsToConfigurations.put((file as VirtualFileWithId).id, fileConfigs)
            }
          }
          fileConfigs.add(config)
        }
      }
      listsToTrim.forEach { it.trimToSize() }
      idsToConfigurations.trim()
      CollectionFactory.trimMap(urlsToConfigurations)
      // After trimming, each map's values are replaced with unmodifiable lists, so the maps hold
      // no mutable lists once construction ends.
      val keys: IntIterator = idsToConfigurations.keys.iterator()
      while (keys.hasNext()) {
        val key = keys.nextInt()
        idsToConfigurations.put(key, ContainerUtil.unmodifiableOrEmptyList(idsToConfigurations.get(key)))
      }
      for (each in urlsToConfigurations.entries) {
        each.setValue(ContainerUtil.unmodifiableOrEmptyList(each.value))
      }
    }
  }

  /**
   * Immutable data structure to hold the information about state validity
   * and its timestamp.
   */
  private data class StateCacheValidationInfo(
    val isValid: Boolean,
    val timestamp: Long
  )
}
