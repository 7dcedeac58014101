// Stand-in for the host platform's workspace file index helpers: the URLs a file had before and has after a rename or move event.
package com.intellij.workspaceModel.core.fileIndex.impl

import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent

fun getOldAndNewUrls(event: VFileEvent): Pair<String, String> {
  val protocol = event.file?.fileSystem?.protocol ?: "file"
  return when (event) {
    is VFilePropertyChangeEvent -> VirtualFileManager.constructUrl(protocol, event.oldPath) to VirtualFileManager.constructUrl(protocol, event.newPath)
    is VFileMoveEvent -> VirtualFileManager.constructUrl(protocol, event.oldPath) to VirtualFileManager.constructUrl(protocol, event.newPath)
    else -> VirtualFileManager.constructUrl(protocol, event.path) to VirtualFileManager.constructUrl(protocol, event.path)
  }
}
