/*
 * Holds an immutable snapshot of all workspace states plus a lookup from configuration id to
 * resolve configuration, built once in init from every workspace's configurations, with duplicate
 * ids rejected. The volatile cache starts empty and is replaced as a whole by
 * buildOrUpdateFilesCache, which then asks each configuration to update its own files cache. The
 * cache maps source file URLs and file ids to the configurations that list them.
 */
package com.jetbrains.cidr.lang.workspace

import com.google.common.collect.ImmutableMap
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.containers.ContainerUtil
import gnu.trove.TIntObjectHashMap
import kotlin.Pair

class StateHolder private constructor(
  val timestamp: Long,
  val workspaceStates: ImmutableMap<String, WorkspaceStateHolder>
) {
  val configurationIds: ImmutableMap<String, OCResolveConfigurationImpl>

  @Volatile
  var cache: SourceFilesCache

  init {
    // Sum of configuration counts over all workspaces, so two workspaces with 3 and 4
    // configurations presize the map for 7.
    val requiredCapacity = workspaceStates.values.fold(0) { acc, state -> acc + state.configurations.size }
    // Insertion order keeps configurations in workspace order, then in each workspace's list
    // order, and copyOf keeps that order.
    val builder = LinkedHashMap<String, OCResolveConfigurationImpl>(requiredCapacity)
    workspaceStates.values.forEach { state ->
      state.configurations.forEach { configuration ->
        checkAndAdd(builder, configuration)
      }
    }
    configurationIds = ImmutableMap.copyOf(builder)
    cache = SourceFilesCache(emptyList())
  }

  fun dump(out: Appendable) {
    workspaceStates.values.forEach {
      it.dump(out)
    }
  }

  val configurations: List<OCResolveConfigurationImpl> get() = configurationIds.values.asList()

  fun buildOrUpdateFilesCache(
    updatedPointersOrNullToRebuild: Array<VirtualFilePointer>? = null,
    updatedUrlsOrNullToRebuild: List<Pair<String, String>>? = null
  ) {
    // Skips work only when both arguments are non-null and empty; a null in either one means a
    // full rebuild, so an empty pointer array with null URLs still rebuilds.
    if (updatedUrlsOrNullToRebuild?.isEmpty() == true && updatedPointersOrNullToRebuild?.isEmpty() == true) return
    // The new cache is built in full before the volatile assignment, so readers see either the old
    // cache or the complete new one.
    cache = SourceFilesCache(configurations)
    configurations.forEach {
      it.updateFilesCache(updatedPointersOrNullToRebuild, updatedUrlsOrNullToRebuild)
    }
  }

  class SourceFilesCache(configurations: List<OCResolveConfigurationImpl>) {
    val idsToConfigurations: TIntObjectHashMap<List<OCResolveConfigurationImpl>> = TIntObjectHashMap()
    val urlsToConfigurations: Map<String, List<OCResolveConfigurationImpl>>

    init {
      val urls = CollectionFactory.createFilePathMap<MutableList<OCResolveConfigurationImpl>>()
      urlsToConfigurations = urls
      val listsToTrim = ArrayList<ArrayList<OCResolveConfigurationImpl>>()
      configurations.forEach { config ->
        config.data.sourcesData.keys.forEach { eachSourcePointer ->
          val url = eachSourcePointer.url
          var fileConfigs = urls[url]
          // First time a URL appears, one list is registered under the URL and, if the pointer
          // resolves to a file, under its id too, so the add below updates both maps.
          if (fileConfigs == null) {
            fileConfigs = ArrayList()
            listsToTrim.add(fileConfigs)
            urls[url] = fileConfigs
            val file = eachSourcePointer.file
            if (file != null) {
              idsToConfigurations.put((file as VirtualFileWithId).id, fileConfigs)
            }
          }
          fileConfigs.add(config)
        }
      }
      listsToTrim.forEach {
        it.trimToSize()
      }
      idsToConfigurations.compact()
      CollectionFactory.trimMap(urls)
      // The shared lists are wrapped read-only separately in each map, after trimming.
      idsToConfigurations.keys().forEach {
        idsToConfigurations.put(it, ContainerUtil.unmodifiableOrEmptyList(idsToConfigurations.get(it)))
      }
      urls.entries.forEach { it.setValue(ContainerUtil.unmodifiableOrEmptyList(it.value)) }
    }
  }

  companion object {
    val EMPTY = StateHolder(0, ImmutableMap.of())

    internal fun newStateWith(timestamp: Long, unmodifiableWorkspaceStates: Map<String, WorkspaceStateHolder>): StateHolder =
      StateHolder(timestamp, ImmutableMap.copyOf(unmodifiableWorkspaceStates))

    private fun checkAndAdd(
      builder: MutableMap<String, OCResolveConfigurationImpl>,
      configuration: OCResolveConfigurationImpl
    ) {
      // putIfAbsent returns the earlier entry, so a second configuration with the same uniqueId
      // aborts the whole snapshot.
      val existing = builder.putIfAbsent(configuration.uniqueId, configuration)
      if (existing != null) throw IllegalStateException(
        "Conflicting resolve configurations with same id from different model sources. First seen <${existing.displayName}>, discarded <${configuration.displayName}>."
      )
    }
  }
}
