/*
 * Connects the IDE debugger to a Debug Adapter Protocol server. The constructor starts the adapter
 * process, opens a stdio or TCP connection and builds a JSON-RPC launcher: its remote proxy
 * `server` sends requests, and `MyDapClient` receives the adapter's events. Blocking driver
 * methods either wait on one server future or hand a suspend body to a one-thread coroutine
 * dispatcher and block until it ends, so breakpoint, variable and register work runs one task at a
 * time. Most events update shared state (capabilities, the thread table, module maps, exit status,
 * completion futures) and are then turned into handler callbacks on that same dispatcher.
 * loadForLaunch or loadForAttach sends `initialize` before the returned inferior's start sends
 * `launch` or `attach`; detach and destroy disconnect and then cancel the scope.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.diagnostic.rethrowControlFlowException
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PtyCommandLine
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.diagnostic.isControlFlowException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.Expirable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.ConcurrencyUtil
import com.intellij.util.ExceptionUtil
import com.intellij.util.PathUtil
import com.intellij.util.io.BaseOutputReader
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.execution.Installer
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandExpiredException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.DebuggerFatalException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerSourceFileHash
import com.jetbrains.cidr.execution.debugger.backend.FileLocation
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpointLocation
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLInstruction
import com.jetbrains.cidr.execution.debugger.backend.LLMemoryHunk
import com.jetbrains.cidr.execution.debugger.backend.LLModule
import com.jetbrains.cidr.execution.debugger.backend.LLRegisterSet
import com.jetbrains.cidr.execution.debugger.backend.LLSection
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolOffset
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolicBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.execution.debugger.backend.LLValueData
import com.jetbrains.cidr.execution.debugger.backend.LLWatchpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.BreakpointsManager
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapDataBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapFunctionBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapInstructionBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapSourceBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.features.AddressQualifierSupport
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.AddressQualifier
import com.jetbrains.cidr.execution.debugger.memory.AddressRange
import com.jetbrains.cidr.execution.debugger.memory.QualifiedAddress
import com.jetbrains.cidr.execution.debugger.memory.rangeToExclusive
import com.jetbrains.cidr.execution.debugger.memory.toRange
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.LocalHost
import java.beans.Introspector
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.Pair
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.min
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.debug.Breakpoint
import org.eclipse.lsp4j.debug.BreakpointEventArguments
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.ContinueArguments
import org.eclipse.lsp4j.debug.ContinuedEventArguments
import org.eclipse.lsp4j.debug.DataBreakpointAccessType
import org.eclipse.lsp4j.debug.DataBreakpointInfoArguments
import org.eclipse.lsp4j.debug.DisassembleArguments
import org.eclipse.lsp4j.debug.DisassembledInstruction
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.Module
import org.eclipse.lsp4j.debug.ModuleEventArguments
import org.eclipse.lsp4j.debug.ModuleEventArgumentsReason
import org.eclipse.lsp4j.debug.ModulesArguments
import org.eclipse.lsp4j.debug.NextArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.PauseArguments
import org.eclipse.lsp4j.debug.ProcessEventArguments
import org.eclipse.lsp4j.debug.ProgressEndEventArguments
import org.eclipse.lsp4j.debug.ProgressStartEventArguments
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments
import org.eclipse.lsp4j.debug.ReadMemoryArguments
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse
import org.eclipse.lsp4j.debug.Scope
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.SetVariableArguments
import org.eclipse.lsp4j.debug.StackFrame
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StackTraceResponse
import org.eclipse.lsp4j.debug.StepInArguments
import org.eclipse.lsp4j.debug.StepOutArguments
import org.eclipse.lsp4j.debug.SteppingGranularity
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminateArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.ThreadEventArguments
import org.eclipse.lsp4j.debug.ThreadsResponse
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.VariablesResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Message
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly


// Pairs of hex digits form bytes; whitespace is skipped and an unpaired trailing digit is dropped.
internal fun parseOpcodes(opcodes: String?): List<Byte> {
  // A null string gives a one-element list holding a zero byte, not an empty list. Each hex digit
  // is read with Character.digit. The first digit of a pair waits in acc, and the second joins it
  // as (acc shl 4) or digit. For "48 89 e5" the result is 0x48, 0x89 and 0xE5; toByte stores 0xE5
  // (229) as -27.
  return opcodes?.let {
    buildList {
      var first = true
      var acc = 0
      for (c in opcodes) {
        if (c.isWhitespace()) continue
        val digit = Character.digit(c, 16)
        if (first) acc = digit
        else add((acc shl 4 or digit).toByte())
        // The flag flips only on non-whitespace characters, so pairs are counted across spaces.
        // For "abc" only 0xAB is added and the lone "c" is lost.
        first = !first
      }
    }
  } ?: listOf(0.toByte())
}

/**
 * [reference] is either a hex address (prefixed with '0x') or a decimal integer.
 * It is first offered to [qualifierSupport], which may parse it as a qualified address.
 */
@Throws(NumberFormatException::class)
internal fun parseMemoryReference(
  reference: CharSequence, // e.g. "0x5625edcb5c00"
  qualifierSupport: AddressQualifierSupport?
): QualifiedAddress {
  // A qualifier-aware driver gets the first try. A non-null result from it is returned as is, and
  // the plain parse below is skipped.
  qualifierSupport?.parseQualifiedAddress(reference.toString())?.let {
    return it
  }

  // Only a lowercase "0x" prefix selects hex parsing from index 2. Anything else is parsed as
  // unsigned decimal over the whole string, so "0x10" gives 16 and "42" gives 42, while "0X10" or
  // "-1" throw NumberFormatException. parseUnsignedLong accepts values above Long.MAX_VALUE, such
  // as "0xffffffffffffffff", and keeps their bit pattern in the signed long.
  val address =
    if (reference.startsWith("0x")) Address.fromUnsignedLong(java.lang.Long.parseUnsignedLong(reference, 2, reference.length, 16))
    else Address.fromUnsignedLong(java.lang.Long.parseUnsignedLong(reference, 0, reference.length, 10))
  // Addresses parsed without the qualifier support carry no qualifier.
  return QualifiedAddress(address, null)
}

/**
 * Converts a DAP address-range string into an AddressRange. A null value gives AddressRange.EMPTY
 * before any parsing is tried.
 */
internal fun parseAddressRange(
  value: String?, // e.g. "0x5625edcb5c00-0x5625edcb5cf0"
  qualifierSupport: AddressQualifierSupport?
): AddressRange {
  if (value == null) return AddressRange.EMPTY

  /*
   * Instruction range to write to, represented as a hexdecimal number such as 0x7FFE7067,
   * or an arithmetic expression optionally prefixed and/or terminated by [ and ] that depends on a variable
   * value such as [0x7FFE7000+3*index*2+2]. The encoding depends on the programming language and target architecture.
   * Range =  Instruction address range specified by a hexadecimal number of the format "0x##...-0x##...",
   * where the first number is inclusive and the second number exclusive.
   */

  val modulusOffset = value.indexOf("-")
  // With no dash the whole value is one address, and a range of length 1 is built from it. Both
  // here and below, a part that fails to parse becomes Address.NULL through toAddressSafe instead
  // of throwing.
  if (modulusOffset < 0) {
    return DapAddress(value, qualifierSupport).toAddressSafe().toRange(1L)
  }

  // The split is at the first dash. "0x1000-0x1010" gives start 0x1000 and end 0x1010, and
  // rangeToExclusive excludes the end, so the range covers 16 bytes.
  val startAddress = DapAddress(value.subSequence(0, modulusOffset), qualifierSupport).toAddressSafe()
  val endAddress = DapAddress(value.subSequence(modulusOffset + 1, value.length), qualifierSupport).toAddressSafe()
  return startAddress.rangeToExclusive(endAddress)
}


/**
 * The class is open so subclasses can change capability answers, memoryReference and
 * isRegistersScopeContainRegisterSets. A subclass that also implements AddressQualifierSupport
 * gets qualified address parsing everywhere through addressQualifierSupport.
 */
@ApiStatus.Internal
open class DapDriver(
    handler: DebuggerDriver.Handler,
    private val configuration: DapDriverConfiguration,
    val architectureType: ArchitectureType
) : DebuggerDriver(handler) {
    /**
     * Held only while myInputReaderExecutor is lazily created, so concurrent callers create and
     * register one executor.
     */
    private val myLock = Object()

    /**
     * Hands out IDE-side codepoint ids for breakpoints, address breakpoints, symbolic breakpoints
     * and watchpoints alike. incrementAndGet makes the first id 1, and each add call takes a fresh
     * id even if the adapter later rejects it.
     */
    private val codepointIdSequence: AtomicInteger = AtomicInteger()

    /**
     * The adapter process. In stdio mode its stdout is the protocol stream, and its liveness is
     * checked while TCP connects.
     */
    internal val processHandler: BaseProcessHandler<*>

    /**
     * Assigned once in init. If getDapConnection throws, the constructor throws as well, so later
     * code dereferences it with !!.
     */
    internal var connection: DapConnection? = null

    /**
     * A child of the project-level DAP scope. detachImpl and destroyImpl cancel it, which stops
     * every coroutine the driver launched.
     */
    internal val scope: CoroutineScope
    /**
     * limitedParallelism(1) lets only one coroutine on this dispatcher run at a time, so event
     * handlers and submitted driver work never run in parallel. They can still interleave at
     * suspension points such as await.
     */
    internal val singleThreadDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Written by setExpirable and volatile so a value set on one thread is seen by the thread that
     * runs a command.
     */
    @Volatile
    private var expirable: Expirable? = null

    /**
     * Receives adapter events and reverse requests. It must exist before the launcher is built
     * because it is registered as the local service.
     */
    private val client: MyDapClient = MyDapClient(this)

    /**
     * Server proxy used to communicate with the DAP server.
     */
    val server: IDebugProtocolServer

    /**
     * Completed in this file when the launch/attach sequence fails. destroyImpl skips disconnect
     * once it is done, and disconnect waits on it with a timeout.
     */
    internal val serverTerminated: CompletableFuture<Unit> = CompletableFuture()

    /**
     * Completed by the adapter's `initialized` event.
     */
    internal val serverInitialized: CompletableFuture<Unit> = CompletableFuture()
    /**
     * Completed by the `terminated` or `exited` event. tryTerminate skips its request once this is
     * done and otherwise waits for it with a timeout.
     */
    internal val debuggingTerminated: CompletableFuture<Unit> = CompletableFuture()

    /**
     * Set by the `exited` event. While it is still null, destroyImpl asks disconnect to terminate
     * the debuggee.
     */
    private val debuggeeExitStatus: AtomicReference<DebuggerDriver.ExitStatus> = AtomicReference()

    /**
     * Starts as an empty Capabilities object whose fields are all null. Every supports check
     * therefore compares with true, treating null as unsupported. Capability events replace the
     * whole value with a merged copy.
     */
    internal val capabilities: MutableStateFlow<Capabilities> = MutableStateFlow(Capabilities())

    /**
     * The single-thread executor on which lsp4j reads incoming messages, so client callbacks run
     * there one after another in arrival order.
     */
    val executor: ExecutorService

    private var variablesFilteringEnabled: Boolean = false

    /**
     * Tracks the DAP-side breakpoints sent to the server. It is built from `server` right after
     * the proxy exists.
     */
    internal val breakpointsManager: BreakpointsManager

    /**
     * Maps IDE codepoint ids to their DAP breakpoint descriptions. An entry is added only after
     * the adapter call succeeds, and removeCodepoints takes entries out before asking the adapter
     * to drop them.
     */
    private val codepoints: MutableMap<Int, CidrDapBreakpoint> = LinkedHashMap()

    /**
     * Filled on first use by getOrLoadCachedModules, keyed by module path or, when the path is
     * absent, by name.
     */
    private var cachedModules: AtomicReference<Map<String, Module>?> = AtomicReference<Map<String, Module>?>()

    /**
     * Caches the register set layout after a query that allowed caching. Later getRegisterSets
     * calls return it for every thread and frame without asking the adapter.
     */
    private val myRegisterSets: AtomicReference<List<LLRegisterSet>?> = AtomicReference()

    /**
     * Returned as the process input. runInTerminal casts it to PipedOutputStream and connects a
     * pipe to it, so console input reaches a terminal-launched inferior.
     */
    private val myInferiorStdin: MyInferiorStdin = MyInferiorStdin(handler)

    /**
     * Created lazily under myLock, and shut down when the adapter process terminates.
     */
    @Volatile
    private var myInputReaderExecutor: ExecutorService? = null

    /**
     * Translates between IDE and debugger paths in both directions; addPathMapping adds its rules.
     */
    internal val myPathMapper: DapPathMapper = DapPathMapper()

    /**
     * Set by loadForAttach before `initialize` is sent, so the `stopped` handler can recognise the
     * adapter's initial "attach" stop.
     */
    @Volatile
    private var myLoadedForAttach: Boolean = false

    /**
     * Set by startImpl just before `launch` or `attach` is sent. It decides whether tryTerminate
     * sends `terminate` and what isDetachOnStop reports.
     */
    @Volatile
    private var myLaunchRequestType: DapRequestType = DapRequestType.LAUNCH

    /**
     * Keys are module ids converted to strings, so an integer id and a string id with the same
     * text share one entry.
     */
    private val loadedModuleById: ConcurrentHashMap<String, LLModule> = ConcurrentHashMap()

    /**
     * The order matters. The process handler must exist before getDapConnection, because the stdio
     * connection attaches a listener to it and TCP connecting checks whether the process is alive.
     * The launcher needs the connection's streams, and breakpointsManager needs the server proxy.
     */
    init {
        this.scope = CidrDapScopeProvider.getScope(configuration.project).childScope("DapDriver")
        this.executor = ConcurrencyUtil.newSingleThreadExecutor(configuration.getDebugProcessName() + ": DapMessageReceiver")
        this.processHandler = createDebugProcessHandler(
            configuration.createDriverCommandLine(this, architectureType),
            configuration
        )
        // Registered before any output can be read so that process events are not missed.
        processHandler.addProcessListener(DapDriverProcessListener(this))

        // If connecting fails, the half-started adapter process is torn down before an
        // ExecutionException reports the failure.
        try {
            this.connection = getDapConnection()
        } catch (e: IOException) {
            CidrDebuggerLog.LOG.warn("Failed to connect to DAP server", e)
            // Clean up the process handler if the connection could not be created
            processHandler.startNotify()
            // startNotify runs first so the handler tracks the process; the process is then
            // destroyed, with a wait of at most 2000 ms.
            processHandler.destroyProcess()
            processHandler.waitFor(2000)

            val details = e.message
            // A missing or blank IOException message picks the bundle key without a details
            // placeholder.
            if (details == null || details.isBlank()) {
                throw ExecutionException(CidrDapBundle.message("error.failed.to.connect.to.dap.server"), e)
            }
            throw ExecutionException(CidrDapBundle.message("error.failed.to.connect.to.dap.server.details", details), e)
        }
        // Over TCP the adapter's stdout and stderr are not the protocol stream, so their text is
        // only logged at debug level.
        if (configuration.getCommunicationMethod() is DapCommunicationMethod.Tcp) {
            configureOutputLogging()
        }

        // The builder is given the client, the server interface, the receiving executor and the
        // connection's streams. Every message is passed through a wrapper that can log it.
        val launcher = CidrDebugLauncherBuilder()
            .setLocalService(client)
            .setRemoteInterface(IDebugProtocolServer::class.java)
            .setExecutorService(executor)
            .setInput(this.connection!!.inputStream)
            .setOutput(this.connection!!.outputStream)
            .wrapMessages({ consumer: MessageConsumer ->
                MessageConsumer { message: Message ->
                    if (CidrDebuggerLog.LOG.isDebugEnabled()) {
                        // runInTerminal is a request sent by the adapter to the IDE, so its
                        // request is logged as incoming and its response as outgoing. All other
                        // requests count as outgoing, and other responses and events as incoming.
                        val direction = when (message) {
                            is RequestMessage -> if (message.getParams() is RunInTerminalRequestArguments)
                                "in" else "out"
                            is ResponseMessage -> if (message.getResult() is RunInTerminalResponse)
                                "out" else "in"
                            else -> "in"
                        }
                        CidrDebuggerLog.LOG.debug("$direction: ${message.toString().trim()}")
                    }
                    // The message is always forwarded, whether or not debug logging is on.
                    consumer.consume(message)
                }
            })
            .create()
        // All server calls in this class go through this proxy and return CompletableFutures.
        this.server = launcher.getRemoteProxy()
        this.breakpointsManager = BreakpointsManager(this.server)

        // The returned future completes when the reading loop stops. UNDISPATCHED starts
        // DapServerListenerJob on the constructor's thread, running up to its first suspension
        // before init returns.
        val serverListenerTerminated: Future<*> = launcher.startListening()
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            DapServerListenerJob(serverListenerTerminated, this@DapDriver).run()
        }
    }

    /**
     * Non-null only when a subclass also implements AddressQualifierSupport. It is passed to every
     * DapAddress built here.
     */
    internal val addressQualifierSupport: AddressQualifierSupport?
        get() = this as? AddressQualifierSupport

    /**
     * Bytes written here reach the inferior only after runInTerminal has connected a pipe to this
     * stream.
     */
    open override fun getProcessInput(): OutputStream? {
        return myInferiorStdin
    }

    open override fun supportsRegisters(): Boolean {
        return true
    }

    /**
     * Watchpoints are offered only when the adapter reports data breakpoint support. A null
     * capability counts as unsupported.
     */
    open override fun supportsWatchpoints(): Boolean {
        return capabilities.value.supportsDataBreakpoints == true
    }

    open override fun supportsWatchpointLifetime(): Boolean {
        return false
    }

    open override fun isWatchpointValueValidOnlyWhileSuspended(): Boolean {
        return true
    }

    /**
     * The same configuration flag gates cancelFutureIfAllowed, so futures are cancelled only when
     * this returns true.
     */
    open override fun supportsCommandCancellation(): Boolean {
        return configuration.allowRequestCancellation
    }

    /**
     * Only STDOUT and STDERR text is logged; any other output type returns early. The adapter's
     * pid is added to the prefix when it is known.
     */
    private fun configureOutputLogging() {
        processHandler.addProcessListener(object : ProcessListener {
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                val stream = when (outputType) {
                    ProcessOutputTypes.STDOUT -> "stdout"
                    ProcessOutputTypes.STDERR -> "stderr"
                    else -> null
                } ?: return
                val dapProcessPrefix = if (getDebuggerPid() != null) "DAP debugger pid=" + getDebuggerPid() else "DAP debugger"
                CidrDebuggerLog.LOG.debug("$dapProcessPrefix $stream: ${event.text.trim()}")
            }
        })
    }

    /**
     * Sends `initialize` and blocks for its response. The follow-up work in
     * initializeDapServerSubmitAndWait then runs with that response on the single-thread
     * dispatcher. Any failure is logged and rethrown as an ExecutionException with a generic
     * message.
     */
    @Throws(ExecutionException::class)
    private fun initializeDapServer() {
        try {
            // The client tells the adapter that lines and columns are 1-based, that paths are
            // native paths, and that it supports variable types, variable paging and
            // runInTerminal. runInTerminal below depends on that last flag.
            val requestArgs = InitializeRequestArguments().also {
                val appInfo = ApplicationNamesInfo.getInstance()
                it.clientID = appInfo.scriptName
                it.clientName = appInfo.fullProductNameWithEdition
                it.adapterID = configuration.adapterId
                it.pathFormat = "path"
                it.locale = Locale.getDefault().language
                it.supportsVariableType = true
                it.supportsVariablePaging = true
                it.linesStartAt1 = true
                it.columnsStartAt1 = true
                it.supportsRunInTerminalRequest = true
            }

            // The blocking wait on the handshake happens on the caller's thread, before any
            // dispatcher work starts.
            val asyncResult = server.initialize(requestArgs).getWithErrorHandlingBlocking(processHandler)
            runBlockingCancellable {
                try {
                    val asyncJob = scope.async(singleThreadDispatcher) {
                        initializeDapServerSubmitAndWait(asyncResult)
                    }
                    asyncJob.await()
                } catch (e: Exception) {
                    rethrowControlFlowException(e)
                    val prepared = prepareDebuggerDriverException(e)
                    if (prepared != null) throw prepared
                    throw e
                }
            }
        } catch (e: Exception) {
            CidrDebuggerLog.LOG.warn("Failed to initialize DAP server", e)

            throw ExecutionException(CidrDapBundle.message("error.failed.to.initialize.dap.server"))
        }
    }

    override fun getProcessHandler(): BaseProcessHandler<*> {
        return processHandler
    }

    override fun setExpirable(expirable: Expirable?) {
        this.expirable = expirable
    }

    @Throws(DebuggerCommandExpiredException::class)
    private inline fun checkExpired(command: String, onExpired: () -> Unit) {
        val expirable = this.expirable
        if (expirable != null) {
            if (expirable.isExpired()) {
                onExpired()
                throw DebuggerCommandExpiredException(command)
            }
        }
    }

    open override fun isInPromptMode(): Boolean {
        return false
    }

    open override fun getHostMachine(): HostMachine {
        return LocalHost.INSTANCE
    }

    @Throws(ExecutionException::class)
    open override fun setValuesFilteringEnabled(enabled: Boolean) {
        variablesFilteringEnabled = enabled
    }

    open override fun supportsJumpToLine(): Boolean {
        return capabilities.value.supportsGotoTargetsRequest == true
    }

    /**
     * Feeds capabilities through the same client path as a real event. The merge therefore happens
     * later on the dispatcher, and a test must let that run before reading `capabilities`.
     */
    @TestOnly
    fun receiveCapabilitiesEventInTests(capabilities: Capabilities) {
        val eventArguments = CapabilitiesEventArguments().also {
            it.capabilities = capabilities
        }
        client.capabilities(eventArguments)
    }
  /**
   * `initialize` is sent and the installer runs now. The `launch` or `attach` request is sent only
   * when the returned inferior's startImpl is called.
   */
  @Throws(ExecutionException::class)
  override fun loadForLaunch(installer: Installer, architecture: String?): Inferior {
    initializeDapServer()
    val inferiorCmd = installer.install()

    return object : CidrDapInferior() {
      override fun startImpl(): Long {
        // When takeRequestTypeFromDapOptions is set, the "request" key inside the launch options
        // decides, so launch options can be sent with `attach`. Otherwise the configured request
        // type picks both the type and the matching option set.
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
        // The property starts as LAUNCH; it is set here before the initial request is sent.
        myLaunchRequestType = position

        // Blocks until the launch/attach sequence finishes on the dispatcher. Failures surface as
        // ExecutionException, with errorMessage used when nothing better is known.
        sendInitialRequest(position, args, CidrDapBundle.message("error.failed.to.launch.program"))

        CidrDebuggerLog.LOG.debug("Report process is running after launch")

        // Running is reported only after the request succeeds, and startImpl returns 0 rather than
        // a process id.
        handleRunning()
        return 0
      }
    }
  }

  /**
   * {"request": "attach"} gives ATTACH and a missing key gives the default. Any other text, such
   * as "Launch" with a capital letter, is logged at debug level and also falls back to the
   * default.
   */
  private fun getRequestType(options: Map<String, Any?>, defaultRequestType: DapRequestType): DapRequestType {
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

  /**
   * The attach flag is set before `initialize`, so it is already in place when the adapter's first
   * `stopped` event arrives.
   */
  @Throws(ExecutionException::class)
  override fun loadForAttach(pid: Int): Inferior {
    myLoadedForAttach = true
    initializeDapServer()

    return object : CidrDapInferior() {
      override fun startImpl(): Long {
        // Attach options are built from the pid. The request type can still come from those
        // options when takeRequestTypeFromDapOptions is set.
        val args = configuration.getDapAttachOptions(pid)
        val requestType =
          if (configuration.takeRequestTypeFromDapOptions()) {
            getRequestType(args, DapRequestType.ATTACH)
          } else {
            DapRequestType.ATTACH
          }

        myLaunchRequestType = requestType
        sendInitialRequest(requestType, args, CidrDapBundle.message("error.failed.to.attach.to.process"))
        // handleAttached runs only after the attach request has succeeded, and then the pid is
        // returned as the inferior's process id.
        handleAttached(pid)

        CidrDebuggerLog.LOG.debug("Report process is running after attach")

        handleRunning()
        return pid.toLong()
      }
    }
  }

  @Throws(ExecutionException::class)
  override fun loadForAttach(name: String, wait: Boolean): Inferior {
    throw ExecutionException(CidrDapBundle.message("error.attaching.by.name.not.implemented"))
  }

  @Throws(ExecutionException::class)
  override fun loadCoreDump(coreFile: File, symbolFile: File?, sysroot: File?, sourcePathMappings: List<PathMapping>): Inferior {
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

  /**
   * Pauses the first thread in the client's table; with no known thread, threadId stays at its
   * default. Returning true means the pause request was answered; the actual stop arrives later as
   * a `stopped` event.
   */
  @Throws(ExecutionException::class)
  override fun interrupt(): Boolean {
    val firstThread = client.getFirstThreadOrNull()
    val pauseArguments = PauseArguments().apply {
      if (firstThread != null) {
        threadId = firstThread.id.toInt()
      }
    }
    getOrThrowIntellijExecutionException(server.pause(pauseArguments), processHandler)
    return true
  }

  @Throws(ExecutionException::class)
  override fun resume(): Boolean {
    // Resumes with the last stopped thread's id, or 0 if no stop has been seen. When the adapter
    // supports single-thread execution, singleThread is set to false explicitly so all threads
    // continue.
    val lastPausedThreadId = client.getLastStoppedThreadOrNull()?.id ?: 0
    val continueArguments = ContinueArguments().apply {
      threadId = lastPausedThreadId.toInt()
      if (capabilities.value.supportsSingleThreadExecutionRequests == true) {
        singleThread = false
      }
    }
    getOrThrowIntellijExecutionException(server.continue_(continueArguments), processHandler)
    return true
  }

  @Throws(ExecutionException::class)
  override fun stepOver(stepByInstruction: Boolean) {
    // Steps the last stopped thread. getLastStoppedThread throws an ExecutionException when no
    // stop has been recorded yet.
    val lastPausedThread = client.getLastStoppedThread()
    stepOver(lastPausedThread, stepByInstruction)
  }

  @Throws(ExecutionException::class)
  override fun stepOver(thread: LLThread, stepByInstruction: Boolean) {
    // stepByInstruction selects INSTRUCTION granularity instead of STATEMENT. The configured
    // single-thread stepping flag is sent only to adapters that declare support for it.
    val nextArguments = NextArguments().apply {
      threadId = thread.id.toInt()
      granularity = getSteppingGranularity(stepByInstruction)
      if (capabilities.value.supportsSingleThreadExecutionRequests == true) {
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
      // Step-out always uses STATEMENT granularity; the adapter is not asked to step out by
      // instruction.
      granularity = SteppingGranularity.STATEMENT
      if (capabilities.value.supportsSingleThreadExecutionRequests == true) {
        singleThread = configuration.getUseSingleThreadStepping()
      }
    }

    getOrThrowIntellijExecutionException(server.stepOut(stepOutArguments), processHandler)
  }

  /**
   * A temporary breakpoint is set, then the target resumes. DebuggerCommandException is rewrapped
   * as ExecutionException with the same message. submitStopped removes temporary breakpoints at
   * the next stop, whatever caused it.
   */
  @Throws(ExecutionException::class)
  override fun runTo(path: String, line: Int) {
    try {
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
    // The capability check comes first, so unsupported adapters get an ExecutionException without
    // any request being sent.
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
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }
  }

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun jumpToAddress(thread: LLThread, address: Address, canLeaveFunction: Boolean): StopPlace {
    throw ExecutionException(CidrDapBundle.message("error.jump.to.address.not.supported"))
  }

  /**
   * The index is passed through so DapPathMapper can place the mapping among its other rules.
   */
  @Throws(ExecutionException::class)
  override fun addPathMapping(index: Int, from: String, to: String) {

    CidrDebuggerLog.LOG.debug("Add path mapping '$from' -> '$to' at index=$index")
    myPathMapper.addPathMapping(index, from, to)
  }

  @Throws(ExecutionException::class)
  override fun addForcedFileMapping(index: Int, from: String, hash: DebuggerSourceFileHash?, to: String) {
    throw ExecutionException(CidrDapBundle.message("error.path.mapping.not.supported"))
  }

  @Throws(ExecutionException::class)
  override fun doExit() = false
  /**
   * Forwards to the overload below with no condition.
   */
  override fun addWatchpoint(
    threadId: Long,
    frameIndex: Int,
    value: LLValue,
    expr: String,
    lifetime: LLWatchpoint.Lifetime?,
    accessType: LLWatchpoint.AccessType
  ) = addWatchpoint(threadId, frameIndex, value, expr, lifetime, accessType, null)

  override fun addWatchpoint(
    threadId: Long,
    frameIndex: Int,
    value: LLValue,
    expr: String,
    lifetime: LLWatchpoint.Lifetime?,
    accessType: LLWatchpoint.AccessType,
    condition: String?
  ): LLWatchpoint {
    // The cast throws for values not made by this driver. The frame's DAP id and the value's
    // parent container reference let the adapter resolve expr. For evaluated expressions the
    // parent reference is null, so the adapter resolves the name within the frame alone.
    value as CidrDapValue
    val (_, frame) = getThreadAndFrame(threadId.toInt(), frameIndex).getWithErrorHandlingBlocking(processHandler)
    val dataBreakpointInfoArguments = DataBreakpointInfoArguments().apply {
      frameId = frame.id
      variablesReference = value.parentVariablesReference
      name = expr
    }
    val dataBreakpointInfoResponse = server.dataBreakpointInfo(dataBreakpointInfoArguments)
      .getWithErrorHandlingBlocking(processHandler)
    // A null dataId means the adapter cannot watch this data. Its description is put into the
    // error text.
    val dataId = dataBreakpointInfoResponse.dataId
    if (dataId == null) {
      throw DebuggerCommandException(CidrDapBundle.message("error.failed.to.retrieve.breakpoint.info", dataBreakpointInfoResponse.description))
    }
    // The id is taken before the breakpoint is added. If adding fails, the id is used up and
    // nothing is stored in codepoints.
    val breakpoint = LLWatchpoint(codepointIdSequence.incrementAndGet(), expr)
    // ANY maps to READ_WRITE; READ and WRITE map one to one.
    val dapAccessType = when (accessType) {
      LLWatchpoint.AccessType.READ -> DataBreakpointAccessType.READ
      LLWatchpoint.AccessType.WRITE -> DataBreakpointAccessType.WRITE
      LLWatchpoint.AccessType.ANY -> DataBreakpointAccessType.READ_WRITE
    }
    val cidrDataBreakpoint = CidrDapDataBreakpoint(
      codepointId = breakpoint.id,
      dataId = dataId,
      accessType = dapAccessType,
      condition = condition
    )
    // Runs on the single-thread dispatcher; failures are turned into debugger exceptions
    runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          addWatchpointInBackground(cidrDataBreakpoint)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }
    // The watchpoint is recorded only after the adapter call has succeeded, so removeWatchpoint
    // can find it only from then on.
    codepoints[breakpoint.id] = cidrDataBreakpoint
    return breakpoint
  }

  override fun removeWatchpoint(ids: List<Int>) {
    removeCodepoints(ids)
  }

  /**
   * The IDE path is mapped to a debugger path first, and the returned LLBreakpoint carries that
   * debugger path. The location list is empty when the background add yields no Breakpoint or the
   * adapter leaves it unverified.
   */
  override fun addBreakpoint(
    idePath: String,
    line: Int,
    condition: String?,
    ignoreSourceHash: Boolean
  ): AddBreakpointResult {
    val debuggerPath = myPathMapper.mapToDebuggerPath(IdePath(idePath))
    val breakpoint = LLBreakpoint(codepointIdSequence.incrementAndGet(), debuggerPath.path, line, condition)
    val cidrDapBreakpoint = CidrDapSourceBreakpoint(
      codepointId = breakpoint.id,
      debuggerPath = debuggerPath,
      line = line,
      condition = condition,
      logMessage = null,
    )
    val dapBreakpoint = runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          addBreakpointInBackground(cidrDapBreakpoint)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }
    val locations = listOfNotNull(dapBreakpoint?.let {
      getBreakpointLocation(breakpoint.id, cidrDapBreakpoint, it)
    })
    codepoints[breakpoint.id] = cidrDapBreakpoint
    return AddBreakpointResult(breakpoint, locations)
  }

  /**
   * The temporary breakpoint has a null codepoint id. It therefore never enters codepoints, and
   * configure skips it when reporting locations.
   */
  private fun addTempBreakpoint(file: String, line: Int) {
    val debuggerPath = myPathMapper.mapToDebuggerPath(IdePath(file))
    val tempBreakpoint = CidrDapSourceBreakpoint(null, debuggerPath, line, null, null)
    runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          addTempBreakpointInBackground(tempBreakpoint)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }
  }

  private fun addTempBreakpoint(address: Address) {
    // The address's string form is sent as the instruction reference, with no condition and no
    // codepoint id.
    val tempInstructionBreakpoint = CidrDapInstructionBreakpoint(null, address.toString(), null)
    runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          addTempInstructionBreakpointInBackground(tempInstructionBreakpoint)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }
  }

  private fun getBreakpointLocation(
    codepointId: Int,
    sourceBreakpoint: CidrDapSourceBreakpoint,
    dapBreakpoint: Breakpoint
  ): LLBreakpointLocation? {
    if (!dapBreakpoint.isVerified) return null
    val fileLocation = dapBreakpoint.getVerifiedFileLocation(myPathMapper)
                       ?: FileLocation(myPathMapper.mapToIdePath(sourceBreakpoint.debuggerPath), sourceBreakpoint.line)
    return LLBreakpointLocation(
      codepointId.toString(),
      DapAddress(dapBreakpoint.instructionReference, addressQualifierSupport).toAddressSafe(),
      fileLocation
    )
  }

  /**
   * The adapter's instruction reference wins over the requested one. If the result is
   * Address.NULL, no location is reported; the file location may be null.
   */
  private fun getBreakpointLocation(
    codepointId: Int,
    instructionBreakpoint: CidrDapInstructionBreakpoint,
    dapBreakpoint: Breakpoint
  ): LLBreakpointLocation? {
    if (!dapBreakpoint.isVerified) return null
    val address = DapAddress(dapBreakpoint.instructionReference ?: instructionBreakpoint.instructionReference,
                             addressQualifierSupport).toAddressSafe()
    if (address.isNull) return null
    val fileLocation = dapBreakpoint.getVerifiedFileLocation(myPathMapper)
    return LLBreakpointLocation(
      codepointId.toString(),
      address,
      fileLocation
    )
  }

  override fun addAddressBreakpoint(address: Address, condition: String?): DebuggerDriver.AddBreakpointResult {
    val llBreakpoint = LLBreakpoint(codepointIdSequence.incrementAndGet(), "<address>", 0, condition)
    val cidrDapBreakpoint = CidrDapInstructionBreakpoint(
      codepointId = llBreakpoint.id,
      instructionReference = address.toString(),
      condition = condition,
    )
    val breakpoint = runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          addAddressBreakpointOnThread(cidrDapBreakpoint)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }
    var llBreakpointLocation: LLBreakpointLocation? = null
    if (breakpoint != null) {
      llBreakpointLocation = getBreakpointLocation(llBreakpoint.id, cidrDapBreakpoint, breakpoint)
    }
    codepoints[llBreakpoint.id] = cidrDapBreakpoint
    return DebuggerDriver.AddBreakpointResult(
      llBreakpoint,
      listOfNotNull(llBreakpointLocation),
    )
  }

  /**
   * Only a plain function name is supported. Regexp, thread-specific and module-specific requests
   * are rejected before an id is taken.
   */
  override fun addSymbolicBreakpoint(symBreakpoint: DebuggerDriver.SymbolicBreakpoint): LLSymbolicBreakpoint? {
    if (symBreakpoint.isRegexpPattern || symBreakpoint.threadId > 0 || symBreakpoint.module != null) {
      throw DebuggerCommandException(CidrDapBundle.message("error.only.function.name.supported"))
    }
    val llBreakpoint = LLSymbolicBreakpoint(codepointIdSequence.incrementAndGet())
    val dapBreakpoint = CidrDapFunctionBreakpoint(
      llBreakpoint.id,
      symBreakpoint.pattern,
      symBreakpoint.condition,
    )
    runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          addSymbolicBreakpointOnThread(dapBreakpoint)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }

    codepoints[llBreakpoint.id] = dapBreakpoint
    return llBreakpoint
  }

  /**
   * Entries leave codepoints on the caller's thread first, and ids with no entry are skipped by
   * mapNotNullTo. Only the found breakpoints are then removed from the adapter on the dispatcher.
   * If that fails, the entries are already gone from the map.
   */
  override fun removeCodepoints(ids: Collection<Int>) {
    val removedCodepoints = ids.mapNotNullTo(ArrayList(), codepoints::remove)
    runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          removeCodepointsOnThread(removedCodepoints)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }
  }

  /**
   * Asks the adapter afresh and merges the answer into the client's table. Every thread in the
   * table is returned, including ones missing from this answer, because syncThreads only adds and
   * updates.
   */
  override fun getThreads(): List<LLThread> {
    val threadsResponse = server.threads().getWithErrorHandlingBlocking(processHandler)

    return client.syncAndGetThreads(threadsResponse.threads)
  }

  override fun getFrames(
    thread: LLThread,
    from: Int,
    count: Int,
    untilFirstLineWithCode: Boolean,
  ): DebuggerDriver.ResultList<LLFrame> {
    // The state check is an assert, so it runs only when assertions are enabled.
    assert(state == DebuggerDriver.TargetState.SUSPENDED) { "getFrames only available in suspended state" }

    val arguments = StackTraceArguments().apply {
      threadId = thread.id.toInt()
      startFrame = from
      levels = count
    }

    val stackTraceResponse = server.stackTrace(arguments).getWithErrorHandlingBlocking(processHandler)
    // Frame levels are absolute: a page starting at from = 20 numbers its frames 20, 21 and so on.
    val mappedFrames = stackTraceResponse.stackFrames.mapIndexed { index, it -> it.toLLFrame(myPathMapper, from + index) }

    // Without a total frame count, a full page of frames means more may follow
    return DebuggerDriver.ResultList(
      mappedFrames,
      stackTraceResponse.totalFrames?.let { it > from + mappedFrames.size } ?: (count <= mappedFrames.size),
    )
  }

  /**
   * A thread missing from the client's table makes this throw at once, not through the future.
   * Only the single frame at frameIndex is requested, and it keeps frameIndex as its level.
   */
  internal fun getThreadAndFrame(threadId: Int, frameIndex: Int): CompletableFuture<Pair<LLThread, CidrDapFrame>> {
    val thread = client.getThreadByIdOrNull(threadId)
                 ?: throw ExecutionException(CidrDapBundle.message("error.thread.is.invalid"))

    val arguments = StackTraceArguments().apply {
      this.threadId = threadId
      startFrame = frameIndex
      levels = 1
    }

    val frameAsync = server.stackTrace(arguments)
    return frameAsync.thenApply { response ->
      getThreadAndFrame(thread, frameIndex, response)
    }
  }

  /**
   * The frame's DAP id comes from a one-frame stack trace request before the variables are read.
   */
  override fun getVariables(threadId: Long, frameIndex: Int): List<LLValue> {
    val (thread, frame) = getThreadAndFrame(threadId.toInt(), frameIndex).getWithErrorHandlingBlocking(processHandler)

    return getVariables(thread, frame)
  }

  /**
   * The frame must be a CidrDapFrame, because the scope lookup casts it to get the DAP frame id.
   */
  override fun getVariables(thread: LLThread, frame: LLFrame): List<LLValue> {
    return runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          getVariablesOnThread(frame)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }
  }
  /**
   * Finds the registers scope and reads its children. If any child holds a value instead of being
   * a container, the scope is not laid out as register sets and null is returned. The three
   * grouped set names are expanded group by group, STDC groups are left out, and every other child
   * becomes an empty set carrying only its reference.
   */
  private suspend fun getRegisterSetsOnThread(frame: LLFrame, disableCaching: () -> Unit) : List<LLRegisterSet>? {
    var registersScope = findRegistersScope(frame)
    if (registersScope == null) {
      return null
    }
    val scopeContent = queryVariables(registersScope.variablesReference).await()
    if (scopeContent.variables?.isNotEmpty() == true && (!isRegistersScopeContainRegisterSets(scopeContent))) {
      return null
    }

    // Sets under these names hold further groups, which are read and then flattened or merged
    // below.
    val registersSetsWithProcessedGroups = setOf("IntegerRegisters", "FloatingPointRegisters", "AdvancedVectorExtensionRegisters")
    //STDC group shouldn't be included at all
    val knownEmptyGroups = setOf("STDCRegisters")
    val correctlyDrawnRegisters = setOf("x86_64")

    val registerSets = mutableListOf<LLRegisterSet>()
    val variables = scopeContent.variables

    val systemRegisterSets = variables.filterNot { registersSetsWithProcessedGroups.contains(it.name) || knownEmptyGroups.contains(it.name) }
    registerSets.addAll(systemRegisterSets.map { (CidrDapRegisterSet(it.name, it.variablesReference, false))})

    val groupRegisterSets = variables.filter { registersSetsWithProcessedGroups.contains(it.name) }

    // Each group costs one variables request, so a set with N groups makes N + 1 requests.
    for (registerSet in groupRegisterSets) {
      val groups = queryVariables(registerSet.variablesReference).await()?.variables
      if (groups == null) continue
      var shouldSkipDueWrongGroups = false
      val registerSetElements = groups.map {
        val registerSetElements = queryVariables(it.variablesReference).await()
        // A group counts as empty when it has no variables or when every register value in it is
        // an empty string.
        val isEmptyGroup = if (registerSetElements.variables?.isEmpty() == false)
          registerSetElements.variables.all {  x -> x.value.isEmpty() } else true
        if ((registerSetElements.variables != null) && !isEmptyGroup){
          val variablesList = registerSetElements.variables.map{y -> CidrDapVariable(y.name, frame, y.value, y.type, y.variablesReference, false)}
          return@map CidrDapRegisterSet(it.name, it.variablesReference, true, variablesList)
        } else {
          if (!isEmptyGroup) {
            shouldSkipDueWrongGroups = true
          }
          return@map null
        }
      }
      if (shouldSkipDueWrongGroups) {
        disableCaching()
        return null
      }
      // Vector extension groups are kept as separate sets, each with its own registers; empty
      // groups are dropped.
      if (setOf("AdvancedVectorExtensionRegisters").contains(registerSet.name)){
        if (!correctlyDrawnRegisters.intersect(registerSetElements.filterNotNull().flatMap { x -> x.variables!!.map { x.name + " " + it.name }}.toSet()).isEmpty()) {
          disableCaching()
        }
        registerSets.addAll(registerSetElements.filterNotNull())

      } else {
        // For the other grouped sets, all groups are merged into one set named after the parent,
        // with reference 0. A single empty group disables caching and drops the whole result.
        var combinedGroup = CidrDapRegisterSet(registerSet.name, 0, true)
        for (zz in registerSetElements){
          if (zz?.variables != null){
            combinedGroup = combinedGroup.combine(zz)
          }
          else {
            disableCaching()
            return null
          }
        }
        registerSets.add(combinedGroup)
      }
    }
    return registerSets
  }

  /**
   * True only when every child has an empty value and a positive variables reference, that is,
   * every child is a container. It is open for adapters whose registers scope is laid out
   * differently.
   */
  open fun isRegistersScopeContainRegisterSets(registersScopeChildren : VariablesResponse) = registersScopeChildren.variables.all { it.value.isEmpty() && it.variablesReference > 0}

  /**
   * The cached layout is returned for any thread and frame. A null result from a missing or flat
   * registers scope is cached as an empty list. A result ended through disableCaching is not
   * cached, so the next call asks the adapter again.
   */
  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun getRegisterSets(thread: LLThread, frame: LLFrame): List<LLRegisterSet> {
    val cached = myRegisterSets.get()
    if (cached != null) {
      return cached
    }
    var canCacheRegisterSets = true
    val result = runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          getRegisterSetsOnThread(frame) { canCacheRegisterSets = false }
        }.await()
      } catch (e: Exception) {
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    } ?: listOf()
    if (canCacheRegisterSets) {
      myRegisterSets.set(result)
    }
    return result
  }

  /**
   * Returns the registers scope's direct children as flat values. With no such scope the result is
   * null, which getRegisters turns into an empty list.
   */
  private suspend fun getRegistersOnThread(frame: LLFrame) : List<LLValue>? {
    val registersScope = findRegistersScope(frame)
    return registersScope?.let {
      val registers = queryVariables(it.variablesReference).await()
      registers?.variables?.map {
        val regVariable = CidrDapVariable(it.name, frame, it.value, it.type, it.variablesReference, false)
        return@map regVariable
      }
    }
  }

  /**
   * Each returned value is tagged with IS_REGISTER_VALUE so that callers can tell registers from
   * ordinary variables.
   */
  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun getRegisters(thread: LLThread, frame: LLFrame): List<LLValue> {
    return runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          getRegistersOnThread(frame)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }?.onEach {it.putUserData(LLValue.IS_REGISTER_VALUE, true)} ?: emptyList()
  }

  /**
   * Returns the `Locals` and `Arguments` scopes of the given frame, where present
   */
  internal suspend fun getFrameVariablesScopes(frame: LLFrame): List<Scope> {
    val scopes = getScopes(frame)
    return listOfNotNull(
      findScope(scopes, "locals"),
      findScope(scopes, "arguments")
    )
  }

  internal suspend fun findRegistersScope(frame: LLFrame?): Scope? {
    val scopes = getScopes(frame)
    return findScope(scopes, "registers")
  }

  /**
   * An exact presentationHint match wins. Otherwise scope names are compared case-insensitively,
   * so a scope named "Registers" with no hint still matches "registers".
   */
  private fun findScope(scopes: Array<Scope>, presentationHint: String): Scope? {
    val scopeWithPresentationHint = scopes.find { it.presentationHint == presentationHint }
    if (scopeWithPresentationHint != null) return scopeWithPresentationHint
    val scopePresentationHintLowercase = presentationHint.lowercase()
    return scopes.find { it.name.lowercase() == scopePresentationHintLowercase }
  }

  /**
   * A null frame or a frame of another class fails the cast.
   */
  private suspend fun getScopes(frame: LLFrame?): Array<Scope> {
    return getScopes((frame as CidrDapFrame).id)
  }

  private suspend fun getScopes(frameId: Int): Array<Scope> {
    return server.scopes(ScopesArguments().also { it.frameId = frameId }).await().scopes
  }

  /**
   * Requests all children of the reference at once, with no start or count.
   */
  internal fun queryVariables(variablesReference: Int): CompletableFuture<VariablesResponse> {
    return server.variables(VariablesArguments().also { it.variablesReference = variablesReference })
  }

  /**
   * Requests are cancelled only when the configuration allows request cancellation. Otherwise the
   * future is left to finish.
   */
  internal fun <T> cancelFutureIfAllowed(future: CompletableFuture<T>) {
    if (supportsCommandCancellation()) {
      future.cancel(true)
    }
  }

  /**
   * The adapter's value text is shown as it is. The value is marked as having children when
   * variablesReference is positive, since DAP uses 0 for "no children".
   */
  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun getData(value: LLValue): LLValueData {
    return LLValueData(
      (value as CidrDapValue).value,
      null,
      false,
      value.variablesReference > 0,
      false
    )
  }

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun getDescription(value: LLValue, maxLength: Int): String? {
    return null
  }

  /**
   * Null means the adapter gave neither a named nor an indexed count, so the count is unknown.
   */
  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun getChildrenCount(value: LLValue): Int? {
    return (value as CidrDapValue).childrenCount
  }

  /**
   * With a known total the request is clipped: total 10, from 8, count 5 asks for 2 children, and
   * from 10 returns empty without a request. If paging fails on the first page while the total is
   * unknown, all children are requested once without start and count.
   */
  override fun getVariableChildren(value: LLValue, from: Int, count: Int): ResultList<LLValue> {
    val parentDapValue = value as CidrDapValue
    val totalCount = parentDapValue.childrenCount
    val countToRequest = if (totalCount == null) count else min(totalCount - from, count)
    if (countToRequest <= 0) {
      return ResultList.empty()
    }
    val (response, childrenLoadedWithPaging) = try {
      val args = VariablesArguments().apply {
        this.variablesReference = parentDapValue.variablesReference
        this.start = from
        this.count = countToRequest
      }
      server.variables(args).getWithErrorHandlingBlocking(processHandler) to true
    }
    catch (e: DebuggerCommandException) {
      if (from != 0 || totalCount != null) {
        // we were really trying to load children with paging
        throw e
      }
      CidrDebuggerLog.LOG.debug("Failed to load variable children with paging", e)
      CidrDebuggerLog.LOG.debug("Try loading children without paging")
      // If this is the first attempt to load children with paging when a full list can be expected (totalCount == null)
      // Then we probably tried to use paging with an adapter that does not support it.
      val args = VariablesArguments().apply {
        this.variablesReference = parentDapValue.variablesReference
      }
      server.variables(args).getWithErrorHandlingBlocking(processHandler) to false
    }
    val variables = response.variables.map { dapVariable ->
      CidrDapValue.createFromVariable(parentDapValue.variablesReference, dapVariable, addressQualifierSupport)
    }
    // Paged with total 10, from 0 and 6 children returned, 10 > 6 means more remain. With an
    // unknown total a full page means more may follow. An unpaged fallback never reports more.
    val hasMoreChildren = childrenLoadedWithPaging && (totalCount == null && variables.size >= countToRequest ||
                                                       totalCount != null && totalCount > from + variables.size)
    return ResultList(variables, hasMoreChildren)
  }

  /**
   * Returns an [LLValue] of name [expression] evaluated in [threadId]/[frameIndex]
   * @throws DebuggerCommandException if evaluation fails
   */
  override fun evaluate(threadId: Long, frameIndex: Int, expression: String, language: DebuggerLanguage?): LLValue {
    // The frame's DAP id is looked up first, and the expression is then evaluated in that frame.
    val (thread, frame) = getThreadAndFrame(threadId.toInt(), frameIndex).getWithErrorHandlingBlocking(processHandler)
    return evaluate(thread, frame, expression, language)
  }

  /**
   * Returns an [LLValue] of name [expression] evaluated in [frame]
   * @throws DebuggerCommandException if evaluation fails
   */
  override fun evaluate(thread: LLThread, frame: LLFrame, expression: String, language: DebuggerLanguage?): LLValue {
    // The expression serves as both the value's name and its full expression. It has no parent
    // container, so setValue rejects it.
    frame as CidrDapFrame
    val args = EvaluateArguments().apply {
      this.frameId = frame.id
      this.expression = expression
    }
    val response = server.evaluate(args).getWithErrorHandlingBlocking(processHandler)
    return CidrDapValue.createFromEvaluateResponse(expression, response, addressQualifierSupport)
  }

  /**
   * Setting values is offered only when the adapter declares setVariable support.
   */
  override fun supportsSetValue(): Boolean = capabilities.value.supportsSetVariable == true

  /**
   * Sets lvalue to rvalue
   * @throws DebuggerCommandException if setting value fails
   */
  override fun setValue(lvalue: LLValue, rvalue: String) {
    if (lvalue !is CidrDapValue) {
      CidrDebuggerLog.LOG.warn("Unexpected lvalue class ${lvalue::class.java.name}")
      throw DebuggerCommandException(CidrDapBundle.message("error.unexpected.lvalue"))
    }
    val variablesReference = lvalue.parentVariablesReference
    if (variablesReference == null) {
      throw DebuggerCommandException(CidrDapBundle.message("error.missing.parent.variable.reference"))
    }
    val args = SetVariableArguments().apply {
      this.variablesReference = variablesReference
      this.name = lvalue.name
      this.value = rvalue
    }
    server.setVariable(args).getWithErrorHandlingBlocking(processHandler)
  }

  /**
   * Returns a list of plain disassembled [LLInstruction] for [fallbackRange]; [address] is not used.
   *
   * @throws DebuggerCommandException if command fails
   */
  override fun disassembleFunction(address: Address, fallbackRange: AddressRange): List<LLInstruction> {
    return disassemble(fallbackRange)
  }

  /**
   * range.size is sent as the instruction count, so a 64-byte range asks for 64 instructions. An
   * empty answer is an error only for a non-empty range. One unparsable instruction fails the
   * whole list.
   */
  override fun disassemble(range: AddressRange): List<LLInstruction> {
    if (capabilities.value.supportsDisassembleRequest != true) {
      throw DebuggerCommandException(CidrDapBundle.message("error.disassembly.request.not.supported"))
    }
    val args = DisassembleArguments().apply {
      memoryReference = range.start.toString()
      resolveSymbols = true
      instructionCount = range.size.toInt()
    }
    val response = server.disassemble(args).getWithErrorHandlingBlocking(processHandler)
    if (!range.isEmpty() && response.instructions.isEmpty()) {
      CidrDebuggerLog.LOG.warn("No instructions returned for address range $range")
      throw DebuggerCommandException(CidrDapBundle.message("error.disassemble.failed"))
    }
    try {
      return response.instructions.map { instruction -> toLLInstruction(instruction) }
    }
    catch (e: Exception) {
      CidrDebuggerLog.LOG.warn("Failed to parse instructions", e)
      throw DebuggerCommandException(CidrDapBundle.message("error.failed.to.parse.instructions"))
    }
  }

  /**
   * toAddress throws on an unparsable address, and disassemble turns that into its parse error. An
   * absent address becomes Address.NULL. A reported symbol is attached with offset 0.
   */
  private fun toLLInstruction(instructionInfo: DisassembledInstruction): LLInstruction {
    val address = DapAddress(instructionInfo.address, addressQualifierSupport).toAddress()
    val opCode = parseOpcodes(instructionInfo.instructionBytes)
    val opCodeCommand = instructionInfo.instruction
    val comment = null
    // The symbol is taken as the instruction's function with zero offset
    val symbolOffset = instructionInfo.symbol?.let { LLSymbolOffset(it, 0L) }
    return LLInstruction.create(address, opCode, opCodeCommand, comment, symbolOffset)
  }

  /**
   * Subclasses can put the qualifier into the reference; this base version ignores it.
   */
  protected open fun memoryReference(address: Address, qualifier: AddressQualifier?): String = address.toString()

  override fun dumpMemory(range: AddressRange): List<LLMemoryHunk> = readMemory(range, null)

  /**
   * Reads in a loop and skips unreadable gaps. For a 100-byte range, an answer of 40 bytes with 10
   * unreadable moves the start by 50 and leaves 50 to read. An answer that covers the rest ends
   * the loop, as does a short answer with no unreadable bytes. If nothing at all was read, it
   * throws.
   */
  @OptIn(ExperimentalEncodingApi::class)
  protected fun readMemory(range: AddressRange, qualifier: AddressQualifier?): List<LLMemoryHunk> {
    val hunks = mutableListOf<LLMemoryHunk>()

    var remainingBytesCount = range.size.toInt()
    var addressToRead = range.start

    while (remainingBytesCount > 0) {
      val response = server.readMemory(ReadMemoryArguments().apply {
        memoryReference = memoryReference(addressToRead, qualifier)
        count = remainingBytesCount
      }).getWithErrorHandlingBlocking(processHandler)

      val data = response.data ?: "" // Missing data is treated as no bytes read
      val dataBytes = Base64.Default.decode(data)

      if (dataBytes.isNotEmpty()) {
        val memoryHunkAddressRange = addressToRead.toRange(dataBytes.size)
        hunks.add(LLMemoryHunk(memoryHunkAddressRange, dataBytes))
      }

      if (remainingBytesCount <= dataBytes.size) {
        // We have read everything we need
        break
      }

      val unreadableBytes = response.unreadableBytes ?: 0
      if (unreadableBytes == 0) {
        // No unreadable bytes so can't expect any more data
        break
      }

      val totalBytesRead = dataBytes.size + unreadableBytes

      remainingBytesCount -= totalBytesRead
      addressToRead = addressToRead.plus(totalBytesRead)
    }

    return hunks.ifEmpty { throw DebuggerCommandException(CidrDapBundle.message("error.failed.to.read.memory", range)) }
  }

  /**
   * Two threads may both query on first use. compareAndExchange keeps the first map stored: it
   * returns null when this thread's map was stored, and otherwise the map another thread stored,
   * so every caller sees the same map.
   */
  private fun getOrLoadCachedModules(): Map<String, Module> {
    return cachedModules.get() ?: run {
      val moduleMap = server.modules(ModulesArguments())
        .getWithErrorHandlingBlocking(processHandler).modules.associateBy { module ->
          module.path ?: module.name
        }
      cachedModules.compareAndExchange(null, moduleMap) ?: moduleMap
    }
  }

  /**
   * Module names are the cache keys, that is, the path or, when it is absent, the name.
   */
  override fun getLoadedModules(): List<LLModule> = if (capabilities.value.supportsModulesRequest == true) {
    getOrLoadCachedModules().keys.map { LLModule(it) }
  }
  else {
    throw ExecutionException(CidrDapBundle.message("error.modules.request.not.supported"))
  }
  /**
   * Looks the module up by the key that getLoadedModules produced; an unknown module gives an
   * empty list. Each known module yields one section covering its whole reported address range,
   * flagged "optimized" and/or "user code".
   */
  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun getModuleSections(module: LLModule): List<LLSection> {
    val module = getOrLoadCachedModules()[module.getName()] ?: return emptyList()
    val flags = buildList {
      if (module.isOptimized == true) add("optimized")
      if (module.isUserCode == true) add("user code")
    }
    return listOf(
      LLSection(
        module.name,
        flags,
        DapAddressRange(module.addressRange, addressQualifierSupport).toAddressRange()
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

  /**
   * breakpointsManager.configure sends the breakpoints, and each answered breakpoint's locations
   * are reported through configure. configurationDone is sent only when the adapter declares
   * support for it.
   */
  internal suspend fun configure() {
    breakpointsManager.configure { sourceBreakpoint, breakpoint ->
      configureLambda(this, sourceBreakpoint, breakpoint)
    }

    if (capabilities.value.supportsConfigurationDoneRequest != true) {
      return
    }

    server.configurationDone(ConfigurationDoneArguments()).await()
  }

  /**
   * A NEW module with neither path nor name is ignored. Otherwise it is stored under its id and
   * reported as loaded. A REMOVED module is reported only if its id was stored; other reasons are
   * ignored.
   */
  internal fun handleModuleEvent(args: ModuleEventArguments) {
    val module = args.module
    when (args.reason) {
      ModuleEventArgumentsReason.NEW -> {
        val llModule = LLModule(module.path ?: module.name ?: return)
        saveLoadedModule(module.id, llModule)
        handleModulesLoaded(listOf(llModule))
      }
      ModuleEventArgumentsReason.REMOVED -> {
        val module = removeLoadedModule(module.id) ?: return
        handleModulesUnloaded(listOf(module))
      }
      else -> {
      }
    }
  }

  /**
   * Either.get returns whichever side is set, and toString makes an integer 5 and a string "5" the
   * same key. A null id is not stored.
   */
  private fun saveLoadedModule(id: Either<Int, String>?, module: LLModule) {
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
   * Runs command on the single-thread dispatcher and blocks the caller, in a cancellable way,
   * until it finishes. Errors are converted the same way as in the other blocking wrappers.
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

  /**
   * Reports the new locations, then bumps the modification counter for the DAP id. A `changed`
   * event captured before this bump is then dropped by submitBreakpoint.
   */
  fun handleBreakpointLocationsReplaced(dapId: Int?, breakpointId: Int, locations: List<LLBreakpointLocation>) {
    handleBreakpointLocationsReplaced(breakpointId, locations)

    dapId?.let { dapId -> breakpointsManager.getModificationCounter(dapId).incrementAndGet() }
  }

  /**
   * reason "exception" with description "signal SIGSEGV: invalid address" gives name "SIGSEGV" and
   * description "invalid address", and "signal SIGINT" gives ("SIGINT", ""). An exception without
   * that prefix gives null. reason "signal" gives an empty name and the description, or a generic
   * text if there is none.
   */
  fun extractSignalInfo(args: StoppedEventArguments): DapSignal? {
    if (args.reason == "exception") {
      val stopDescription = args.description ?: ""
      val signalNameAndDescription = stopDescription.removePrefix("signal ")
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
    if (args.reason == "signal") {
      val stopDescription = args.description ?: CidrDapBundle.message("dap.unknown.signal")
      return DapSignal("", stopDescription)
    }

    return null
  }

  /**
   * Created once under myLock. A listener calls shutdownNow when the adapter process ends, which
   * interrupts the console input pump.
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
    return myInputReaderExecutor!!
  }

  /**
   * Index 0 selects stdio and 1 selects TCP; any other index throws NoWhenBranchMatchedException.
   */
  @Throws(IOException::class)
  private fun getDapConnection(): DapConnection {
    val comm = configuration.getCommunicationMethod()
    return when (communicationIndex(comm, 0)) {
      0 -> getDapStdioConnection()
      1 -> getDapTcpConnection(comm as DapCommunicationMethod.Tcp)
      else -> throw NoWhenBranchMatchedException()
    }
  }

  /**
   * The listener from stdioProcessListener gets the output pipe. The launcher reads adapter
   * messages from the connected input pipe and writes requests to the adapter's stdin.
   */
  @Throws(IOException::class)
  private fun getDapStdioConnection(): DapConnection {
    val dapResponsesOutputPipe = PipedOutputStream()
    val dapResponsesInputPipe = PipedInputStream(dapResponsesOutputPipe)

    processHandler.addProcessListener(stdioProcessListener(dapResponsesOutputPipe))

    val outputStream = processHandler.process.outputStream
    return stdioConnection(dapResponsesInputPipe, dapResponsesOutputPipe, outputStream)
  }

  /**
   * These helpers hold the work that client events queue on the single-thread dispatcher.
   */
  companion object {
    private const val SCOPE_PRESENTATION_HINT_RETURN_VALUE = "returnValue"

    // Values present in the client capabilities take precedence over the backend ones
    internal fun mergeCapabilities(backendCapabilities: Capabilities, clientCapabilities: Capabilities): Capabilities {
      val result = Capabilities()
      val beanInfo = Introspector.getBeanInfo(Capabilities::class.java)

      for (propertyDescriptor in beanInfo.propertyDescriptors) {
        val getter = propertyDescriptor.readMethod ?: continue
        val setter = propertyDescriptor.writeMethod ?: continue

        setter.invoke(result, getter.invoke(clientCapabilities) ?: getter.invoke(backendCapabilities))
      }

      return result
    }

    // ---- the work the adapter's events start on the single-thread dispatcher ----

    internal fun submitCapabilities(driver: DapDriver, client: MyDapClient, args: CapabilitiesEventArguments) {
      // The event's values replace the ones known so far; values it leaves out are kept.
      driver.capabilities.value = mergeCapabilities(driver.capabilities.value, args.capabilities ?: return)
    }

    internal fun submitModule(driver: DapDriver, client: MyDapClient, args: ModuleEventArguments) {
      driver.handleModuleEvent(args)
    }

    /**
     * Waits for any pending thread refresh. The thread is the event's thread, else the first known
     * thread, else the first from a new threads request; with none the event is dropped. The
     * thread is recorded as last stopped for resume and stepping. A breakpoint hit with a
     * codepoint id wins over a signal, and anything else counts as an interruption.
     */
    internal suspend fun submitStopped(driver: DapDriver,
                                       client: MyDapClient,
                                       args: StoppedEventArguments,
                                       actualizedThreadsFuture: CompletableFuture<Void>?) {
      actualizedThreadsFuture?.await()
      val thread = args.threadId?.let { client.getThreadByIdOrNull(it) }
                   ?: client.getFirstThreadOrNull()
                   ?: client.syncAndGetThreads(driver.server.threads().await().threads).firstOrNull()
                   ?: return
      client.withSynchronizedThreadsState { it.lastStoppedThread = thread }
      // Temporary run-to breakpoints are removed at every stop, not only when they are hit.
      driver.breakpointsManager.removeTemporary()

      val (_, frame) = driver.getThreadAndFrame(thread.id.toInt(), 0).await()
      val stopPlace = StopPlace(thread, frame)
      val hitCodepointId = args.hitBreakpointIds?.firstNotNullOfOrNull { driver.breakpointsManager.findByDapId(it)?.getCodepointId() }
      val signal = driver.extractSignalInfo(args)
      when {
        hitCodepointId != null -> driver.handleBreakpoint(stopPlace, hitCodepointId)
        signal != null -> driver.handleSignal(stopPlace, signal.name, signal.description)
        else -> driver.handleInterrupted(stopPlace)
      }
    }

    /**
     * The thread table is marked dirty so the next stop refreshes it before the handler is told.
     */
    internal fun submitContinued(driver: DapDriver) {
      driver.client.withSynchronizedThreadsState { it.dirty = true }
      driver.handleRunning()
    }

    /**
     * If the counter moved since the event was queued, a local change made after the event arrived
     * wins and the event is dropped. Only source and instruction breakpoints with a codepoint id
     * are updated. An unverified breakpoint replaces the locations with an empty list.
     */
    internal fun submitBreakpoint(driver: DapDriver,
                                  breakpointId: Int,
                                  modCounter: AtomicInteger,
                                  modCountBeforeSubmit: Int,
                                  args: BreakpointEventArguments,
                                  client: MyDapClient) {
      // A local change after the event arrived wins over what the event tells.
      if (modCounter.get() != modCountBeforeSubmit) return
      val breakpoint = driver.breakpointsManager.findByDapId(breakpointId) ?: return
      val codepointId = breakpoint.getCodepointId() ?: return
      val locations = when (breakpoint) {
        is CidrDapSourceBreakpoint -> getVerifiedBreakpointLocations(codepointId, breakpoint, args.breakpoint, driver.myPathMapper,
                                                                     driver.addressQualifierSupport)
        is CidrDapInstructionBreakpoint -> getVerifiedBreakpointLocations(codepointId, breakpoint, args.breakpoint, driver.myPathMapper,
                                                                          driver.addressQualifierSupport)
        else -> return
      }
      driver.handleBreakpointLocationsReplaced(breakpointId, codepointId, locations)
    }

    internal fun submitExited(driver: DapDriver, exitStatus: ExitStatus) {
      driver.handleTargetTerminated(exitStatus)
    }

    /**
     * Continues the first known thread, or thread 0 when none is known.
     */
    internal suspend fun resumeAfterAttach(driver: DapDriver) {
      val thread = driver.client.getFirstThreadOrNull()
      driver.server.continue_(ContinueArguments().also { it.threadId = thread?.id?.toInt() ?: 0 }).await()
    }

    internal fun configureLambda(driver: DapDriver, sourceBreakpoint: CidrDapSourceBreakpoint, breakpoint: Breakpoint) {
      driver.configure(sourceBreakpoint, breakpoint)
    }
  }

  // Retries the connection with a growing delay until the timeout expires or the server process dies
  private fun getDapTcpConnection(dapCommunication: DapCommunicationMethod.Tcp): DapConnection {
    val timeout = Registry.intValue("cidr.debugger.dap.tcp.connect.timeout.ms")
    val delayStep = java.time.Duration.ofMillis(100)
    var delay = delayStep
    var connectAttempt = 1

    val start = System.currentTimeMillis()
    var last: IOException? = null
    val address = InetAddress.getLoopbackAddress()

    while (System.currentTimeMillis() - start < timeout) {
      try {
        CidrDebuggerLog.LOG.debug("Connect to DAP server $address:${dapCommunication.port}, attempt ${connectAttempt}")

        val socket = Socket(address, dapCommunication.port)
        CidrDebuggerLog.LOG.debug("Connected to DAP server $address:${dapCommunication.port}")

        val output = socket.getOutputStream()
        val input = socket.getInputStream()
        return object : DapConnection {
          override val outputStream: OutputStream = output
          override val inputStream: InputStream = input

          override fun close() {
            socket.close()
          }
        }
      }
      catch (e: IOException) {
        CidrDebuggerLog.LOG.debug(e.message ?: e.javaClass.name)

        last = e
        if (!processHandler.process.isAlive) {
          val process = processHandler.process
          // The process has already exited, so reading its streams to the end does not block
          // waiting for more output.
          val stdout = String(process.inputStream.readAllBytes()).trim()
          val stderr = String(process.errorStream.readAllBytes()).trim()
          val exitCode = process.exitValue()
          CidrDebuggerLog.LOG.debug("""
              DAP server process has terminated with exit code $exitCode
              stdout: $stdout
              stderr: $stderr
            """.trimIndent()
          )
          throw IOException("DAP server has terminated with exit code $exitCode")
        }
        Thread.sleep(delay.toMillis())
        delay = delay.plus(delayStep)
        connectAttempt++
      }
    }

    // The last connect error is kept as the cause.
    throw IOException("Connection timeout", last)
  }

  internal fun StackFrame.toLLFrame(pathMapper: DapPathMapper, level: Int): CidrDapFrame {
    val frameModuleName = getLoadedModule(moduleId)?.path?.let { PathUtil.getFileName(it) }

    if (source == null) {
      return CidrDapFrame(
        id,
        level,
        name,
        null,
        null,
        0,
        DapAddress(instructionPointerReference, addressQualifierSupport),
        null,
        false,
        false,
        frameModuleName
      )
    }
    else {
      return CidrDapFrame(
        id,
        level,
        name,
        source.getIdePath(pathMapper),
        null,
        line.fromDapLine(),
        DapAddress(instructionPointerReference, addressQualifierSupport),
        null,
        false,
        false,
        frameModuleName
      )
    }
  }

  /**
   * Only sessions started with an `attach` request detach on stop.
   */
  override fun isDetachOnStop(): Boolean? = myLaunchRequestType == DapRequestType.ATTACH

  /**
   * An empty stackFrames array, for example for a frameIndex past the stack's depth, throws an
   * ExecutionException.
   */
  private fun getThreadAndFrame(thread: LLThread, level: Int, response: StackTraceResponse): Pair<LLThread, CidrDapFrame> {
    val stackFrame = response.stackFrames.firstOrNull() ?: throw ExecutionException(CidrDapBundle.message("error.stack.frame.is.invalid"))

    return thread to stackFrame.toLLFrame(myPathMapper, level)
  }

  /**
   * Breakpoints without a codepoint id, such as temporary ones, are not reported.
   */
  private fun configure(breakpoint: CidrDapSourceBreakpoint, dapBreakpoint: Breakpoint) {
    val codepointId = breakpoint.getCodepointId()

    if (codepointId != null) {
      val locations = listOfNotNull(getBreakpointLocation(codepointId, breakpoint, dapBreakpoint))

      handleBreakpointLocationsReplaced(dapBreakpoint.id, codepointId, locations)
    }
  }

  internal abstract inner class CidrDapInferior : Inferior() {
    /**
     * On failure, serverTerminated is completed, so destroyImpl later skips disconnect. The error
     * text is the adapter's formatted response error if one is in the cause chain, else the
     * exception message, else defaultStartErrorMessage.
     */
    open fun runLaunchAttachSequence(
      defaultStartErrorMessage: String,
      sendLaunchOrAttach: () -> CompletableFuture<Void>
    ) {
      try {
        submitAndWait { launchAttachSequenceInner(sendLaunchOrAttach) }
      } catch (e: Exception) {
        serverTerminated.complete(Unit)

        if (e.isControlFlowException()) {
          CidrDebuggerLog.LOG.warn("Inferior start failed")
          e.rethrowControlFlowException()
        }
        CidrDebuggerLog.LOG.warn("Inferior start failed", e)

        val responseError = ExceptionUtil.findCause(e, ResponseErrorException::class.java)?.getResponseError()
        val message = responseError?.getFormattedMessage() ?: e.message ?: defaultStartErrorMessage

        throw ExecutionException(message, e)
      }
    }

    fun sendInitialRequest(
      requestType: DapRequestType,
      options: Map<String, Any>,
      errorMessage: String,
    ) {
      when (requestType) {
        DapRequestType.LAUNCH -> runLaunchAttachSequence(errorMessage) {
          server.launch(options)
        }
        DapRequestType.ATTACH -> runLaunchAttachSequence(errorMessage) {
          server.attach(options)
        }
      }
    }

    /**
     * Disconnects without terminating the debuggee and calls handleDetached after the response.
     * The scope is cancelled even if disconnect throws.
     */
    override fun detachImpl() {
      try {
        disconnect(false, this@DapDriver::handleDetached)
      } finally {
        scope.cancel()
      }
    }

    /**
     * Sends `terminate` first, for launched sessions only. Then it disconnects unless the server
     * is already gone, asking to kill the debuggee only if no exit was seen. The scope is
     * cancelled in every case, and true is returned.
     */
    override fun destroyImpl(): Boolean {
      try {
        tryTerminate()

        if (!serverTerminated.isDone) {
          disconnect(debuggeeExitStatus.get() == null)
        }
      } finally {
        scope.cancel()
      }

      return true
    }

    /**
     * Waits on the dispatcher for at most timeout. A timeout or failure is logged only if the
     * future is still not done, and is never rethrown unless it is a control-flow exception.
     */
    private fun awaitSoftly(future: CompletableFuture<Unit>, timeout: Duration, errorMessage: String) {
      try {
        submitAndWait { withTimeout(timeout) { future.await() } }
      } catch (e: Exception) {
        e.rethrowControlFlowException()

        if (!future.isDone) {
          CidrDebuggerLog.LOG.warn(errorMessage, e)
        }
      }
    }

    private fun waitForServerTerminated() {
      // Defaults to 1000 ms when the registry key has no value.
      val timeout = Registry.intValue("cidr.debugger.dap.disconnect.timeout.ms", 1_000).milliseconds
      awaitSoftly(serverTerminated, timeout, "Error while waiting for debugger process termination")
    }

    private fun waitForDebuggingTerminated() {
      val timeout = Registry.intValue("cidr.debugger.dap.terminate.timeout.ms", 1_000).milliseconds
      awaitSoftly(debuggingTerminated, timeout, "Error while waiting for the end of debugging")
    }

    /**
     * `terminate` is sent only for launched sessions whose adapter supports it and whose debugging
     * has not already ended. A failed request is logged and the wait is skipped.
     */
    private fun tryTerminate() {
      if (myLaunchRequestType != DapRequestType.LAUNCH) {
        return
      }
      if (capabilities.value.supportsTerminateRequest != true) {
        return
      }
      if (debuggingTerminated.isDone) {
        return
      }

      try {
        submitAndWait { server.terminate(TerminateArguments()).await() }
      } catch (e: Exception) {
        e.rethrowControlFlowException()

        CidrDebuggerLog.LOG.warn("The 'terminate' request failed", e)
        return
      }

      waitForDebuggingTerminated()
    }

    /**
     * afterDisconnect runs after the disconnect response and before the wait for the server to
     * terminate. A DebuggerCommandException from the request is rewrapped as ExecutionException.
     */
    private fun disconnect(terminateDebuggee: Boolean, afterDisconnect: () -> Unit = {}) {
      try {
        submitAndWait {
          server.disconnect(DisconnectArguments().also { it.terminateDebuggee = terminateDebuggee }).await()
        }
        afterDisconnect()

        waitForServerTerminated()
      } catch (e: DebuggerCommandException) {
        throw ExecutionException(e.message, e)
      }
    }
  }
  /**
   * Thread state lives in one object and is read and written only while synchronized on it,
   * through withSynchronizedThreadsState. lsp4j calls these callbacks on the message-reading
   * thread.
   */
  internal class MyDapClient(internal val driver: DapDriver) : IDebugProtocolClient {
    // should not be used directly, use `withSynchronizedThreadsState`
    private val noDirectUseThreadsState = ThreadsState()

    /**
     * Returns the first thread in the table's iteration order, or null when the table is empty.
     */
    fun getFirstThreadOrNull() = withSynchronizedThreadsState { it.threads.values.firstOrNull() }


    fun getThreadByIdOrNull(threadId: Int) = withSynchronizedThreadsState { it.threads[threadId] }

    fun getLastStoppedThreadOrNull() = withSynchronizedThreadsState { it.lastStoppedThread }

    fun getLastStoppedThread() = getLastStoppedThreadOrNull() ?: throw ExecutionException(CidrDapBundle.message("error.cannot.retrieve.stopped.thread"))

    fun syncAndGetThreads(threads: Array<org.eclipse.lsp4j.debug.Thread>) = withSynchronizedThreadsState {
      syncThreads(it, threads)
      it.threads.values.toList()
    }

    /**
     * Adds new threads and renames known ones, keeping their state, work queue and frozen flag.
     * Threads missing from the list stay in the table. The dirty flag is cleared afterwards.
     */
    private fun syncThreads(state: ThreadsState, threads: Array<org.eclipse.lsp4j.debug.Thread>) {
      // process thread info from the new threads
      for (thread in threads) {
        val existing = state.threads[thread.id]
        if (existing == null) {
          state.threads[thread.id] = LLThread(thread.id, null, null, thread.name, thread.id.toString())
        }
        else {
          state.threads[thread.id] = LLThread(
            thread.id,
            existing.state,
            existing.workQueue,
            thread.name,
            thread.id.toString(),
            null,
            existing.isFrozen)
        }
      }
      state.dirty = false
    }

    inline fun <R> withSynchronizedThreadsState(action: (ThreadsState) -> R): R =
      synchronized(noDirectUseThreadsState) { action(noDirectUseThreadsState) }

    /**
     * Completes the serverInitialized future.
     */
    override fun initialized() {
      driver.serverInitialized.complete(Unit)
    }

    /**
     * The merge is queued on the dispatcher so it is ordered with the other event handling.
     */
    override fun capabilities(args: CapabilitiesEventArguments) {
      driver.scope.launch(driver.singleThreadDispatcher) {
        submitCapabilities(driver, this@MyDapClient, args)
      }
    }

    /**
     * Handled right away on the message thread. "exited" removes the thread and "started" adds an
     * unnamed placeholder; every reason marks the table dirty.
     */
    override fun thread(args: ThreadEventArguments) {
      withSynchronizedThreadsState {
        if (args.reason == "exited") {
          it.threads.remove(args.threadId)
        }
        else if (args.reason == "started") {
          it.threads[args.threadId] = LLThread(args.threadId, null, null, null, args.threadId.toString())
        }
        it.dirty = true
      }
    }

    override fun module(args: ModuleEventArguments) {
      driver.scope.launch(driver.singleThreadDispatcher) {
        submitModule(driver, this@MyDapClient, args)
      }
    }

    /**
     * Returns null when the table is current. Otherwise it returns a future that merges a new
     * threads answer into the table.
     */
    private fun actualizeThreads(): CompletableFuture<Void>? {
      val dirty = withSynchronizedThreadsState { it.dirty }
      if (dirty) {
        return driver.server.threads().thenAccept { response: ThreadsResponse ->
          withSynchronizedThreadsState { syncThreads(it, response.threads) }
        }
      }
      else {
        return null
      }
    }

    /**
     * The table is marked dirty first, so a threads refresh is always sent before the stop is
     * handled. With auto-continue configured, the adapter's initial "attach" stop is resumed and
     * not reported. The refresh request goes out on the message thread, before the stop handler is
     * queued.
     */
    override fun stopped(args: StoppedEventArguments) {
      withSynchronizedThreadsState { it.dirty = true }


      if (driver.myLoadedForAttach) {
        if (args.reason == "attach") {
          if (driver.configuration.isContinueAfterAttachNeeded) {
            CidrDebuggerLog.LOG.debug("Resume after initial stop on attach")
            driver.scope.launch(driver.singleThreadDispatcher) {
              resumeAfterAttach(driver)
            }
            return
          }
        }
      }

      val actualizedThreadsFuture = actualizeThreads()

      driver.scope.launch(driver.singleThreadDispatcher) {
        submitStopped(driver, this@MyDapClient, args, actualizedThreadsFuture)
      }
    }

    private suspend fun DapDriver.readReturnValue(dapFrameId: Int): CidrDapValue? {
      getReturnValueScope(dapFrameId)?.let { returnValueScope ->
        val returnValues = queryVariables(returnValueScope.variablesReference).await().variables
        return returnValues.firstOrNull()?.let {
          CidrDapValue.createFromVariable(returnValueScope.variablesReference, it, addressQualifierSupport)
        }
      }
      return null
    }

    private suspend fun DapDriver.getReturnValueScope(dapFrameId: Int): Scope? {
      val scopes = getScopes(dapFrameId)
      return findScope(scopes, "returnValue")
    }

    /**
     * Queued on the dispatcher like the other state-changing events.
     */
    override fun continued(args: ContinuedEventArguments) {
      driver.scope.launch(driver.singleThreadDispatcher) {
        submitContinued(driver)
      }
    }

    /**
     * Completes debuggingTerminated, which tryTerminate waits on, and asks the handler to end the
     * session.
     */
    override fun terminated(args: TerminatedEventArguments?) {
      driver.debuggingTerminated.complete(Unit)
      driver.myHandler.handleDebugSessionStopRequested()
    }

    /**
     * Only "changed" events are handled. The modification counter is read here, on the message
     * thread, before queuing. Any local update in between then makes the queued event stale.
     */
    override fun breakpoint(args: BreakpointEventArguments) {
      val breakpointId = args.breakpoint.id ?: return
      if (args.reason == "changed") {
        val modCounter = driver.breakpointsManager.getModificationCounter(breakpointId)
        val modCountBeforeSubmit = modCounter.get()

        driver.scope.launch(driver.singleThreadDispatcher) {
          submitBreakpoint(driver, breakpointId, modCounter, modCountBeforeSubmit, args, this@MyDapClient)
        }
      }
    }

    override fun process(args: ProcessEventArguments) {

    }

    /**
     * The exit status and debuggingTerminated are set at once, so destroyImpl sees them even
     * before the queued handler runs.
     */
    override fun exited(args: ExitedEventArguments) {
      val exitStatus = ExitStatus(args.exitCode)
      driver.debuggeeExitStatus.set(exitStatus)
      driver.debuggingTerminated.complete(Unit)
      driver.scope.launch(driver.singleThreadDispatcher) {
        submitExited(driver, exitStatus)
      }
    }
    /**
     * A null or unknown category is only logged at debug level. "telemetry" goes to the trace log,
     * and "important" becomes an info notification.
     */
    override fun output(args: OutputEventArguments) {
      when (val category = args.category) {
        "stderr" -> driver.handleTargetOutput(args.output, ProcessOutputTypes.STDERR)
        "stdout" -> driver.handleTargetOutput(args.output, ProcessOutputTypes.STDOUT)
        "console" -> driver.handleDebuggerOutput(args.output, ProcessOutputTypes.STDOUT)
        "important" -> driver.myHandler.handleNotification(args.output, NotificationType.INFO)
        "telemetry" -> driver.thisLogger().trace(args.output)
        else -> driver.thisLogger().debug("Unknown output category '$category': ${args.output}")
      }
    }

    override fun progressStart(args: ProgressStartEventArguments) { /* not implemented */ }
    override fun progressUpdate(args: ProgressUpdateEventArguments) { /* not implemented */ }
    override fun progressEnd(args: ProgressEndEventArguments) { /* not implemented */ }

    /**
     * Starts the adapter's requested command in a PTY with the given working directory and only
     * the given environment. Console mode is turned off when terminal emulation is wanted and
     * supported. On any failure, the user is notified, the target is reported terminated with an
     * unknown status, and a response without a process id is still returned.
     */
    override fun runInTerminal(args: RunInTerminalRequestArguments): CompletableFuture<RunInTerminalResponse> {
      var consolePipedStream: PipedInputStream? = null
      try {
        val commandLine = PtyCommandLine(args.args.toList())
        if (driver.configuration.emulateTerminal() && driver.configuration.supportsTerminalEmulation())
          commandLine.withConsoleMode(false)
        commandLine.withWorkingDirectory(Path.of(args.cwd))
        commandLine.withEnvironment(args.env)
        commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.NONE)

        // PTY reader options are used so the terminal output is read as a PTY stream.
        val processHandler = object : KillableProcessHandler(commandLine) {
          override fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options.forTerminalPtyProcess()
        }
        // Stop the inferior together with the debug adapter process
        driver.processHandler.addProcessListener(object : ProcessListener {
          override fun processTerminated(event: ProcessEvent) {
            processHandler.destroyProcess()
          }
        })
        // Terminal output is passed on as the debuggee's own output.
        processHandler.addProcessListener(object : ProcessListener {
          override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            driver.handleTargetOutput(event.text, outputType)
          }
        })
        // The pipe buffer and the read buffer share this size, 4096 bytes.
        val pipeSize = 4096
        val stdinBuffer = PipedInputStream(pipeSize)
        consolePipedStream = stdinBuffer
        // After connecting, bytes written to myInferiorStdin can be read from stdinBuffer.
        stdinBuffer.connect(driver.myInferiorStdin as PipedOutputStream)
        // Pump console input into the inferior's stdin
        driver.getInferiorInputReaderExecutor().submit {
          val buf = ByteArray(pipeSize)
          try {
            // Each chunk is written and flushed to the terminal process. An
            // InterruptedIOException, such as one from shutdownNow, ends the loop quietly, while
            // other I/O errors are logged first. End of stream (-1) also ends it.
            while (true) {
              val read = try {
                stdinBuffer.read(buf)
              }
              catch (e: IOException) {
                when (e) {
                  is InterruptedIOException -> {}
                  else -> CidrDebuggerLog.LOG.warn("Failed to read console input", e)
                }
                break
              }
              val n = read
              if (n == -1) break
              try {
                processHandler.processInput.write(buf, 0, n)
                processHandler.processInput.flush()
              }
              catch (e: IOException) {
                when (e) {
                  is InterruptedIOException -> {}
                  else -> CidrDebuggerLog.LOG.warn("Failed to write console input to inferior", e)
                }
                break
              }
            }
          }
          finally {
            // The pipe is closed however the loop ends.
            stdinBuffer.close()
          }
        }
        // Notification starts only after all listeners are attached, so no output is missed. The
        // real process id is returned to the adapter.
        processHandler.startNotify()
        val pid = processHandler.process.pid()
        return CompletableFuture.completedFuture(RunInTerminalResponse().also {
          it.processId = pid.toInt()
        })
      }
      catch (e: Exception) {
        consolePipedStream?.close()
        CidrDebuggerLog.LOG.warn("Failed to handle runInTerminal request", e)
        driver.myHandler.handleNotification(CidrDapBundle.message("error.failed.to.run.in.terminal"), NotificationType.ERROR)
        driver.myHandler.handleTargetTerminated(ExitStatus.UNKNOWN)
        return CompletableFuture.completedFuture(RunInTerminalResponse())
      }
    }

    private fun actualizeThreads(response: ThreadsResponse) {
      synchronized(noDirectUseThreadsState) {
        syncThreads(noDirectUseThreadsState, response.threads)
      }
    }
  }

  /** Caches the results of bootstrap method linkage per cell. */
  private class Linkage(private val value: Any?, private val error: LinkageError?) {
    fun getOrRethrow(): Any? {
      if (error != null) throw error
      return value
    }

    companion object {
      val cells: AtomicReferenceArray<Linkage?> = AtomicReferenceArray(3)

      fun failure(thrown: ReflectiveOperationException): LinkageError {
        if (thrown.cause is LinkageError) return thrown.cause as LinkageError

        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
        if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
        if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
        error.initCause(if (thrown.cause != null) thrown.cause else thrown)
        return error
      }

      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        }
        catch (outer: Error) {
          throw outer
        }
        catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          val callSite = bootstrap.invokeWithArguments(*arguments) as? CallSite ?: throw ClassCastException()
          if (callSite.target.type() != arguments[2]) throw WrongMethodTypeException()
          return callSite
        }
        catch (outer: Error) {
          throw outer
        }
        catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage? {
        cells.compareAndSet(cell, null, Linkage(value, error))
        return cells.get(cell)
      }

      fun pass(thrown: Throwable): RuntimeException = throw thrown
    }
  }
}
