/*
 * Keeps one snapshot of workspace state: a timestamp, workspace data, resolve configurations with
 * a lookup by uniqueId, and file pointers. A SourceFilesCache maps each source file, by VFS id and
 * by URL, to the configurations that list it. The cache starts empty, and buildOrUpdateFilesCache
 * replaces it whole before each configuration refreshes its own cache. Because the field is
 * volatile and the cache is never changed in place, readers see either the old mapping or the new
 * one.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.ContainerUtil

import gnu.trove.THashMap
import gnu.trove.TIntObjectHashMap

import java.util.Collections

internal class StateHolder(val timestamp: Long,
                           val workspaceData: WorkspaceData,
                           val configurations: List<OCResolveConfigurationImpl>,
                           val filePointers: OCWorkspaceFilePointers
) {
  /**
   * If two configurations share a uniqueId, the later one in the list wins, and the map is
   * read-only afterwards.
   */
  val configurationIds: Map<String, OCResolveConfigurationImpl> = THashMap<String, OCResolveConfigurationImpl>(configurations.size).also { map ->
    configurations.forEach { map[it.uniqueId] = it }
  }.let<THashMap<String, OCResolveConfigurationImpl>, Map<String, OCResolveConfigurationImpl>>(Collections::unmodifiableMap)

  @Volatile
  var cache: SourceFilesCache

  init {
    cache = SourceFilesCache(emptyList())
  }

  companion object {
    fun createNewEmptyState() = StateHolder(0, WorkspaceData(0), emptyList(), OCWorkspaceFilePointers())
    /**
     * The list is copied with toList before wrapping, so later changes to the caller's list do not
     * reach this state.
     */
    internal fun newStateWith(timestamp: Long,
                              unmodifiableData: WorkspaceData,
                              unmodifiableConfigurations: List<OCResolveConfigurationImpl>,
                              filePointers: OCWorkspaceFilePointers) =
      StateHolder(timestamp, unmodifiableData, ContainerUtil.unmodifiableOrEmptyList(unmodifiableConfigurations.toList()), filePointers)
  }

  fun dump(out: Appendable) {
    workspaceData.dump(out)
    configurations.forEach { it.data.dump(out) }
  }

  fun buildOrUpdateFilesCache(updatedPointersOrNullToRebuild: Array<VirtualFilePointer>? = null,
                              updatedUrlsOrNullToRebuild: List<Pair<String, String>>? = null) {
    // Returns only when both arguments are given and both are empty. A null in either means a
    // rebuild, so (null, emptyList()) still rebuilds.
    if (updatedUrlsOrNullToRebuild?.isEmpty() == true
        && updatedPointersOrNullToRebuild?.size == 0) {
      return
    }
    // The shared cache is rebuilt from all configurations; only the per-configuration update
    // receives the partial change lists.
    cache = SourceFilesCache(configurations)
    configurations.forEach { config -> config.updateFilesCache(updatedPointersOrNullToRebuild, updatedUrlsOrNullToRebuild) }
  }


  internal class SourceFilesCache {
    val idsToConfigurations = TIntObjectHashMap<List<OCResolveConfigurationImpl>>()
    val urlsToConfigurations = THashMap<String, List<OCResolveConfigurationImpl>>(FileUtil.PATH_HASHING_STRATEGY)

    constructor(configurations: List<OCResolveConfigurationImpl>) {
      ArrayList<ArrayList<OCResolveConfigurationImpl>>().run {
        configurations.forEach { config ->
          config.data.sourcesData.keys.forEach { eachSourcePointer ->
            val url = eachSourcePointer.url
            // The same list goes into both maps, so adding to it updates the URL entry and the id
            // entry together. For example, if A and B both list foo.c, foo.c's entry is [A, B].
            var fileConfigs = urlsToConfigurations[url] as MutableList<OCResolveConfigurationImpl>?
            if (fileConfigs == null) {
              fileConfigs = ArrayList()
              this.add(fileConfigs)
              urlsToConfigurations[url] = fileConfigs
              // An id entry exists only when the pointer currently resolves to a file.
              eachSourcePointer.file?.let { idsToConfigurations.put((it as VirtualFileWithId).id, fileConfigs) }
            }
            fileConfigs.add(config)
          }
        }
        forEach { it.trimToSize() }
      }
      idsToConfigurations.compact()
      urlsToConfigurations.compact()

      // Entries become read-only after filling, and each map gets its own wrapper around the same
      // list.
      idsToConfigurations.keys().forEach { eachKey ->
        idsToConfigurations.put(eachKey, ContainerUtil.unmodifiableOrEmptyList(idsToConfigurations.get(eachKey)))
      }
      urlsToConfigurations.entries.forEach { each ->
        each.setValue(ContainerUtil.unmodifiableOrEmptyList(each.value))
      }
    }
  }
}
