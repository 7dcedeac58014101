package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.diagnostic.rethrowControlFlowException
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.Expirable
import com.intellij.openapi.util.Key
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.ConcurrencyUtil
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandExpiredException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLModule
import com.jetbrains.cidr.execution.debugger.backend.LLRegisterSet
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.BreakpointsManager
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.features.AddressQualifierSupport
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.LocalHost
import java.io.IOException
import java.io.OutputStream
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.Module
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.messages.Message
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

@ApiStatus.Internal
open class DapDriver(
    handler: DebuggerDriver.Handler,
    private val configuration: DapDriverConfiguration,
    val architectureType: ArchitectureType
) : DebuggerDriver(handler) {
    private val myLock = Object()

    private val codepointIdSequence: AtomicInteger = AtomicInteger()

    private val processHandler: BaseProcessHandler<*>

    private var connection: DapConnection? = null

    private val scope: CoroutineScope
    /**
     * Limits execution to one coroutine at a time on the shared Default pool, without a dedicated
     * thread.
     */
    private val singleThreadDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    @Volatile
    private var expirable: Expirable? = null

    private val client: MyDapClient = MyDapClient(this)

    /**
     * Server proxy used to communicate with the DAP server.
     */
    val server: IDebugProtocolServer

    private val serverTerminated: CompletableFuture<Unit> = CompletableFuture()

    private val serverInitialized: CompletableFuture<Unit> = CompletableFuture()
    private val debuggingTerminated: CompletableFuture<Unit> = CompletableFuture()

    private val debuggeeExitStatus: AtomicReference<DebuggerDriver.ExitStatus> = AtomicReference()

    /**
     * Starts from an empty Capabilities, so every capability check returns false until the server
     * reports capabilities.
     */
    private val capabilities: MutableStateFlow<Capabilities> = MutableStateFlow(Capabilities())

    val executor: ExecutorService

    private var variablesFilteringEnabled: Boolean = false

    private val breakpointsManager: BreakpointsManager

    private val codepoints: MutableMap<Int, CidrDapBreakpoint> = LinkedHashMap()

    private var cachedModules: AtomicReference<Map<String, Module>> = AtomicReference<Map<String, Module>>()

    private val myRegisterSets: AtomicReference<List<LLRegisterSet>> = AtomicReference()

    private val myInferiorStdin: MyInferiorStdin = MyInferiorStdin(handler)

    @Volatile
    private var myInputReaderExecutor: ExecutorService? = null

    private val myPathMapper: DapPathMapper = DapPathMapper()

    @Volatile
    private var myLoadedForAttach: Boolean = false

    @Volatile
    private var myLaunchRequestType: DapRequestType = DapRequestType.LAUNCH

    private val loadedModuleById: ConcurrentHashMap<String, LLModule> = ConcurrentHashMap()

    init {
        // Child scope, so cancelling the project-level DAP scope also cancels this driver's jobs.
        this.scope = CidrDapScopeProvider.getScope(configuration.project).childScope("DapDriver")
        // One thread consumes incoming DAP messages, so responses and events are handled in
        // arrival order.
        this.executor = ConcurrencyUtil.newSingleThreadExecutor(configuration.debugProcessName + ": DapMessageReceiver")
        this.processHandler = createDebugProcessHandler(
            configuration.createDriverCommandLine(this, architectureType),
            configuration
        )
        processHandler.addProcessListener(DapProcessListener(this))

        try {
            this.connection = getDapConnection()
        } catch (e: IOException) {
            CidrDebuggerLog.LOG.warn("Failed to connect to DAP server", e)
            // Clean up the process handler if the connection could not be created
            processHandler.startNotify()
            processHandler.destroyProcess()
            processHandler.waitFor(2000)

            val details = e.message
            // A null or blank IOException message falls back to the generic text, so the user
            // never sees an empty details slot.
            if (details == null || details.isBlank()) {
                throw ExecutionException(CidrDapBundle.message("error.failed.to.connect.to.dap.server"), e)
            }
            throw ExecutionException(CidrDapBundle.message("error.failed.to.connect.to.dap.server.details", details), e)
        }
        if (configuration.communicationMethod is DapCommunicationMethod.Tcp) {
            configureOutputLogging()
        }

        val launcher = CidrDebugLauncherBuilder()
            .setLocalService(client)
            .setRemoteInterface(IDebugProtocolServer::class.java)
            .setExecutorService(executor)
            .setInput(this.connection!!.responseStream)
            .setOutput(this.connection!!.requestStream)
            .wrapMessages({ consumer: MessageConsumer ->
                MessageConsumer { message: Message ->
                    if (CidrDebuggerLog.LOG.isDebugEnabled()) {
                        // runInTerminal is the one request the server sends to the client, so that
                        // request counts as incoming and its response as outgoing. Every other
                        // request goes out, every other response comes in, and events also come
                        // in.
                        val direction = when (message) {
                            is RequestMessage -> if (message.getParams() is RunInTerminalRequestArguments)
                                "in" else "out"
                            is ResponseMessage -> if (message.getResult() is RunInTerminalResponse)
                                "out" else "in"
                            else -> "in"
                        }
                        // trim drops the trailing newline so each message fits on one log line.
                        CidrDebuggerLog.LOG.debug("$direction: ${message.toString().trim()}")
                    }
                    consumer.consume(message)
                }
            })
            .create()
        this.server = launcher.getRemoteProxy()
        this.breakpointsManager = BreakpointsManager(this.server)

        val serverListenerTerminated: Future<*> = launcher.startListening()
        // UNDISPATCHED runs the listener job on the constructor's thread up to its first
        // suspension, so it is already attached when the constructor returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            DapServerListenerJob(serverListenerTerminated, this@DapDriver).run()
        }
    }

    /**
     * Non-null only when a subclass also implements AddressQualifierSupport.
     */
    internal val addressQualifierSupport: AddressQualifierSupport?
        get() = this as? AddressQualifierSupport

    open override fun getProcessInput(): OutputStream? {
        return myInferiorStdin
    }

    open override fun supportsRegisters(): Boolean {
        return true
    }

    open override fun supportsWatchpoints(): Boolean {
        // The capability flag is nullable, and an absent value counts as unsupported.
        return capabilities.value.supportsDataBreakpoints == true
    }

    open override fun supportsWatchpointLifetime(): Boolean {
        return false
    }

    open override fun isWatchpointValueValidOnlyWhileSuspended(): Boolean {
        return true
    }

    open override fun supportsCommandCancellation(): Boolean {
        return configuration.allowRequestCancellation
    }

    private fun configureOutputLogging() {
        processHandler.addProcessListener(object : ProcessListener {
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                // Only stdout and stderr are logged, and every other output type is dropped.
                val stream = when (outputType) {
                    ProcessOutputTypes.STDOUT -> "stdout"
                    ProcessOutputTypes.STDERR -> "stderr"
                    else -> null
                } ?: return
                // Produces a prefix such as "DAP debugger pid=1234", or plain "DAP debugger" while
                // no pid is known.
                val dapProcessPrefix = if (getDebuggerPid() != null) "DAP debugger pid=" + getDebuggerPid() else "DAP debugger"
                CidrDebuggerLog.LOG.debug("$dapProcessPrefix $stream: ${event.text.trim()}")
            }
        })
    }

    @Throws(ExecutionException::class)
    private fun initializeDapServer() {
        try {
            val requestArgs = InitializeRequestArguments().also {
                val appInfo = ApplicationNamesInfo.getInstance()
                it.clientID = appInfo.scriptName
                it.clientName = appInfo.fullProductNameWithEdition
                it.adapterID = configuration.adapterId
                // "path" asks the adapter for native file paths rather than URIs.
                it.pathFormat = "path"
                // Sends only the language code, for example "en" for an English default locale.
                it.locale = Locale.getDefault().language
                it.supportsVariableType = true
                it.supportsVariablePaging = true
                // All line and column numbers exchanged with the server are 1-based.
                it.linesStartAt1 = true
                it.columnsStartAt1 = true
                it.supportsRunInTerminalRequest = true
            }

            // Blocks until the initialize response arrives. The follow-up work then runs on the
            // single-thread dispatcher, so it is serialized with other work queued there.
            val asyncResult = server.initialize(requestArgs).getWithErrorHandlingBlocking(processHandler)
            runBlockingCancellable {
                try {
                    val asyncJob = scope.async(singleThreadDispatcher) {
                        initializeDapServerSubmitAndWait(asyncResult)
                    }
                    asyncJob.await()
                } catch (e: Exception) {
                    // Control-flow exceptions pass through unchanged. Other exceptions are
                    // converted to a driver exception when prepareDebuggerDriverException returns
                    // one, and are rethrown as they are otherwise.
                    rethrowControlFlowException(e)
                    val prepared = prepareDebuggerDriverException(e)
                    if (prepared != null) throw prepared
                    throw e
                }
            }
        } catch (e: Exception) {
            CidrDebuggerLog.LOG.warn("Failed to initialize DAP server", e)

            // The cause is not attached here, so the log entry above is the only place the
            // original failure is kept.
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
        // The volatile field is read once, so the null check and isExpired act on the same object.
        // A null expirable never expires.
        val expirable = this.expirable
        if (expirable != null) {
            if (expirable.isExpired()) {
                // onExpired runs before the exception is thrown, so callers can release pending
                // state first.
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

    @TestOnly
    fun receiveCapabilitiesEventInTests(capabilities: Capabilities) {
        val eventArguments = CapabilitiesEventArguments().also {
            it.capabilities = capabilities
        }
        // Goes through the same client handler as a real capabilities event from the server.
        client.capabilities(eventArguments)
    }

    companion object {
        private const val SCOPE_PRESENTATION_HINT_RETURN_VALUE = "returnValue"
    }
}
