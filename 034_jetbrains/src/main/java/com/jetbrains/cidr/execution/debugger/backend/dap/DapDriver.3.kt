package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.diagnostic.rethrowControlFlowException
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.openapi.progress.runBlockingCancellable
import com.jetbrains.cidr.execution.Installer
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.DebuggerFatalException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerSourceFileHash
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.memory.Address
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.ContinueArguments
import org.eclipse.lsp4j.debug.NextArguments
import org.eclipse.lsp4j.debug.PauseArguments
import org.eclipse.lsp4j.debug.StepInArguments
import org.eclipse.lsp4j.debug.StepOutArguments
import org.eclipse.lsp4j.debug.SteppingGranularity
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.jetbrains.annotations.ApiStatus
import java.io.File

@ApiStatus.Internal
open class DapDriver : DebuggerDriver() {
  private val configuration: DapDriverConfiguration
  internal val processHandler: BaseProcessHandler<*>
  internal val scope: CoroutineScope
  internal val singleThreadDispatcher: CoroutineDispatcher
  private val client: MyDapClient
  private val server: IDebugProtocolServer
  internal val capabilities: MutableStateFlow<Capabilities>
  internal val myPathMapper: DapPathMapper

  @Volatile
  private var myLoadedForAttach = false
  @Volatile
  private lateinit var myLaunchRequestType: DapRequestType

  @Throws(ExecutionException::class)
  override fun loadForLaunch(installer: Installer, architecture: String?): Inferior {
    initializeDapServer()
    val inferiorCmd = installer.install()

    return object : CidrDapInferior() {
      override fun startImpl(): Long {
        // With options-driven typing, the launch options map decides the request type through its
        // "request" key, defaulting to LAUNCH. Otherwise the configured type decides which option
        // map is built.
        val (position, args) = if (configuration.takeRequestTypeFromDapOptions()) {
          val launchOptions = configuration.getDapLaunchOptions(inferiorCmd)
          Pair(getRequestType(launchOptions, DapRequestType.LAUNCH), launchOptions)
        }
        else {
          Pair(configuration.getStartRequestType(), when (configuration.getStartRequestType()) {
            DapRequestType.LAUNCH -> configuration.getDapLaunchOptions(inferiorCmd)
            DapRequestType.ATTACH -> configuration.getDapAttachOptions(inferiorCmd)
          })
        }
        // The property is lateinit, so reading it before startImpl has run throws
        // UninitializedPropertyAccessException. It is set before the initial request is sent.
        myLaunchRequestType = position

        sendInitialRequest(position, args, CidrDapBundle.message("error.failed.to.launch.program"))

        CidrDebuggerLog.LOG.debug("Report process is running after launch")

        handleRunning()
        // Launch reports 0 rather than a process id.
        return 0
      }
    }
  }

  private fun getRequestType(options: Map<String, Any?>, defaultRequestType: DapRequestType): DapRequestType {
    // Only the exact lowercase strings "launch" and "attach" match. A missing or non-string
    // "request" falls back to the default silently. Any other string, such as "Launch", falls back
    // with a debug log.
    return when (val type = options["request"] as? String) {
      "launch" -> DapRequestType.LAUNCH
      "attach" -> DapRequestType.ATTACH
      null -> defaultRequestType
      else -> {
        CidrDebuggerLog.LOG.debug("Unknown request type '$type', use '${defaultRequestType.name.lowercase()}' instead")
        defaultRequestType
      }
    }
  }

  @Throws(ExecutionException::class)
  override fun loadForAttach(pid: Int): Inferior {
    // The flag is volatile and is set before the server is initialized, so it is already visible
    // once initialization starts.
    myLoadedForAttach = true
    initializeDapServer()

    return object : CidrDapInferior() {
      override fun startImpl(): Long {
        val args = configuration.getDapAttachOptions(pid)
        val requestType =
          if (configuration.takeRequestTypeFromDapOptions()) {
            getRequestType(args, DapRequestType.ATTACH)
          } else {
            DapRequestType.ATTACH
          }

        myLaunchRequestType = requestType
        sendInitialRequest(requestType, args, CidrDapBundle.message("error.failed.to.attach.to.process"))
        // The attach is reported before the running state, so listeners see the pid before
        // execution resumes.
        handleAttached(pid)

        CidrDebuggerLog.LOG.debug("Report process is running after attach")

        handleRunning()
        // The attach path reports the given pid. The launch path reports 0 instead.
        return pid.toLong()
      }
    }
  }

  @Throws(ExecutionException::class)
  override fun loadForAttach(name: String, wait: Boolean): Inferior {
    // Attaching by process name always fails with ExecutionException, whatever wait is set to.
    throw ExecutionException(CidrDapBundle.message("error.attaching.by.name.not.implemented"))
  }

  @Throws(ExecutionException::class)
  override fun loadCoreDump(coreFile: File, symbolFile: File?, sysroot: File?, sourcePathMappings: List<PathMapping>): Inferior {
    // Core dumps are rejected with a fatal exception rather than a plain ExecutionException.
    throw DebuggerFatalException(CidrDapBundle.message("error.core.dump.debugging.not.supported"))
  }

  @Throws(ExecutionException::class)
  override fun loadCoreDump(coreFile: File, symbolFile: File?,
                            sysroot: File?, sourcePathMappings: List<PathMapping>,
                            execSearchPaths: MutableList<String>): Inferior {
    throw DebuggerFatalException(CidrDapBundle.message("error.core.dump.debugging.not.supported"))
  }

  @Throws(ExecutionException::class)
  override fun loadForRemote(connectionString: String, symbolFile: File?, sysroot: File?, pathMappings: List<PathMapping>): Inferior {
    throw DebuggerFatalException(CidrDapBundle.message("error.remote.debugging.not.supported"))
  }

  @Throws(ExecutionException::class)
  override fun interrupt(): Boolean {
    val firstThread = client.firstThreadOrNull
    val pauseArguments = PauseArguments().apply {
      if (firstThread != null) {
        // When no thread is known, threadId is left unset in the pause request.
        threadId = firstThread.id.toInt()
      }
    }
    getOrThrowIntellijExecutionException(server.pause(pauseArguments), processHandler)
    return true
  }

  @Throws(ExecutionException::class)
  override fun resume(): Boolean {
    // With no stopped thread known, threadId 0 is sent.
    val lastPausedThreadId = client.lastStoppedThreadOrNull?.id ?: 0
    val continueArguments = ContinueArguments().apply {
      threadId = lastPausedThreadId.toInt()
      // Capability flags are nullable Booleans; null is treated as unsupported, so singleThread is
      // only sent to adapters that advertise it.
      if (capabilities.value.supportsSingleThreadExecutionRequests == true) {
        // False here asks the adapter to resume every thread, whatever the single-thread stepping
        // setting is.
        singleThread = false
      }
    }
    getOrThrowIntellijExecutionException(server.continue_(continueArguments), processHandler)
    return true
  }

  @Throws(ExecutionException::class)
  override fun stepOver(stepByInstruction: Boolean) {
    val lastPausedThread = client.getLastStoppedThread()
    stepOver(lastPausedThread, stepByInstruction)
  }

  @Throws(ExecutionException::class)
  override fun stepOver(thread: LLThread, stepByInstruction: Boolean) {
    val nextArguments = NextArguments().apply {
      // toInt keeps only the low 32 bits of the thread id, so ids are expected to fit in an Int.
      threadId = thread.id.toInt()
      granularity = getSteppingGranularity(stepByInstruction)
      if (capabilities.value.supportsSingleThreadExecutionRequests == true) {
        // The configured single-thread mode is only sent when the adapter reports support for it.
        singleThread = configuration.getUseSingleThreadStepping()
      }
    }

    getOrThrowIntellijExecutionException(
      server.next(nextArguments),
      processHandler,
    )
  }

  @Throws(ExecutionException::class)
  override fun stepInto(forceStepIntoFramesWithNoDebugInfo: Boolean, stepByInstruction: Boolean) {
    val lastPausedThread = client.getLastStoppedThread()
    stepInto(lastPausedThread, forceStepIntoFramesWithNoDebugInfo, stepByInstruction)
  }

  private fun getSteppingGranularity(stepByInstruction: Boolean): SteppingGranularity = if (stepByInstruction) {
    SteppingGranularity.INSTRUCTION
  }
  else {
    SteppingGranularity.STATEMENT
  }

  @Throws(ExecutionException::class)
  override fun stepInto(thread: LLThread, forceStepIntoFramesWithNoDebugInfo: Boolean, stepByInstruction: Boolean) {
    val stepInArguments = StepInArguments().apply {
      threadId = thread.id.toInt()
      granularity = getSteppingGranularity(stepByInstruction)
      if (capabilities.value.supportsSingleThreadExecutionRequests == true) {
        singleThread = configuration.getUseSingleThreadStepping()
      }
    }

    getOrThrowIntellijExecutionException(server.stepIn(stepInArguments), processHandler)
  }

  @Throws(ExecutionException::class)
  override fun stepOut(stopInFramesWithNoDebugInfo: Boolean) {
    val lastPausedThread = client.getLastStoppedThread()
    stepOut(lastPausedThread, stopInFramesWithNoDebugInfo)
  }

  @Throws(ExecutionException::class)
  override fun stepOut(thread: LLThread, stopInFramesWithNoDebugInfo: Boolean) {
    val stepOutArguments = StepOutArguments().apply {
      threadId = thread.id.toInt()
      // Step-out always uses statement granularity; there is no instruction-level variant.
      granularity = SteppingGranularity.STATEMENT
      if (capabilities.value.supportsSingleThreadExecutionRequests == true) {
        singleThread = configuration.getUseSingleThreadStepping()
      }
    }

    getOrThrowIntellijExecutionException(server.stepOut(stepOutArguments), processHandler)
  }

  @Throws(ExecutionException::class)
  override fun runTo(path: String, line: Int) {
    try {
      // A failure to place the breakpoint is rethrown as ExecutionException carrying the same
      // message, and resume is then skipped.
      addTempBreakpoint(path, line)
    }
    catch (e: DebuggerCommandException) {
      throw ExecutionException(e.message)
    }
    resume()
  }

  @Throws(ExecutionException::class)
  override fun runTo(address: Address) {
    try {
      addTempBreakpoint(address)
    }
    catch (e: DebuggerCommandException) {
      throw ExecutionException(e.message)
    }
    resume()
  }

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun jumpToLine(thread: LLThread, idePath: String, line: Int, canLeaveFunction: Boolean): StopPlace {
    // The capability check runs before blocking, so unsupported adapters fail fast without
    // scheduling work.
    if (capabilities.value.supportsGotoTargetsRequest != true) {
      throw ExecutionException(CidrDapBundle.message("error.jump.to.line.not.supported"))
    }
    return runBlockingCancellable {
      // Runs on the single-thread dispatcher; failures are mapped to debugger exceptions where possible
      try {
        scope.async(singleThreadDispatcher) {
          jumpToLineAsync(thread, idePath, line)
        }.await()
      }
      catch (e: Exception) {
        // Control-flow exceptions such as cancellation must propagate unchanged, so they are
        // rethrown before any mapping.
        rethrowControlFlowException(e)
        // Exceptions with no debugger-specific mapping are rethrown as they are.
        throw prepareDebuggerDriverException(e) ?: e
      }
    }
  }

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun jumpToAddress(thread: LLThread, address: Address, canLeaveFunction: Boolean): StopPlace {
    throw ExecutionException(CidrDapBundle.message("error.jump.to.address.not.supported"))
  }

  @Throws(ExecutionException::class)
  override fun addPathMapping(index: Int, from: String, to: String) {

    CidrDebuggerLog.LOG.debug("Add path mapping '$from' -> '$to' at index=$index")
    // The index gives the mapping's position among existing mappings and is passed through
    // unchanged.
    myPathMapper.addPathMapping(index, from, to)
  }

  @Throws(ExecutionException::class)
  override fun addForcedFileMapping(index: Int, from: String, hash: DebuggerSourceFileHash?, to: String) {
    // Hash-based forced mappings are always rejected. Only plain path mappings are supported.
    throw ExecutionException(CidrDapBundle.message("error.path.mapping.not.supported"))
  }

  @Throws(ExecutionException::class)
  override fun doExit() = false
}
