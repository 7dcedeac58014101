/*
 * Builds two lookup tables over the source file pointers of a ConfigurationData, one keyed by file
 * id and one by URL, once at construction so later lookups need no scan of the sources.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.CollectionFactory
import it.unimi.dsi.fastutil.ints.Int2ObjectMap
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap

class ConfigurationSnapshot(val data: ConfigurationData) {
  val sourceIdToPointer: Int2ObjectMap<VirtualFilePointer> = Int2ObjectOpenHashMap<VirtualFilePointer>(data.sourcesData.size).apply {
    for (pointer in data.sourcesData.keys) {
      // Pointers whose file is currently null are skipped, so this map can hold fewer entries than
      // the URL map.
      pointer.file?.let { put((it as VirtualFileWithId).id, pointer) }
    }
    trim()
  }

  val sourceUrlToPointer: Map<String, VirtualFilePointer> = CollectionFactory.createFilePathMap<VirtualFilePointer>(data.sourcesData.size).apply {
    for (pointer in data.sourcesData.keys) {
      put(pointer.url, pointer)
    }
  }
}
