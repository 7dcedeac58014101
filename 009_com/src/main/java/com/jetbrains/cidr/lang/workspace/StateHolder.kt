/*
 * Holds one immutable snapshot of every workspace state, keyed by name, along with a timestamp and
 * a lookup of source files to the resolve configurations that compile them. On construction all
 * states' configurations are merged into one ordered map keyed by unique id, and the build fails
 * if two of them share an id. The source-file lookup starts empty and is replaced as a whole by
 * buildOrUpdateFilesCache, which then asks each configuration to refresh its own file data.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.ContainerUtil
import com.google.common.collect.ImmutableMap
import gnu.trove.THashMap
import gnu.trove.TIntObjectHashMap

internal class StateHolder private constructor(
  val timestamp: Long,
  val workspaceStates: ImmutableMap<String, WorkspaceStateHolder>
) {

  /**
   * Insertion-ordered: configurations appear in workspaceStates order, then in each state's list
   * order.
   */
  val configurationIds: ImmutableMap<String, OCResolveConfigurationImpl>
  val configurations get() = configurationIds.values.asList()

  /**
   * Volatile so that a cache replaced by buildOrUpdateFilesCache is seen by readers on other
   * threads.
   */
  @Volatile
  var cache: SourceFilesCache

  init {
    // Total configuration count across states, e.g. states with 3 and 2 configurations give
    // capacity 5.
    val requiredCapacity = workspaceStates.values.fold(0) { acc, state -> acc + state.configurations.size }
    val builder = LinkedHashMap<String, OCResolveConfigurationImpl>(requiredCapacity)
    for (state in workspaceStates.values) {
      for (configuration in state.configurations) {
        checkAndAdd(builder, configuration)
      }
    }
    configurationIds = ImmutableMap.copyOf(builder)
    // Stays empty until buildOrUpdateFilesCache runs.
    cache = SourceFilesCache(emptyList())
  }

  fun dump(out: Appendable) {
    for (it in workspaceStates.values) {
      it.dump(out)
    }
  }

  fun buildOrUpdateFilesCache(
    updatedPointersOrNullToRebuild: Array<VirtualFilePointer>? = null,
    updatedUrlsOrNullToRebuild: List<Pair<String, String>>? = null
  ) {
    // Returns early only when both arguments are non-null and empty; a null in either one means a
    // full rebuild.
    if (updatedUrlsOrNullToRebuild?.isEmpty() == true &&
      updatedPointersOrNullToRebuild?.isEmpty() == true) {
      return
    }
    // The new lookup is built from each configuration's current sourcesData before the
    // per-configuration update below.
    val localCache = SourceFilesCache(configurations)
    cache = localCache
    for (config in configurations) {
      config.updateFilesCache(updatedPointersOrNullToRebuild, updatedUrlsOrNullToRebuild)
    }
  }


  /**
   * Maps each source file, by URL and by file id, to the configurations that list it among their
   * sources.
   */
  class SourceFilesCache(configurations: List<OCResolveConfigurationImpl>) {
    val idsToConfigurations = TIntObjectHashMap<MutableList<OCResolveConfigurationImpl>>()
    val urlsToConfigurations =
      THashMap<String, MutableList<OCResolveConfigurationImpl>>(FileUtil.PATH_HASHING_STRATEGY)

    init {
      val listsToTrim = ArrayList<ArrayList<OCResolveConfigurationImpl>>()
      for (config in configurations) {
        for (eachSourcePointer in config.data.sourcesData.keys) {
          val url = eachSourcePointer.url
          var fileConfigs = urlsToConfigurations.get(url)
          if (fileConfigs == null) {
            fileConfigs = ArrayList<OCResolveConfigurationImpl>().also {
              listsToTrim += it
              urlsToConfigurations.put(url, it)
              // The id map and the URL map share the same list object; a resolved file must be a
              // VirtualFileWithId or the cast throws.
              eachSourcePointer.file?.let { file -> idsToConfigurations.put((file as VirtualFileWithId).id, it) }
            }
          }
          fileConfigs.add(config)
        }
      }
      // Trimming and compacting run only after every configuration has been added.
      for (list in listsToTrim) {
        list.trimToSize()
      }
      idsToConfigurations.compact()
      urlsToConfigurations.compact()
      // Each list is wrapped as unmodifiable so callers cannot change the lookup.
      for (eachKey in idsToConfigurations.keys()) {
        idsToConfigurations.put(eachKey, ContainerUtil.unmodifiableOrEmptyList(idsToConfigurations.get(eachKey)))
      }
      for (each in urlsToConfigurations.entries) {
        each.setValue(ContainerUtil.unmodifiableOrEmptyList(each.value))
      }
    }
  }

  companion object {
    private fun checkAndAdd(builder: MutableMap<String, OCResolveConfigurationImpl>,
                            configuration: OCResolveConfigurationImpl) {
      // On a duplicate uniqueId the first configuration stays in the map and error throws, so the
      // whole StateHolder construction fails.
      val existing = builder.putIfAbsent(configuration.uniqueId, configuration)
      if (existing != null) {
        error("Conflicting resolve configurations with same id from different model sources. " + "First seen <${existing.displayName}>, discarded <${configuration.displayName}>.")
      }
    }


    /**
     * Timestamp 0 with no states, so no configurations.
     */
    val EMPTY = StateHolder(
      timestamp = 0,
      workspaceStates = ImmutableMap.of()
    )

    internal fun newStateWith(timestamp: Long,
                              unmodifiableWorkspaceStates: Map<String, WorkspaceStateHolder>): StateHolder {
      return StateHolder(
        timestamp = timestamp,
        workspaceStates = ImmutableMap.copyOf(unmodifiableWorkspaceStates)
      )
    }


  }
}
