/*
 * Lazily builds two memory documents for one debug session: a disassembly view and a hex dump
 * view. Each is backed by a data provider over the debug process and tagged with that process on
 * its virtual file. Unless the process's MEMORY_DOCS_ENABLED flag is false, building a document
 * also hooks it to session events. The disassembly document refreshes its editor notifications on
 * pause, resume, stop, frame and settings changes. Nothing is created until a document property is
 * first read.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.util.Key
import com.intellij.ui.EditorNotifications
import com.intellij.xdebugger.XDebugSessionListener
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.LLInstruction
import com.jetbrains.cidr.execution.debugger.memory.CidrDebuggerDisasmDataProvider
import com.jetbrains.cidr.execution.debugger.memory.CidrDebuggerHexdumpDataProvider
import com.jetbrains.cidr.execution.debugger.memory.CidrHexdumpOptions
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDoc
import com.jetbrains.cidr.execution.debugger.memory.disasm.CidrDisasmRegion
import com.jetbrains.cidr.execution.debugger.memory.disasm.DisasmFileType
import com.jetbrains.cidr.execution.debugger.memory.hexdump.CidrHexdumpRegionFactory
import com.jetbrains.cidr.execution.debugger.memory.hexdump.lang.HexdumpFileType
import org.jetbrains.annotations.ApiStatus

class CidrDebuggerModuleMemory(
  process: CidrDebugProcess,
  parentDisposable: Disposable,
) {

  /**
   * Built on first access, so its session listeners exist only once disasmDoc has been read.
   */
  val disasmDoc: CidrMemoryDoc<LLInstruction> by lazy {
    val disasmDoc = CidrMemoryDoc(
      process.project, parentDisposable, CidrDebuggerDisasmDataProvider(process), CidrDisasmRegion, DisasmFileType.INSTANCE, process.session.sessionName)

    // Tags the virtual file so code holding only the file can reach the owning process.
    disasmDoc.virtualFile.putUserData(CidrDebugProcess.DEBUG_PROCESS_KEY, process)

    // Memory docs stay enabled unless explicitly switched off
    if (process.getUserData(MEMORY_DOCS_ENABLED) != false) {
      val sessionListener = object : XDebugSessionListener {
        override fun sessionResumed() {
          // Errors from the previous pause are cleared before notifications are refreshed, so they
          // do not outlive the resume.
          disasmDoc.cleanupErrors()
          update()
        }

        override fun sessionStopped() {
          // A stop event can arrive after the project is closed; this guard avoids calling project
          // services on a disposed project.
          if (!process.project.isDisposed) {
            FileEditorManager.getInstance(process.project).updateFilePresentation(disasmDoc.virtualFile)
            update()
          }
        }

        override fun sessionPaused() {
          initDisasmArch()
          update()
        }

        private fun initDisasmArch() {
          // The architecture is queried once per file; a failed query stores the empty string,
          // which also counts as set, so it is never retried.
          if (DISASM_ARCH[disasmDoc.virtualFile] == null) {
            // The query runs through the debugger command queue rather than on the calling thread.
            process.postCommand { driver ->
              val processArch: String? = try {
                driver.architecture
              }
              catch (e: DebuggerCommandException) {
                CidrDebuggerLog.LOG.warn("Failed to initialize architecture for disasm", e)
                null
              }
              DISASM_ARCH[disasmDoc.virtualFile] = processArch ?: ""
              logProcessArchitecture(processArch)
            }
          }
        }

        override fun stackFrameChanged() = update()

        override fun settingsChanged() = update()

        private fun update() {
          EditorNotifications.getInstance(process.project).updateNotifications(disasmDoc.virtualFile)
        }
      }

      process.session.addSessionListener(sessionListener, parentDisposable)

      // The editor listener is subscribed only for processes that support registers; its message
      // bus connection is disposed with parentDisposable.
      if (process.supportsRegisters()) {
        process.session.project.messageBus.connect(parentDisposable).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER,
                                                                               DisasmFileEditorListener(disasmDoc, process.session))
      }
    }
    disasmDoc
  }

  val hexdumpDoc: CidrMemoryDoc<Byte> by lazy {
    val regionFactory = CidrHexdumpRegionFactory()

    val hexdumpDoc = CidrMemoryDoc(process.project,
                                   parentDisposable,
                                   CidrDebuggerHexdumpDataProvider(process),
                                   regionFactory,
                                   HexdumpFileType.INSTANCE,
                                   process.session.sessionName,
                                   CidrHexdumpOptions())

    hexdumpDoc.virtualFile.putUserData(CidrDebugProcess.DEBUG_PROCESS_KEY, process)

    if (process.getUserData(MEMORY_DOCS_ENABLED) != false) {
      // The same flag check as for disassembly; the hex dump listener shares the region factory
      // used by the document.
      process.session.addSessionListener(HexdumpSessionListener(parentDisposable, hexdumpDoc, regionFactory, process))
    }
    hexdumpDoc
  }

  /**
   * Compares by identity. disasmDoc is always built by this call, and hexdumpDoc only when the
   * argument is not the disassembly document.
   */
  fun contains(memoryDoc: CidrMemoryDoc<*>) = memoryDoc === disasmDoc || memoryDoc === hexdumpDoc

  companion object {
    /**
     * Stored per disassembly virtual file; the empty string marks a failed architecture query.
     */
    @JvmField
    val DISASM_ARCH: Key<String> = Key.create(String::class.java.simpleName)

    /**
     * Read from the debug process's user data once, when each document is first built.
     */
    @ApiStatus.Internal
    @JvmField
    val MEMORY_DOCS_ENABLED: Key<Boolean> = Key.create("Disasm functionality switcher")
  }
}
