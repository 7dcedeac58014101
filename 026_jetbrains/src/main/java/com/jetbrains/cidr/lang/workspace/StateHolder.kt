/*
 * Holds an immutable snapshot of workspace states with a timestamp, and indexes every resolve
 * configuration they contain by its unique id, failing construction on a duplicate id. The `cache`
 * starts as an empty `SourceFilesCache`. `buildOrUpdateFilesCache` swaps in a fresh cache and asks
 * each configuration to refresh its own file cache. `SourceFilesCache` maps each source file, by
 * URL and by file id, to the read-only list of configurations that include it. Instances are
 * created only through `EMPTY` and `newStateWith`.
 */
package com.jetbrains.cidr.lang.workspace

import com.google.common.collect.ImmutableMap
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.containers.ContainerUtil
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.ints.IntIterator
import java.util.Collections

class StateHolder private constructor(
    val timestamp: Long,
    val workspaceStates: Map<String, WorkspaceStateHolder>,
) {
    /**
     * Keyed by `uniqueId`, ordered by workspace and then by configuration; read-only.
     */
    val configurationIds: Map<String, OCResolveConfigurationImpl>

    /**
     * Replaced as a whole, never changed in place; volatile so readers on other threads see the
     * latest instance.
     */
    @Volatile
    var cache: SourceFilesCache

    /**
     * Builds a new list copy on every access.
     */
    val configurations: List<OCResolveConfigurationImpl>
        get() = configurationIds.values.toList()

    init {
        // Sizes the map for the total configuration count so that filling it does not rehash.
        val requiredCapacity = workspaceStates.values.sumOf { it.configurations.size }
        val builder = LinkedHashMap<String, OCResolveConfigurationImpl>(requiredCapacity)

        for (state in workspaceStates.values) {
            for (configuration in state.configurations) {
                checkAndAdd(builder, configuration)
            }
        }

        configurationIds = Collections.unmodifiableMap(builder)
        cache = SourceFilesCache(emptyList())
    }

    fun dump(out: Appendable) {
        for (workspaceState in workspaceStates.values) {
            workspaceState.dump(out)
        }
    }

    fun buildOrUpdateFilesCache(
        updatedPointersOrNullToRebuild: Array<VirtualFilePointer>? = null,
        updatedUrlsOrNullToRebuild: List<Pair<String, String>>? = null
    ) {
        // Returns early only when both arguments are non-null and empty; a null argument means a
        // full rebuild, so with one argument null the update still runs.
        if (updatedUrlsOrNullToRebuild?.isEmpty() == true &&
            updatedPointersOrNullToRebuild?.isEmpty() == true) return

        // The new cache is published before the per-configuration updates run.
        cache = SourceFilesCache(configurations)
        for (configuration in configurations) {
            configuration.updateFilesCache(updatedPointersOrNullToRebuild, updatedUrlsOrNullToRebuild)
        }
    }

    class SourceFilesCache(configurations: List<OCResolveConfigurationImpl>) {
        val idsToConfigurations: Int2ObjectOpenHashMap<List<OCResolveConfigurationImpl>> =
            Int2ObjectOpenHashMap()

        val urlsToConfigurations: MutableMap<String, MutableList<OCResolveConfigurationImpl>> =
            CollectionFactory.createFilePathMap()

        init {
            val listsToTrim = ArrayList<ArrayList<OCResolveConfigurationImpl>>()
            for (config in configurations) {
                for (eachSourcePointer in config.data.sourcesData.keys) {
                    val url = eachSourcePointer.url
                    // The first configuration seen for a URL creates its list, and both maps then
                    // share that list.
                    var fileConfigs = urlsToConfigurations[url]
                    if (fileConfigs == null) {
                        val newConfigs = ArrayList<OCResolveConfigurationImpl>()
                        listsToTrim.add(newConfigs)
                        urlsToConfigurations[url] = newConfigs
                        fileConfigs = newConfigs

                        // An unresolved pointer has no file, so its URL gets no id entry.
                        eachSourcePointer.file?.let { file ->
                            idsToConfigurations.put((file as VirtualFileWithId).id, newConfigs)
                        }
                    }
                    fileConfigs.add(config)
                }
            }

            // Shrink storage and freeze the per-file lists once the cache is filled
            listsToTrim.forEach { it.trimToSize() }
            this.idsToConfigurations.trim()
            CollectionFactory.trimMap(this.urlsToConfigurations)

            val keys: IntIterator = this.idsToConfigurations.keys.iterator()
            while (keys.hasNext()) {
                val key = keys.nextInt()
                // Only existing keys are overwritten, each list being replaced by a read-only
                // view.
                this.idsToConfigurations.put(key, ContainerUtil.unmodifiableOrEmptyList(this.idsToConfigurations[key]))
            }

            this.urlsToConfigurations.entries.forEach { each: MutableMap.MutableEntry<String, MutableList<OCResolveConfigurationImpl>> ->
                each.setValue(
                    ContainerUtil.unmodifiableOrEmptyList(each.value)
                )
            }
        }
    }

    companion object {
        val EMPTY: StateHolder = StateHolder(0, ImmutableMap.of())

        internal fun newStateWith(
            timestamp: Long,
            unmodifiableWorkspaceStates: Map<String, WorkspaceStateHolder>
        ): StateHolder {
            // `Map.copyOf` yields an unmodifiable copy and throws on null keys or values.
            return StateHolder(timestamp, java.util.Map.copyOf(unmodifiableWorkspaceStates))
        }

        private fun checkAndAdd(
            builder: MutableMap<String, OCResolveConfigurationImpl>,
            configuration: OCResolveConfigurationImpl
        ) {
            // `putIfAbsent` returns the earlier configuration when the id is taken, so two
            // workspaces both supplying id "a" make the second one throw instead of replacing the
            // first.
            builder.putIfAbsent(configuration.uniqueId, configuration)?.let { existing ->
                throw IllegalStateException(
                    "Conflicting resolve configurations with same id from different model sources. " +
                            "First seen <${existing.displayName}>, discarded <${configuration.displayName}>."
                )
            }
        }
    }
}
