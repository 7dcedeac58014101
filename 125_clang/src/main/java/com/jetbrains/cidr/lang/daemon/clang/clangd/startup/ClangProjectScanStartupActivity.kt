/*
 * Queues clang scan events for each opened project on one QueueProcessor, which runs them through
 * doScan. At startup it queues a file-system scan and an index scan, and a further index scan for
 * when indexing ends if the project is dumb. After that, VFS changes, workspace changes and any
 * document edit queue a file-system scan, and leaving dumb mode queues an index scan. doScan drops
 * an event whose project is already disposed and otherwise calls its scan. Nothing runs in
 * unit-test mode unless a test calls executeAndWait.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.concurrency.QueueProcessor
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events.ClangScanEvent
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events.ScanFileSystemEvent
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events.ScanIndexEvent
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener
import org.jetbrains.annotations.TestOnly

internal class ClangProjectScanStartupActivity : ProjectActivity, Disposable {
  /**
   * Events from every project and listener go through this one processor, which handles them one
   * at a time in the order they were added.
   */
  private val myQueueProcessor: QueueProcessor<ClangScanEvent> = QueueProcessor(::doScan)

  override suspend fun execute(project: Project) {
    // In unit-test mode startup does nothing, so tests choose when scanning happens by calling
    // executeAndWait.
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      doExecute(project)
    }
  }

  @TestOnly
  fun executeAndWait(project: Project) {
    doExecute(project)
    waitForQueueProcessor()
  }

  private fun doExecute(project: Project) {
    // A disposable registered with the project ties the message bus connection and the document
    // listener, both parented to it, to the project's lifetime.
    if (project.isDefault || project.isDisposed) return
    val projectDisposable = Disposer.newDisposable()
    Disposer.register(project, projectDisposable)

    myQueueProcessor.add(ScanFileSystemEvent(project))
    myQueueProcessor.add(ScanIndexEvent(project))
    // While indexing is running, one more index scan is queued to run once the project becomes
    // smart again.
    if (DumbService.getInstance(project).isDumb) {
      DumbService.getInstance(project).runWhenSmart { myQueueProcessor.add(ScanIndexEvent(project)) }
    }

    val connection = project.messageBus.connect(projectDisposable)
    connection.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
      override fun after(events: List<VFileEvent>) {
        myQueueProcessor.add(ScanFileSystemEvent(project))
      }
    })
    connection.subscribe(OCWorkspaceListener.TOPIC, object : OCWorkspaceListener {
      override fun workspaceChanged(event: OCWorkspaceListener.OCWorkspaceEvent) {
        myQueueProcessor.add(ScanFileSystemEvent(project))
      }
    })
    // The multicaster reports edits to every document in the application, so an edit in any file
    // queues a file-system scan for this project; the listener is removed when projectDisposable
    // is disposed.
    EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        myQueueProcessor.add(ScanFileSystemEvent(project))
      }
    }, projectDisposable)
    connection.subscribe(DumbService.DUMB_MODE, object : DumbService.DumbModeListener {
      override fun exitDumbMode() {
        myQueueProcessor.add(ScanIndexEvent(project))
      }
    })
  }

  /**
   * Nothing to release here, since the connection and the listener are parented to
   * projectDisposable rather than to this object.
   */
  override fun dispose() {}

  @TestOnly
  fun waitForQueueProcessor() {
    myQueueProcessor.waitFor()
  }

  private fun doScan(scanEvent: ClangScanEvent) {
    // Events can still be queued after their project closes; the disposal check is read under a
    // read action, and such events are skipped.
    val isDisposed = ReadAction.compute<Boolean, RuntimeException> { scanEvent.project.isDisposed }
    if (isDisposed) return

    scanEvent.scan()
  }
}
