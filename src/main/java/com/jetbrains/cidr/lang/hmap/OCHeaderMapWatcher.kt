package com.jetbrains.cidr.lang.hmap

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.openapi.vfs.pointers.VirtualFilePointerListener

internal val LOG = Logger.getInstance(OCHeaderMapManager::class.java)

/**
 * Hears the pointers of the cached header maps: when a header map file appears or disappears, the manager
 * reads those maps again (a missing one reads as an empty map), so their includes are invalidated.
 */
class OCHeaderMapWatcher(private val manager: OCHeaderMapManager) : VirtualFilePointerListener {
  override fun validityChanged(pointers: Array<out VirtualFilePointer>) {
    // A deleted map's pointer finds no file, so the cached files are matched by URL.
    val urls = pointers.mapTo(HashSet()) { it.url }
    val files = manager.cachedFiles.filterTo(HashSet()) { it.url in urls }
    if (files.isNotEmpty()) {
      manager.invalidateAndResolveExisting(files)
    }
  }
}
