/*
 * Holds the memory views of one debug process: a single disassembly document and hexdump documents
 * keyed by address qualifier. Each document records the process on its virtual file and, unless
 * the session turns memory documents off, listens to session events to refresh notifications or
 * mark its data outdated. The null or default qualifier shares one lazily built hexdump document,
 * and other qualifiers are cached in a concurrent map. Unknown qualifiers get a fresh document
 * that is cached only after it loads data on the EDT.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.ui.EditorNotifications
import com.intellij.util.Alarm
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.LLInstruction
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.AddressQualifier
import com.jetbrains.cidr.execution.debugger.memory.CidrDebuggerDisasmDataProvider
import com.jetbrains.cidr.execution.debugger.memory.CidrDebuggerHexdumpDataProvider
import com.jetbrains.cidr.execution.debugger.memory.CidrDisasmOptions
import com.jetbrains.cidr.execution.debugger.memory.CidrHexdumpOptions
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDoc
import com.jetbrains.cidr.execution.debugger.memory.disasm.CidrDisasmRegion
import com.jetbrains.cidr.execution.debugger.memory.disasm.DisasmFileType
import com.jetbrains.cidr.execution.debugger.memory.hexdump.CidrHexdumpRegionFactory
import com.jetbrains.cidr.execution.debugger.memory.hexdump.lang.HexdumpFileType
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

/**
 * Every document, listener and message-bus connection created here is tied to parentDisposable, so
 * they all live no longer than it.
 */
class CidrDebuggerModuleMemory(private val process: CidrDebugProcess, private val parentDisposable: Disposable) {

  companion object {
    @JvmField
    val DISASM_ARCH = Key.create<String>("cidr.debugger.disasm.arch")

    @JvmField
    @ApiStatus.Internal
    val MEMORY_DOCS_ENABLED = Key.create<Boolean>("Disasm functionality switcher")

    @JvmStatic
    @ApiStatus.Internal
    fun XDebugSession.memoryDocsEnabled(): Boolean {
      // This is true unless the flag is explicitly false, so a missing key, a session that is not
      // an XDebugSessionImpl, or a null environment all count as enabled.
      return (this as? XDebugSessionImpl)?.executionEnvironment?.getUserData(MEMORY_DOCS_ENABLED) != false
    }
  }

  /**
   * The listeners below are registered only on first access, so session events that happen before
   * anything reads disasmDoc are not seen by it.
   */
  val disasmDoc: CidrMemoryDoc<LLInstruction> by lazy {
    val project = process.project
    val session = process.session

    CidrMemoryDoc(
      project, parentDisposable,
      dataProvider = CidrDebuggerDisasmDataProvider(process),
      docRegionFactory = CidrDisasmRegion.Companion,
      fileType = DisasmFileType.INSTANCE,
      name = session.sessionName,
      editorTabDescription = CidrDebuggerBundle.message("debug.disasm.editorTabDescription"),
      options = CidrDisasmOptions(session),
    ).also {
      it.virtualFile.putUserData(CidrDebugProcess.DEBUG_PROCESS_KEY, process)

      // When memory documents are disabled the document still exists but is never refreshed by
      // session events.
      if (!session.memoryDocsEnabled()) {
        return@also
      }

      session.addSessionListener(object : XDebugSessionListener {
        override fun sessionPaused() {
          initDisasmArch()
          update()
        }

        override fun sessionResumed() {
          it.cleanupErrors()
          update()
        }

        private fun initDisasmArch() {
          // The architecture is queried at most once per file: after the first command stores a
          // value, the key is non-null, so later pauses skip it.
          val arch = DISASM_ARCH.get(it.virtualFile)
          if (arch == null) {
            process.postCommand { driver ->
              val processArch = try {
                driver.architecture
              }
              catch (e: DebuggerCommandException) {
                CidrDebuggerLog.LOG.warn("Failed to initialize architecture for disasm", e)
                null
              }
              // A failed query stores an empty string rather than null, so it is not retried on
              // the next pause.
              DISASM_ARCH.set(it.virtualFile, processArch ?: "")
              CidrDebuggerUsagesCollector.logProcessArchitecture(processArch)
            }
          }
        }

        override fun sessionStopped() {
          // FileEditorManager is only touched while the project is alive, since a session can stop
          // during project disposal.
          if (!project.isDisposed) {
            val fileEditorManager = FileEditorManager.getInstance(project)
            fileEditorManager.updateFilePresentation(it.virtualFile)
            update()
          }
        }

        override fun stackFrameChanged() {
          update()
        }

        override fun settingsChanged() {
          update()
        }

        private fun update() {
          EditorNotifications.getInstance(project).updateNotifications(it.virtualFile)
        }
      }, parentDisposable)
      // The editor listener is subscribed only for processes that report register support.
      if (process.supportsRegisters()) {
        session.project.messageBus.connect(parentDisposable)
          .subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, DisasmFileEditorListener(it, session))
      }
    }
  }

  val hexdumpDoc: CidrMemoryDoc<Byte> by lazy {
    createHexdumpDoc(null)
  }

  /**
   * computeIfAbsent on this map builds at most one document per non-default qualifier, even with
   * concurrent callers.
   */
  private val qualifiedHexdumpDocs = ConcurrentHashMap<AddressQualifier, CidrMemoryDoc<Byte>>()
  /**
   * Holds the latest probed document that was not cached; replacing it disposes the previous one,
   * so only one such document is kept.
   */
  private var unreachableHexdumpDoc: CidrMemoryDoc<Byte>? = null

  fun hexdumpDoc(qualifier: AddressQualifier?): CidrMemoryDoc<Byte> {
    // Null and the default qualifier resolve to the same shared document.
    if (qualifier == null || qualifier == process.defaultAddressQualifier) {
      return hexdumpDoc
    }

    return qualifiedHexdumpDocs.computeIfAbsent(qualifier) {
      createHexdumpDoc(qualifier)
    }
  }

  fun getOrCreateHexdumpDoc(qualifier: AddressQualifier?, address: Address): CidrMemoryDoc<Byte> {
    // Known qualifiers take the cached path; any other qualifier gets a new document that is
    // returned before its data has loaded.
    if (qualifier == null || qualifier in hexdumpQualifiers) {
      return hexdumpDoc(qualifier)
    }

    val newDoc = createHexdumpDoc(qualifier)
    process.coroutineScope.launch(Dispatchers.EDT) {
      val data = newDoc.loadAddress(address)

      // The new document is kept only if it loaded data and no document was cached for this
      // qualifier meanwhile.
      if (data != null && qualifiedHexdumpDocs.putIfAbsent(qualifier, newDoc) == null) {
        return@launch
      }

      // Otherwise it stays out of the cache, so the qualifier remains unknown, and it becomes the
      // single uncached document.
      unreachableHexdumpDoc?.let { Disposer.dispose(it.disposable) }
      unreachableHexdumpDoc = newDoc
    }

    return newDoc
  }

  @Suppress("UnstableApiUsage")
  val hexdumpQualifiers: List<AddressQualifier>
    get() = buildList {
      addAll(process.addressQualifiers)
      addAll(listOfNotNull(process.defaultAddressQualifier))
      addAll(qualifiedHexdumpDocs.keys.sortedBy { it.presentableName })
    }.distinct()

  fun isHexdumpDoc(memoryDoc: CidrMemoryDoc<*>): Boolean {
    // The identity check on process excludes hexdump documents that belong to other debug
    // processes.
    return (memoryDoc.dataProvider as? CidrDebuggerHexdumpDataProvider)?.process === process
  }

  private fun createHexdumpDoc(qualifier: AddressQualifier?): CidrMemoryDoc<Byte> {
    // Each document gets its own factory because sessionPaused starts a highlighting session on
    // this document's factory only.
    val hexdumpRegionFactory = CidrHexdumpRegionFactory()

    // If the qualified message lookup gives null, the plain description is used.
    val editorTabDescription =
      if (qualifier != null) CidrDebuggerBundle.message("debug.hexdump.editorTabDescription.qualified", qualifier.presentableName)
                             ?: CidrDebuggerBundle.message("debug.hexdump.editorTabDescription")
      else CidrDebuggerBundle.message("debug.hexdump.editorTabDescription")

    return CidrMemoryDoc(
      process.project, parentDisposable,
      dataProvider = CidrDebuggerHexdumpDataProvider(process, qualifier),
      docRegionFactory = hexdumpRegionFactory,
      fileType = HexdumpFileType.INSTANCE,
      name = process.session.sessionName,
      editorTabDescription = editorTabDescription,
      options = CidrHexdumpOptions(),
    ).also { memoryDoc ->
      memoryDoc.virtualFile.putUserData(CidrDebugProcess.DEBUG_PROCESS_KEY, process)

      val session = process.session
      if (!session.memoryDocsEnabled()) {
        return@also
      }

      // Bound to the document's disposable, so pending requests are dropped when the document is
      // disposed.
      val alarm = Alarm(memoryDoc.disposable)
      // For example, resuming and pausing again within 300 ms never shows the outdated state,
      // because sessionPaused cancels the pending request.
      val markOutdatedDelayMs = 300
      session.addSessionListener(object : XDebugSessionListener {
        override fun sessionResumed() {
          memoryDoc.cleanupErrors()
          // Instead of immediately displaying "Outdated data" message, we postpone it later.
          // If the user is stepping fast through code, the message will appear only
          // when the process stays still for at least specified delay.
          alarm.addRequest({ memoryDoc.markOutdated() }, markOutdatedDelayMs)
        }

        override fun sessionPaused() {
          // Highlighting restarts before the refresh is scheduled, so the refreshed content is
          // highlighted within the new session.
          hexdumpRegionFactory.startHighlightingSession()
          alarm.cancelAllRequests()
          memoryDoc.scheduleRefresh()
        }

        override fun sessionStopped() {
          if (!process.project.isDisposed) {
            val fileEditorManager = FileEditorManager.getInstance(process.project)
            fileEditorManager.updateFilePresentation(memoryDoc.virtualFile)
          }
        }
      }, memoryDoc.disposable)
    }
  }

  operator fun contains(memoryDoc: CidrMemoryDoc<*>): Boolean {
    // Reading disasmDoc here builds it, and registers its listeners, if it was not yet created.
    return memoryDoc === disasmDoc || isHexdumpDoc(memoryDoc)
  }
}
