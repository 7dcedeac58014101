/*
 * Tracks per project whether the natvis reload toolbar should be shown. Each eligible debug
 * process increments a counter and installs a document listener that raises the flag when a natvis
 * file loaded by that process is edited. Disposing the process decrements the counter and clears
 * the flag once none remain. Toolbars observe the flag through collectShouldShow, which collects
 * in the service's coroutine scope.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration
import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.getLoadedNatvisFiles
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatVisFileType
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Service(Service.Level.PROJECT)
class NatvisReloadToolbarService(private val scope: CoroutineScope) {
    private val shouldShow = MutableStateFlow(false)

    /**
     * Reads and writes the StateFlow value; since a StateFlow emits only on change, repeated sets
     * of true notify collectors once.
     */
    var showToolbar: Boolean by shouldShow::value

    private val activeCidrProcesses = AtomicInteger(0)

    fun cidrDebugProcessStarted(process: CidrDebugProcess) {
        // Processes without LLDB natvis support are neither counted nor listened to.
        if (!canReloadNatvis(process)) return

        // When this primitive counter reaches zero, hide the toolbar.
        activeCidrProcesses.incrementAndGet()

        val editorListener = object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                val file = FileDocumentManager.getInstance().getFile(event.document) ?: return

                if(file.fileType == NatVisFileType.INSTANCE && !showToolbar) {
                    if(isNatvisFileLoaded(process, file)) {
                        showToolbar = true
                    }
                }
            }
        }

        // Tying the listener to processDisposable drops it when the debug process ends.
        EditorFactory.getInstance().eventMulticaster.addDocumentListener(editorListener, process.processDisposable)
        Disposer.register(process.processDisposable) {
            // With two sessions, ending one goes from 2 to 1 and keeps the flag; ending the second
            // reaches 0 and clears it.
            if ( activeCidrProcesses.decrementAndGet() <= 0) {
                showToolbar = false
            }
        }
    }

    private fun isNatvisFileLoaded(process: CidrDebugProcess, file: VirtualFile): Boolean {
        if (!CidrDebuggerSettings.getInstance().isLLDBNatvisRenderersEnabled) {
            return false
        }

        val filePath = file.toNioPathOrNull()?.normalize()?.toAbsolutePath() ?: return false
        return process.getLoadedNatvisFiles().any {  natvisFileName ->
            CidrDebuggerLog.LOG.runAndLogException {
                Files.isSameFile(Path.of(natvisFileName), filePath)
            } ?: false
        }
    }

    fun collectShouldShow(parentDisposable: Disposable, action: suspend (Boolean) -> Unit) {
        // A StateFlow delivers its current value to a new collector first, so a freshly registered
        // toolbar gets the present state at once.
        val job = scope.launch {
            shouldShow.collectLatest(action)
        }
        Disposer.register(parentDisposable) {
            job.cancel()
        }
    }

    companion object {
      fun getInstance(project: Project): NatvisReloadToolbarService = project.service<NatvisReloadToolbarService>()

      fun canReloadNatvis(process: CidrDebugProcess?): Boolean {
        val configuration = process?.getRunParameters()?.debuggerDriverConfiguration

        // Only lldb driver is expected
        val driverConfiguration = configuration as? LLDBDriverConfiguration ?: return false
        // Any mode other than DISABLED allows reloading; a null process or a non-LLDB driver
        // yields false.
        return driverConfiguration.natvisMode != LLDBDriverConfiguration.NatvisMode.DISABLED
      }
    }
}
