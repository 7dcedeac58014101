package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.diagnostic.rethrowControlFlowException
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.util.ConcurrencyUtil
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpointLocation
import com.jetbrains.cidr.execution.debugger.backend.LLModule
import com.jetbrains.cidr.execution.debugger.backend.LLSection
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.BreakpointsManager
import java.io.File
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.ModuleEventArguments
import org.eclipse.lsp4j.debug.ModuleEventArgumentsReason
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

@ApiStatus.Internal
open class DapDriver : DebuggerDriver() {
  private val configuration: DapDriverConfiguration
  private val architectureType: ArchitectureType
  private val myLock: Any
  internal val processHandler: BaseProcessHandler<*>
  internal val scope: CoroutineScope
  internal val singleThreadDispatcher: CoroutineDispatcher
  private val server: IDebugProtocolServer
  internal val capabilities: MutableStateFlow<Capabilities>
  internal val breakpointsManager: BreakpointsManager

  @Volatile
  private var myInputReaderExecutor: ExecutorService? = null
  private val loadedModuleById: ConcurrentHashMap<String, LLModule>

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun getModuleSections(module: LLModule): List<LLSection> {
    // Only cached modules are known. An unknown name yields no sections rather than an error.
    val module = getOrLoadCachedModules()[module.getName()] ?: return emptyList()
    val flags = buildList {
      if (module.isOptimized == true) add("optimized")
      if (module.isUserCode == true) add("user code")
    }
    return listOf(
      LLSection(
        module.name,
        flags,
        DapAddressRange(module.addressRange, getAddressQualifierSupport()).toAddressRange()
      )
    )
  }

  @Throws(ExecutionException::class)
  override fun executeShellCommand(
    executable: String,
    params: MutableList<String>?,
    workingDir: String?,
    timeoutSecs: Int,
  ): DebuggerDriver.ShellCommandResult {
    throw ExecutionException(CidrDapBundle.message("error.executing.shell.commands.not.support"))
  }

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun executeInterpreterCommand(command: String): String {
    throw ExecutionException(CidrDapBundle.message("error.executing.interpreter.commands.not.support"))
  }

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun executeInterpreterCommand(
    threadId: Long,
    frameIndex: Int,
    text: String,
  ): String {
    throw ExecutionException(CidrDapBundle.message("error.executing.interpreter.commands.not.support"))
  }

  @Throws(ExecutionException::class)
  override fun completeConsoleCommand(command: String, pos: Int): DebuggerDriver.ResultList<String> {
    return DebuggerDriver.ResultList(emptyList(), false)
  }

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun handleSignal(signalName: String, stop: Boolean, pass: Boolean, notify: Boolean) {
    throw ExecutionException(CidrDapBundle.message("error.signals.not.supported"))
  }

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun cancelSymbolsDownload(details: String) {
  }

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun getArchitecture(): String {
    return architectureType.id
  }

  override fun getPromptText(): String {
    return configuration.driverName
  }

  @Throws(ExecutionException::class)
  override fun checkErrors() {
  }

  @Throws(ExecutionException::class)
  override fun addSymbolsFile(file: File, module: File?) {
    throw ExecutionException(CidrDapBundle.message("error.custom.symbol.files.not.supported"))
  }

  internal suspend fun configure() {
    // Breakpoints are set before configurationDone, which tells the server that configuration is
    // finished.
    breakpointsManager.configure { sourceBreakpoint, breakpoint ->
      configureLambda(this, sourceBreakpoint, breakpoint)
    }

    // A missing or null capability counts as unsupported, so configurationDone is then skipped.
    if (capabilities.value.supportsConfigurationDoneRequest != true) {
      return
    }

    server.configurationDone(ConfigurationDoneArguments()).await()
  }

  internal fun handleModuleEvent(args: ModuleEventArguments) {
    val module = args.module
    when (args.reason) {
      ModuleEventArgumentsReason.NEW -> {
        // Path is preferred over name. If both are null the event is ignored and nothing is cached
        // or reported.
        val llModule = LLModule(module.path ?: module.name ?: return)
        saveLoadedModule(module.id, llModule)
        handleModulesLoaded(listOf(llModule))
      }
      ModuleEventArgumentsReason.REMOVED -> {
        // Removal of an id never cached is ignored.
        val module = removeLoadedModule(module.id) ?: return
        handleModulesUnloaded(listOf(module))
      }
      else -> {
      }
    }
  }

  private fun saveLoadedModule(id: Either<Int, String>?, module: LLModule) {
    // Int and String ids are both stringified, so 5 and "5" share one key. A null id drops the
    // module silently.
    val id = id?.get()?.toString() ?: return
    loadedModuleById[id] = module
  }

  private fun getLoadedModule(id: Either<Int, String>?): LLModule? {
    val id = id?.get()?.toString() ?: return null
    return loadedModuleById[id]
  }

  private fun removeLoadedModule(id: Either<Int, String>?): LLModule? {
    val id = id?.get()?.toString() ?: return null
    return loadedModuleById.remove(id)
  }

  private inline fun whenSupportsSingleThreadExecution(action: () -> Unit) {
    if (capabilities.value.supportsSingleThreadExecutionRequests == true) {
      action()
    }
  }

  /**
   * Fire-and-forget. Commands never run in parallel because they share one dispatcher, but they
   * may interleave at suspension points.
   */
  private inline fun submit(crossinline command: suspend DapDriver.() -> Unit) {
    scope.launch(singleThreadDispatcher) {
      command(this@DapDriver)
    }
  }

  @TestOnly
  fun isScopeActiveInTests(): Boolean {
    return scope.isActive
  }

  /**
   * Blocks the caller until the command finishes on the single-thread dispatcher. Control-flow
   * exceptions are rethrown untouched first. Other failures are converted when
   * prepareDebuggerDriverException gives a replacement, otherwise rethrown as they are.
   */
  private inline fun <reified R> submitAndWait(crossinline command: suspend DapDriver.() -> R): R {
    return runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) { command(this@DapDriver) }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        val preparedError = prepareDebuggerDriverException(e)
        throw preparedError ?: e
      }
    }
  }

  fun handleBreakpointLocationsReplaced(dapId: Int?, breakpointId: Int, locations: List<LLBreakpointLocation>) {
    handleBreakpointLocationsReplaced(breakpointId, locations)

    // The counter moves only after listeners are notified, and only for breakpoints with a
    // protocol id.
    dapId?.let { dapId -> breakpointsManager.getModificationCounter(dapId).incrementAndGet() }
  }

  /**
   * Parses the signal from a stop event. With reason "exception" and description "signal SIGSEGV:
   * bad access" the result is DapSignal("SIGSEGV", "bad access"). Without a colon the whole rest
   * is the name and the description is empty. An "exception" stop without the "signal " prefix
   * falls through and returns null.
   */
  fun extractSignalInfo(args: StoppedEventArguments): DapSignal? {
    if (args.reason == "exception") {
      val stopDescription = args.description ?: ""
      val signalNameAndDescription = stopDescription.removePrefix("signal ")
      // removePrefix returns the same string when the prefix is absent, so inequality means the
      // prefix was present.
      if (signalNameAndDescription != stopDescription) {
        val descriptionSeparatorIdx = signalNameAndDescription.indexOf(':')
        if (descriptionSeparatorIdx == -1) {
          return DapSignal(signalNameAndDescription, "")
        }
        val signalName = signalNameAndDescription.take(descriptionSeparatorIdx)
        val description = signalNameAndDescription.substring(descriptionSeparatorIdx + 1).trim()
        return DapSignal(signalName, description)
      }
    }
    // A plain "signal" stop carries no name; only the description, or a placeholder message, is
    // kept.
    if (args.reason == "signal") {
      val stopDescription = args.description ?: CidrDapBundle.message("dap.unknown.signal")
      return DapSignal("", stopDescription)
    }

    return null
  }

  /**
   * Created lazily under the lock, so the executor and its termination listener are set up once.
   */
  fun getInferiorInputReaderExecutor(): ExecutorService {
    synchronized(myLock) {
      if (myInputReaderExecutor == null) {
        myInputReaderExecutor = ConcurrencyUtil.newSingleThreadExecutor(
          configuration.getDebugProcessName() + ": InferiorInputReader"
        )
        processHandler.addProcessListener(object : ProcessListener {
          override fun processTerminated(event: ProcessEvent) {
            myInputReaderExecutor?.shutdownNow()
          }
        })
      }
    }
    // After the process terminates, the executor is already shut down but is still returned.
    return myInputReaderExecutor!!
  }

  @Throws(IOException::class)
  private fun getDapConnection(): DapConnection {
    val comm = configuration.communicationMethod
    // Index 0 selects stdio and 1 selects TCP. Any other index is rejected.
    return when (communicationIndex(comm, 0)) {
      0 -> getDapStdioConnection()
      1 -> getDapTcpConnection(comm as DapCommunicationMethod.Tcp)
      else -> throw NoWhenBranchMatchedException()
    }
  }

  @Throws(IOException::class)
  private fun getDapStdioConnection(): DapConnection {
    // Process output reaches the reader through this pipe via the listener, while requests go
    // straight to the process stdin.
    val dapResponsesOutputPipe = PipedOutputStream()
    val dapResponsesInputPipe = PipedInputStream(dapResponsesOutputPipe)

    processHandler.addProcessListener(stdioProcessListener(dapResponsesOutputPipe))

    val outputStream = processHandler.process.outputStream
    return stdioConnection(dapResponsesInputPipe, dapResponsesOutputPipe, outputStream)
  }

}
