package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.update.MergingUpdateQueue
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the reload tasks of a CMake workspace once it is linked: a task that asks for a reload only
 * when something changed is skipped while the CMake files of the model are as the last reload left
 * them. Edits of those files in documents are checked in a queue (see [ScheduleDocsUpdateTask]):
 * with auto-reload on they reload the project, else the project is marked as needing one.
 */
class CMakeWorkspaceWatcher(@JvmField val myWorkspace: CMakeWorkspace) {
  @JvmField
  val myProject: Project = myWorkspace.project

  /** Set once the workspace is linked; reload tasks before that do nothing. */
  @JvmField
  val myInitialized: AtomicBoolean = AtomicBoolean(false)

  /** The text of each CMake file of the model as of the last reload (by hash; -1: the file was missing). */
  private val myStamps = ConcurrentHashMap<File, Long>()

  /** Checks of edited CMake documents, merged while the user types. */
  @JvmField
  val myChangedDocumentsQueue: MergingUpdateQueue = MergingUpdateQueue("CMake documents", 1000, true, null, myWorkspace, null, false)

  /** Set when CMake files changed while auto-reload is off; the project's CMake state is then out of date. */
  @Volatile
  var needsReload: Boolean = false

  val isAutoReloadEnabled: Boolean
    get() = CMakeSettings.getInstance(myProject).isAutoReloadEnabled

  /** A CMake file to compare with the last reload: its document when it is open, else its text on disk. */
  data class FileStampRequest(val file: File, val virtualFile: VirtualFile?, val document: Document?, val assumeChanged: Boolean)

  /** Collects the edited documents of the model's CMake files and queues their check. */
  class MyDocumentListener(@JvmField val myWatcher: CMakeWorkspaceWatcher) : DocumentListener {
    @JvmField
    val myChangedDocuments: MutableMap<File, Document> = HashMap()

    override fun documentChanged(event: DocumentEvent) {
      val virtualFile = FileDocumentManager.getInstance().getFile(event.document) ?: return
      val file = File(virtualFile.path).canonicalFile
      if (!myWatcher.myStamps.containsKey(file)) return
      synchronized(myChangedDocuments) {
        myChangedDocuments[file] = event.document
      }
      myWatcher.myChangedDocumentsQueue.queue(ScheduleDocsUpdateTask(this, myWatcher))
    }
  }

  /** Starts running reload tasks and watching the documents of the CMake files. */
  fun initialize() {
    if (myInitialized.getAndSet(true)) return
    EditorFactory.getInstance().eventMulticaster.addDocumentListener(MyDocumentListener(this), myWorkspace)
  }

  /** Whether any of the files differs from the last reload: its document's text (else its text on disk) is another one. */
  fun cmakeFilesHaveChanges(requests: List<FileStampRequest>): Boolean = requests.any { request ->
    request.assumeChanged || myStamps[request.file.canonicalFile] != (request.document?.let { it.text.hashCode().toLong() } ?: stampOf(request.file))
  }

  /**
   * Whether [task] needs a reload, and the task to run: a forced one, one that clears the cache, or
   * one with no model yet always does; otherwise only when a CMake file of the model changed, appeared
   * or went away since the last reload.
   */
  fun checkIfReloadRequired(task: CMakeWorkspaceReloadTask): Pair<Boolean, CMakeWorkspaceReloadTask> {
    if (task.reloadFlag == CMakeWorkspaceReloadTask.ReloadFlag.FORCE_RELOAD || task.isClearCache || myWorkspace.model == null) {
      return true to task
    }
    return myStamps.any { (file, stamp) -> stampOf(file) != stamp } to task
  }

  /** Runs [task] with [reload] when it needs one (see [checkIfReloadRequired]), then takes the stamps of the new model's CMake files. */
  fun scheduleReload(task: CMakeWorkspaceReloadTask, reload: (CMakeWorkspaceReloadTask) -> Unit) {
    val originalStackTrace = Throwable("Reload scheduled")
    // the caller waits while the reload runs off the UI thread, as under the host's background progress
    runBlockingCancellable {
      withContext(Dispatchers.Default) {
        reloadWithProgress(this@CMakeWorkspaceWatcher, task, { effectiveTask ->
          reload(effectiveTask)
          needsReload = false
          myStamps.clear()
          myWorkspace.model?.cMakeDependencyFiles?.forEach { myStamps[it.canonicalFile] = stampOf(it) }
        }, Throwable("Reload started"), originalStackTrace)
      }
    }
  }

  companion object {
    @JvmField
    val LOG: Logger = logger<CMakeWorkspaceWatcher>()

    private fun stampOf(file: File): Long = if (file.isFile) file.readText().hashCode().toLong() else -1L
  }
}
