/*
 * Watches bulk file-system changes and reacts to created, deleted or moved directories that are,
 * or contain, a header search path, or that sit inside a recursive one. On the first match it
 * resets the compiler cache and schedules an OC workspace update.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent

class XcodeWorkspaceSearchRootsWatcher(private val xcodeMetaData: XcodeMetaData, private val workspaceSynchronizer: XcodeMetaDataOCWorkspaceSynchronizer) : BulkFileListener {
  override fun after(events: MutableList<out VFileEvent>) {
    val changedDirectories =
      events.asSequence()
        .filter { it is VFileCreateEvent || it is VFileDeleteEvent || it is VFileMoveEvent }
        .mapNotNull { it.file }
        .filter { it.isDirectory }.toList()
    // Changes that are only content edits or non-directories end here without reading the search
    // paths.
    if (changedDirectories.isEmpty()) return

    val searchRoots = xcodeMetaData.allConfigurationHeaderSearchPaths
    for (changed in changedDirectories) {
      for (root in searchRoots) {
        // Example: deleting /a with root /a/include matches the first test, while creating
        // /a/include/sub matches only when that root is recursive.
        if (VfsUtilCore.isEqualOrAncestor(changed.url, root.url) || root.isRecursive && VfsUtilCore.isEqualOrAncestor(root.url, changed.url)) {
          workspaceSynchronizer.resetCompilerCache()
          xcodeMetaData.scheduleOCWorkspaceUpdate()
          // Returning here keeps the reset and update to at most once per batch.
          return
        }
      }
    }
  }
}
