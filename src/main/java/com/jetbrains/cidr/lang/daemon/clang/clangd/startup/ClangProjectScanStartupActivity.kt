/*
 * Runs a fixed series of clang scan events for a project and re-runs parts of it whenever the
 * project changes. If the clang language service has not started, execute waits for it to start
 * and then for its server to report running before doExecute scans; if the service is already
 * started, the scan runs at once. doExecute runs a file-system scan, an index scan and the
 * initial-scan-finished event in that order. It then subscribes to file, workspace, document and
 * dumb-mode events that launch new scans on the clangd coroutine scope. scanEvent reports each
 * processed event to ClangScanEventListener.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup

import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.application
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.SimpleMessageBusConnection
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.ClangdCoroutineService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProviderListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events.ClangScanEvent
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events.ClangScanEventListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events.InitialScanFinishedEvent
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events.ScanFileSystemEvent
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events.ScanIndexEvent
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener
import kotlinx.coroutines.launch
import org.jetbrains.annotations.TestOnly

class ClangProjectScanStartupActivity : ProjectActivity {

    /**
     * This class never writes the flag itself; it hands the Ref to InitialScanFinishedEvent and
     * reads it in isInitialScanFinished.
     */
    private val initialScanFinished = Ref.create(false)
    /**
     * Marks a project once runActivity has run, so a second test call is skipped instead of adding
     * a second set of subscriptions.
     */
    private val TEST_SCAN_ACTIVITY_EXECUTED: Key<Unit> = Key.create("TEST_CLANG_SCAN_ACTIVITY_EXECUTED")

    override suspend fun execute(project: Project) {
        // Skip the automatic scan in unit test mode
        if (application.isUnitTestMode) {
            return
        }

        // Without a started service, the scan is deferred through two one-shot listeners: provider
        // start, then server running.
        val service = ClangLanguageServiceProvider.getIfStarted(project)
        if (service == null) {
            val connection: MessageBusConnection = project.messageBus.connect()
            connection.subscribe(ClangLanguageServiceProviderListener.TOPIC, object : ClangLanguageServiceProviderListener {
                override fun onServiceStarted(service: ClangLanguageService) {
                    connectClangServerListener(service, project)
                    // Disconnecting after the first start keeps later start notifications from
                    // attaching extra server listeners.
                    connection.disconnect()
                }
            })
            return
        }

        doExecute(project)
    }

    /**
     * DO NOT USE THIS METHOD, EXCEPT YOU REALLY WANT TO TEST SPECIFIC EVENT (OTHERWISE JUST RUN THE FULL ACTIVITY)
     */
    @TestOnly
    fun runActivitySync(project: Project) {
        runBlockingMaybeCancellable {
            runActivity(project)
        }
    }

    /**
     * If you wish to test the specific event in [ClangProjectScanStartupActivity], set it to [ClangScanEventListener],
     * [ClangScanEventListener.afterEventProcessed] will be called after processing of every event.
     *
     * Do not invoke this latter directly!
     */
    @TestOnly
    suspend fun runActivity(project: Project) {
        // Any non-null value counts as already executed, because the stored value is just Unit.
        if (project.getUserData(TEST_SCAN_ACTIVITY_EXECUTED) != null) {
            ClangUtils.LOG.warn("Skipped running ClangProjectScanStartupActivity again")
            return
        }
        project.putUserData(TEST_SCAN_ACTIVITY_EXECUTED, Unit)
        doExecute(project)
    }

    fun isInitialScanFinished(): Boolean = initialScanFinished.get()

    private fun connectClangServerListener(service: ClangLanguageService, project: Project) {
        val coroutineScope = ClangdCoroutineService.getInstance(project).coroutineScope
        // The connection is bound to the clangd coroutine scope, so it is dropped when that scope
        // ends.
        val connection: SimpleMessageBusConnection = service.messageBus.connect(coroutineScope)
        connection.subscribe(ClangServerListener.TOPIC, object : ClangServerListener {
            override fun onServerRunning() {
                // Run the scan once the server is up, only once
                coroutineScope.launch {
                    doExecute(project)
                }
                // Only the first running notification starts doExecute; each doExecute call adds
                // its own subscriptions, so later notifications would duplicate them.
                connection.disconnect()
            }
        })
    }

    private suspend fun doExecute(project: Project) {
        ClangScanLog.LOG.debug("Executing ClangProjectScanStartupActivity")
        // Default and disposed projects get no scan and no listeners.
        if (project.isDefault || project.isDisposed) {
            return
        }

        val clangdCoroutineService = project.serviceAsync<ClangdCoroutineService>()
        val coroutineScope = clangdCoroutineService.coroutineScope

        // Order matters here: the finish event comes last, after both scans have completed,
        // because scanEvent suspends until each scan returns.
        scanEvent(ScanFileSystemEvent(project))
        scanEvent(ScanIndexEvent(project))
        scanEvent(InitialScanFinishedEvent(initialScanFinished, project))

        // Repeat the index scan once indexing is done
        if (DumbService.getInstance(project).isDumb) {
            DumbService.getInstance(project).runWhenSmart {
                coroutineScope.launch {
                    scanEvent(ScanIndexEvent(project))
                }
            }
        }

        val fileIndex = ProjectRootManager.getInstance(project).fileIndex
        val connection: SimpleMessageBusConnection = project.messageBus.connect(coroutineScope)
        connection.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun after(events: List<VFileEvent>) {
                // A batch triggers one file-system scan if any event's file is in project content;
                // events with a null file are ignored, so a batch of ten with one content file
                // causes one scan.
                if (events.any { event -> event.file?.let { fileIndex.isInContent(it) } == true }) {
                    coroutineScope.launch {
                        scanEvent(ScanFileSystemEvent(project))
                    }
                }
            }
        })
        connection.subscribe(OCWorkspaceListener.TOPIC, object : OCWorkspaceListener {
            override fun workspaceChanged(event: OCWorkspaceListener.OCWorkspaceEvent) {
                coroutineScope.launch {
                    scanEvent(ScanIndexEvent(project))
                }
            }
        })
        // The document listener is tied to clangdCoroutineService as its disposable and fires on
        // edits to any document, with no project filter.
        EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                coroutineScope.launch {
                    scanEvent(ScanFileSystemEvent(project))
                }
            }
        }, clangdCoroutineService)
        // Every exit from dumb mode, not just the first, launches a fresh index scan.
        connection.subscribe(DumbService.DUMB_MODE, object : DumbService.DumbModeListener {
            override fun exitDumbMode() {
                coroutineScope.launch {
                    scanEvent(ScanIndexEvent(project))
                }
            }
        })
    }

    /**
     * The test listener is notified only after scan returns, so a failing scan skips the
     * notification.
     */
    private suspend fun scanEvent(event: ClangScanEvent) {
        event.scan()
        ClangScanEventListener.afterEventProcessed(event)
    }
}
