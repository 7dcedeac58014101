package com.jetbrains.cidr

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent

/**
 * Turns bulk VFS events into onFileChange calls. The stack counter pairs before() with after(), so
 * begin() and done() run once per outermost batch, even when batches nest.
 */
abstract class VirtualFileChangeListener(private val coalesceChangesWithSameName: Boolean) : BulkFileListener {
  private var stack = 0

  /**
   * Called when any file in project sources could have been changed to something different/non-valid.
   */
  protected open fun begin() {}

  /**
   * An open hook between the validity filter and onFileChange, so subclasses can reroute or drop
   * notifications.
   */
  protected open fun triggerFileChanged(file: VirtualFile, event: VFileEvent) {
      onFileChange(file, event)
  }

  /**
   * Called when any file in project sources were potentially changed to something different/non-valid.
   */
  protected abstract fun onFileChange(file: VirtualFile, event: VFileEvent)

  /**
   * Called after all before(event)/fileChanged()/after() calls are done.
   */
  protected open fun done() {}

  private fun fileChanged(file: VirtualFile, event: VFileEvent) {
    // Invalid files are logged, not passed on, so this path never hands an invalid file to
    // onFileChange.
    if (!file.isValid) {
      // in ideal model this should never happen
      LOG.warn(AssertionError("File $file is not valid directly before/after file change"))
    }
    else {
      triggerFileChanged(file, event)
    }
  }

  final override fun before(events: List<VFileEvent>) {
    // Only the outermost before() calls begin(). Nested batches just raise the depth.
    if (stack++ == 0) {
      begin()
    }

    for (event in events) {
      when (event) {
        is VFileMoveEvent -> {
          // called BEFORE rename/move
          val file = event.file
          // Moves and deletes are reported here, while the file is still at its old location.
          fileChanged(file, event)
        }
        is VFilePropertyChangeEvent -> {
          // called BEFORE rename and symlink change
          if (isImportantPropertyChange(event)) {
            val file = event.file
            fileChanged(file, event)
          }
        }
        is VFileDeleteEvent -> {
          val file = event.file
          fileChanged(file, event)
        }
      }
    }
  }

  final override fun after(events: List<VFileEvent>) {
    try {
      for (event in events) {
        when (event) {
          is VFileMoveEvent -> {
            if (!coalesceChangesWithSameName) {
              // with coalesceChangesWithSameName a move is reported BEFORE only
              val file = event.file
              fileChanged(file, event)
            }
          }
          is VFileCreateEvent -> event.file?.let { file ->
            // called AFTER create
            fileChanged(file, event)
          }
          is VFilePropertyChangeEvent -> {
            // with coalesceChangesWithSameName a symlink change is reported BEFORE only
            if (isImportantPropertyChange(event, coalesceChangesWithSameName)) {
              val file = event.file
              fileChanged(file, event)
            }
          }
          is VFileContentChangeEvent -> {
            // called AFTER content change
            // todo: check that arg.isContentChange == true?
            val file = event.file
            // todo: check that it's needed to be called for directories? or not for files?
            fileChanged(file, event)
          }
          is VFileCopyEvent -> {
            // Copy events carry no resulting file. The copy is looked up by name under the new
            // parent and skipped if it is not found.
            val file = event.newParent.findChild(event.newChildName)
            if (file != null) {
              // called AFTER copy
              fileChanged(file, event)
            }
          }
        }
      }
    }
    finally {
      // This runs in finally so the depth drops even if a handler throws. done() fires when the
      // outermost after() brings the depth back to zero.
      if (--stack == 0) {
        done()
      }
    }
  }

  companion object {
    private val LOG = Logger.getInstance(VirtualFileChangeListener::class.java)

    private fun isImportantPropertyChange(propertyChangeEvent: VFilePropertyChangeEvent,
                                          ignoreSameName: Boolean = false): Boolean =
      when (propertyChangeEvent.propertyName) {
        // Symlink target changes always count in before(). In after() they are dropped when
        // coalescing.
        VirtualFile.PROP_SYMLINK_TARGET -> !ignoreSameName
        // A rename that keeps the same name is not reported.
        VirtualFile.PROP_NAME -> propertyChangeEvent.oldValue != propertyChangeEvent.newValue
        else -> false
      }
  }
}
