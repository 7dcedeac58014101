/*
 * Debounced update that turns queued CMake document edits into a reload decision. execute
 * postpones itself while a completion lookup is active, then drains the listener's shared
 * changed-document map under its lock. It asks the watcher whether those files really changed, and
 * checks their PSI for syntax errors. Only changed, error-free files schedule a reload, or set
 * needsReload when auto-reload is off; any other outcome clears needsReload.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ui.update.Update
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceWatcher.FileStampRequest
import java.io.File
import java.util.HashMap

class ScheduleDocsUpdateTask(private val listener: CMakeWorkspaceWatcher.MyDocumentListener, watcher: CMakeWorkspaceWatcher) : Update(watcher) {
  /**
   * Returning true lets this update absorb any other queued update. That is enough because one run
   * drains the whole shared map.
   */
  override fun canEat(update: Update): Boolean = true

  // Normally executed through the suspending path; direct runs are only expected in unit tests.
  override fun run() {
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      CMakeWorkspaceWatcher.LOG.error("Should not be called")
    }
    // Blocks the calling thread while running the suspending path, and can be cancelled.
    runBlockingMaybeCancellable { execute() }
  }

  override suspend fun execute() {
    val project = listener.myWatcher.myProject
    val shouldUpdate = readAction {
      if (project.isDisposed) return@readAction false
      // Postpone the update while a completion lookup is active.
      val lookup = LookupManager.getInstance(project).activeLookup
      // In unit test mode an active lookup postpones the update even when it is not showing.
      if (lookup != null && (lookup.component.isShowing || ApplicationManager.getApplication().isUnitTestMode)) {
        rescheduleWithDelay()
        return@readAction false
      }
      true
    }
    if (!shouldUpdate) return

    val changedDocsSnapshot: Map<File, Document> = synchronized(listener.myChangedDocuments) {
      if (listener.myChangedDocuments.isEmpty()) return@synchronized emptyMap()
      // Copying and clearing under the lock means edits that arrive during processing land in the
      // emptied map for a later run.
      val copy = HashMap(listener.myChangedDocuments)
      listener.myChangedDocuments.clear()
      copy
    }
    if (changedDocsSnapshot.isEmpty()) {
      return
    }

    val fileStampRequests: List<FileStampRequest> = changedDocsSnapshot.map { (file, document) ->
      FileStampRequest(file,
                       FileDocumentManager.getInstance().getFile(document),
                       document,
                       false)
    }
    val filesHaveChanges = listener.myWatcher.cmakeFilesHaveChanges(fileStampRequests)
    // A disposed project counts as invalid syntax, which leads to needsReload being cleared.
    val hasValidSyntax = readAction {
      if (project.isDisposed) {
        return@readAction false
      }
      haveValidSyntax(fileStampRequests.mapNotNull { it.document })
    }

    // Example: a file changed on disk but has a parse error, so changed is false and no reload
    // happens.
    val changed = filesHaveChanges && hasValidSyntax
    if (changed) {
      if (CMakeWorkspaceWatcher.LOG.isDebugEnabled) {
        CMakeWorkspaceWatcher.LOG.debug("CMake needs to be reloaded because documents changed:\n" + fileStampRequests.joinToString("\n"))
      }
      if (listener.myWatcher.isAutoReloadEnabled) {
        listener.myWatcher.myWorkspace.scheduleReload(CMakeWorkspaceReloadTask())
      }
      else {
        listener.myWatcher.needsReload = true
      }
    }
    else {
      listener.myWatcher.needsReload = false
    }
  }

  /**
   * The map was not drained, so the requeued update later sees the same documents plus any newer
   * ones.
   */
  fun rescheduleWithDelay() {
    val messageBus = listener.myWatcher.myProject.messageBus
    messageBus.syncPublisher(CMakeWorkspaceListener.TOPIC).reloadingRescheduled()
    listener.myWatcher.myChangedDocumentsQueue.restartTimer()
    listener.myWatcher.myChangedDocumentsQueue.queue(this)
  }

  /**
   * Returns true for an empty collection, and false as soon as any document's PSI contains an
   * error element.
   */
  fun haveValidSyntax(changedDocuments: Collection<Document>): Boolean {
    return !changedDocuments.any { document ->
      val file = createOrGetCMakeFile(listener.myWatcher.myProject, document)
      PsiTreeUtil.hasErrorElements(file)
    }
  }
}
