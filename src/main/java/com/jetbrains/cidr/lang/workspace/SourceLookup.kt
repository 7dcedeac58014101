/*
 * Indexes resolve configurations by source file, both by URL and by virtual file id, listing for
 * each file the configurations whose snapshot contains it, in configuration order. Configurations
 * and snapshots are paired by position, so snapshots needs at least as many entries as
 * configurations.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.util.containers.CollectionFactory
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap

class SourceLookup(
  configurations: List<OCResolveConfigurationImpl>,
  snapshots: List<ConfigurationSnapshot>,
) {
  val idsToConfigurations: Int2ObjectOpenHashMap<List<OCResolveConfigurationImpl>>
  val urlsToConfigurations: Map<String, List<OCResolveConfigurationImpl>>

  init {
    val urlsLookup =
      CollectionFactory.createFilePathMap<ArrayList<OCResolveConfigurationImpl>>()
    val idLookup = Int2ObjectOpenHashMap<List<OCResolveConfigurationImpl>>()

    configurations.forEachIndexed { idx, configuration ->
      snapshots[idx].data.sourcesData.keys.forEach { pointer ->
        val url = pointer.url
        val list = urlsLookup[url]

        // The id entry is added only on a file's first sighting, and only if its pointer has a
        // file then; because the list is shared, later configurations appear under both keys.
        if (list == null) {
          // the id lookup shares the list created for the first configuration of a file
          val created = ArrayList<OCResolveConfigurationImpl>(1)
          created.add(configuration)
          urlsLookup[url] = created

          pointer.file?.let { file ->
            idLookup.put((file as VirtualFileWithId).id, created)
          }
        }
        else {
          list.add(configuration)
        }
      }
    }

    // Shrinks both maps to their final size, since nothing is added after construction.
    idLookup.trim()
    CollectionFactory.trimMap(urlsLookup)

    idsToConfigurations = idLookup
    urlsToConfigurations = urlsLookup
  }
}
