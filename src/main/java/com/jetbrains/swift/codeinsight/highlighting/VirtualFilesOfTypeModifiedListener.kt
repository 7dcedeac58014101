/*
 * Passes on file changes only for files of the monitored types and reports each one against the
 * outermost enclosing folder that is also of a monitored type.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.google.common.collect.ImmutableSet
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.jetbrains.cidr.VirtualFileChangeListener

/**
 * @param fileTypes the types to monitor
 */
abstract class VirtualFilesOfTypeModifiedListener(val fileTypes: ImmutableSet<FileType>, coalesceChangesWithSameName: Boolean) :
  VirtualFileChangeListener(coalesceChangesWithSameName) {

  override fun triggerFileChanged(file: VirtualFile, event: VFileEvent) {
    if (fileTypes.contains(file.fileType)) {
      super.triggerFileChanged(getTopLevelFile(file), event)
    }
  }

  /**
   * Climbs parents while they match a monitored type. For example, in a/b.x/c.x with only .x
   * monitored, a change to c.x is reported for b.x, because a does not match.
   */
  private fun getTopLevelFile(file: VirtualFile): VirtualFile {
    var topLevelFolder = file
    var parentFolder = topLevelFolder.parent
    while (parentFolder != null && fileTypes.contains(parentFolder.fileType)) {
      topLevelFolder = parentFolder
      parentFolder = parentFolder.parent
    }
    return topLevelFolder
  }
}
