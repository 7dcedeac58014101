package com.jetbrains.cidr

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope

abstract class FilesModificationsListener(private val parentScope: CoroutineScope) {

  /**
   * Subscribes to background VFS change batches through a connection owned by parentDisposable, so
   * the subscription ends when that disposable is disposed; returns this so construction and
   * installation can be chained.
   */
  fun install(parentDisposable: Disposable): FilesModificationsListener {
    application.messageBus.connect(parentDisposable).subscribe(VirtualFileManager.VFS_CHANGES_BG, FilesModificationReactiveListener(this, parentDisposable))
    return this
  }

  open fun beforeWatchedFilesChangePropagation() {
  }

  open fun afterWatchedFilesChangePropagation() {
  }

  /**
   * Read again for every event that yields a path, and matched by string prefix against VFS paths,
   * so entries must use the same path form.
   */
  protected abstract val watchedPaths: Set<String>

  /**
   * externalChange receives whether any event in the batch came from a refresh; both path sets
   * contain only matches from that one batch.
   */
  protected abstract suspend fun watchedFilesChanged(structurallyChangedFiles: Set<String>, filesWithContentChanges: Set<VirtualFile>, externalChange: Boolean, fromSave: Boolean)

  private class FilesModificationReactiveListener(val listener: FilesModificationsListener, parentDisposable: Disposable) : ReactiveBulkFileListener(listener.parentScope, parentDisposable) {
    // Collects matches across the whole batch and reports them in at most one watchedFilesChanged
    // call.
    override suspend fun processEventsInBackground(events: MutableList<out VFileEvent>) {
      val structurallyChangedFiles = mutableSetOf<String>()
      val filesWithContentChanges = mutableSetOf<VirtualFile>()
      var fromRefresh = false
      var fromSave = false

      for (event in events) {
        checkCanceled()
        run {
          var changedPath: String? = null
          var recreatedPath: String? = null

          // The flags are OR-ed, so a single refresh or save event marks the whole batch.
          fromRefresh = fromRefresh || event.isFromRefresh
          fromSave = fromSave || event.isFromSave

          if (event is VFileContentChangeEvent) {
            changedPath = event.path
          } else if (event is VFileDeleteEvent ||
            event is VFileCreateEvent
          ) {
            changedPath = event.path
          } else if (event is VFileCopyEvent) {
            // A copy leaves its source unchanged, so only the destination path is checked.
            recreatedPath = "${event.newParent.path}/${event.newChildName}"
          } else if (event is VFileMoveEvent) {
            // Moves and renames affect both the old and the new location, so both paths are
            // checked.
            changedPath = event.oldPath
            recreatedPath = event.newPath
          } else if (event is VFilePropertyChangeEvent && event.propertyName == VirtualFile.PROP_NAME) {
            changedPath = event.oldPath
            recreatedPath = event.newPath
          }

          if (changedPath == null && recreatedPath == null) {
            return@run
          }

          for (eachWatchedFile in listener.watchedPaths) {
            checkCanceled()

            // Prefix match: deleting directory /p/src marks watched /p/src/main.cpp as
            // structurally changed.
            if (changedPath != null && eachWatchedFile.startsWith(changedPath)) {
              // For content changes the event's own file is recorded, not the watched path string.
              if (event is VFileContentChangeEvent) {
                val file = event.getFile()
                filesWithContentChanges.add(file)
              } else {
                structurallyChangedFiles.add(eachWatchedFile)
              }
            }

            if (recreatedPath != null && eachWatchedFile.startsWith(recreatedPath)) {
              structurallyChangedFiles.add(eachWatchedFile)
            }
          }
        }
      }

      // Skips the callback when no watched path matched.
      if (structurallyChangedFiles.isEmpty() && filesWithContentChanges.isEmpty()) {
        return
      }

      listener.watchedFilesChanged(structurallyChangedFiles, filesWithContentChanges, fromRefresh, fromSave)
    }

    // The before and after hooks are forwarded unchanged to the subclass, around the background
    // processing of each batch.
    override fun beforeProcessEventsInBackground() {
      listener.beforeWatchedFilesChangePropagation()
    }

    override fun afterProcessEventsInBackground() {
      listener.afterWatchedFilesChangePropagation()
    }
  }
}
