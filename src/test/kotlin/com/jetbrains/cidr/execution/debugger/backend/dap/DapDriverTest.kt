/*
 * Runs DapDriver against a debug adapter that lsp4j serves in-process on a loopback socket. The
 * adapter answers with fixed data, records the launch arguments and every setBreakpoints request,
 * and pushes events through its client proxy. Events collects the driver's callbacks in queues
 * that each test polls with a 5 s timeout. Each test first calls startDriver, then
 * loadForLaunch(...).start() before any other request; stop destroys the driver's process after
 * each test.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.execution.Installer
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrEvaluationException
import com.jetbrains.cidr.execution.debugger.CidrStackFrame
import com.jetbrains.cidr.execution.debugger.computeValueData
import com.jetbrains.cidr.execution.debugger.evaluate
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.CidrDebuggerHexdumpDataProvider
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData
import com.jetbrains.cidr.execution.debugger.memory.hexdump.AbstractHexdumpDataProvider
import kotlinx.coroutines.runBlocking
import com.jetbrains.cidr.execution.debugger.memory.toRange
import org.eclipse.lsp4j.debug.Breakpoint
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.EvaluateResponse
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.Message
import org.eclipse.lsp4j.debug.ReadMemoryArguments
import org.eclipse.lsp4j.debug.ReadMemoryResponse
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.SetBreakpointsResponse
import org.eclipse.lsp4j.debug.Source
import org.eclipse.lsp4j.debug.StackFrame
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StackTraceResponse
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.Thread
import org.eclipse.lsp4j.debug.ThreadsResponse
import org.eclipse.lsp4j.debug.Variable
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.VariablesResponse
import org.eclipse.lsp4j.debug.launch.DSPLauncher
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Drives [DapDriver] against a debug adapter played in-process by lsp4j over a loopback socket.
 */
class DapDriverTest {
  /** The adapter: answers what the driver asks and keeps what it was sent. */
  private class FakeAdapter : IDebugProtocolServer {
    /**
     * Set by startDriver once the socket is accepted; events such as stopped, output and exited
     * are sent through it, and any use before that throws.
     */
    lateinit var client: IDebugProtocolClient
    /**
     * Completes with the arguments of the first launch; later launches would not change it.
     */
    val launched = CompletableFuture<Map<String, Any>>()
    /**
     * A thread-safe list, because requests arrive on lsp4j's listener thread while the test reads
     * the list.
     */
    val sentBreakpoints = CopyOnWriteArrayList<SetBreakpointsArguments>()
    /**
     * Adapter breakpoint ids count up from 100 across every setBreakpoints call, so a breakpoint
     * sent again gets a new id.
     */
    private val nextId = AtomicInteger(100)

    override fun initialize(args: InitializeRequestArguments): CompletableFuture<Capabilities> {
      // The initialized event is sent from a pool thread instead of from inside this handler. The
      // capability tells the driver to end configuration with configurationDone.
      CompletableFuture.runAsync { client.initialized() }
      return CompletableFuture.completedFuture(Capabilities().apply { supportsConfigurationDoneRequest = true })
    }

    override fun launch(args: Map<String, Any>): CompletableFuture<Void> {
      launched.complete(args)
      return CompletableFuture.completedFuture(null)
    }

    override fun configurationDone(args: ConfigurationDoneArguments?): CompletableFuture<Void> = CompletableFuture.completedFuture(null)

    override fun disconnect(args: DisconnectArguments?): CompletableFuture<Void> = CompletableFuture.completedFuture(null)

    /**
     * Each request is recorded. Every breakpoint sent is answered as verified, at its requested
     * line, in the request's source, at address 0x1000.
     */
    override fun setBreakpoints(args: SetBreakpointsArguments): CompletableFuture<SetBreakpointsResponse> {
      sentBreakpoints.add(args)
      return CompletableFuture.completedFuture(SetBreakpointsResponse().apply {
        breakpoints = args.breakpoints.map { sent ->
          Breakpoint().apply {
            id = nextId.getAndIncrement()
            isVerified = true
            line = sent.line
            source = Source().apply { path = args.source.path }
            instructionReference = "0x1000"
          }
        }.toTypedArray()
      })
    }

    /**
     * The program always has one thread, id 7.
     */
    override fun threads(): CompletableFuture<ThreadsResponse> = CompletableFuture.completedFuture(ThreadsResponse().apply {
      threads = arrayOf(Thread().apply { id = 7; name = "main" })
    })

    // The stack holds one frame: a request below it gets none.
    override fun stackTrace(args: StackTraceArguments): CompletableFuture<StackTraceResponse> =
      CompletableFuture.completedFuture(StackTraceResponse().apply {
        // A missing startFrame counts as 0. Any request starting below the top frame gets an empty
        // stack, which the driver reports as an invalid frame.
        stackFrames = if ((args.startFrame ?: 0) > 0) arrayOf() else arrayOf(StackFrame().apply {
          id = 1; name = "main"; line = 12; instructionPointerReference = "0x1004"
          source = Source().apply { path = "/build/src/main.c" }
        })
      })

    /**
     * "list" and "big" return values with children (references 5 and 6). "ptr" returns a bare hex
     * pointer. "fmt" fails with a message template in the error body, and any other expression
     * fails with a plain message.
     */
    override fun evaluate(args: EvaluateArguments): CompletableFuture<EvaluateResponse> =
      if (args.expression == "list") CompletableFuture.completedFuture(EvaluateResponse().apply { result = "{...}"; variablesReference = 5 })
      else if (args.expression == "big") CompletableFuture.completedFuture(EvaluateResponse().apply { result = "{...}"; variablesReference = 6 })
      else if (args.expression == "ptr") CompletableFuture.completedFuture(EvaluateResponse().apply { result = "0x0000000000002000" })
      else if (args.expression == "fmt") CompletableFuture.failedFuture(ResponseErrorException(ResponseError(3, "evaluate failed",
        mapOf("error" to Message().apply { format = "no symbol \"{name}\""; variables = mapOf("name" to "fmt") }))))
      else CompletableFuture.failedFuture(ResponseErrorException(ResponseError(1, "no symbol \"${args.expression}\" in current context", null)))

    // This adapter pages only the 150 children of "big": another request with a count fails.
    override fun variables(args: VariablesArguments): CompletableFuture<VariablesResponse> =
      if (args.variablesReference == 6) CompletableFuture.completedFuture(VariablesResponse().apply {
        // A page of "big"'s 150 children from start, capped at 150: for example start 100 with
        // count 100 yields [100]…[149].
        variables = (args.start until minOf(150, args.start + args.count)).map { i -> Variable().apply { name = "[$i]"; value = "$i" } }.toTypedArray()
      })
      else if (args.count != null) CompletableFuture.failedFuture(ResponseErrorException(ResponseError(2, "paging not supported", null)))
      else CompletableFuture.completedFuture(VariablesResponse().apply {
        // Without paging, any other reference gets three children [0]…[2], each with no children
        // of its own.
        variables = Array(3) { i -> Variable().apply { name = "[$i]"; value = "$i"; variablesReference = 0 } }
      })

    /**
     * Memory at 0x2000 is partly readable; any other address returns count bytes, all 9.
     */
    override fun readMemory(args: ReadMemoryArguments): CompletableFuture<ReadMemoryResponse> =
      CompletableFuture.completedFuture(ReadMemoryResponse().apply {
        // The first 2 bytes are readable, the next 2 are not, then the rest is readable.
        if (args.memoryReference == "0x2000") {
          // Two bytes, then two bytes reported unreadable; the driver has to resume its read past
          // them.
          data = Base64.getEncoder().encodeToString(byteArrayOf(1, 2)); unreadableBytes = 2
        }
        else {
          data = Base64.getEncoder().encodeToString(ByteArray(args.count) { 9 })
        }
      })
  }

  /**
   * Turns the driver's callbacks into queues that the tests poll with timeouts.
   */
  private class Events : DebuggerDriver.Handler {
    val breakpointHits = LinkedBlockingQueue<Pair<Int, DebuggerDriver.StopPlace>>()

    override fun handleBreakpoint(place: DebuggerDriver.StopPlace, breakpointId: Int) {
      // Keeps the driver's codepoint id together with the stop place.
      breakpointHits.add(breakpointId to place)
    }

    val output = LinkedBlockingQueue<String>()

    override fun handleTargetOutput(text: String, type: com.intellij.openapi.util.Key<*>) {
      // Target output is prefixed with its output type's name, so stderr text arrives as "stderr:
      // …".
      output.add("$type: $text")
    }

    override fun handleDebuggerOutput(text: String, type: com.intellij.openapi.util.Key<*>) {
      // Debugger output gets a fixed "debugger" prefix, so it can be told apart from the program's
      // own streams.
      output.add("debugger: $text")
    }

    val terminations = LinkedBlockingQueue<DebuggerDriver.ExitStatus>()

    override fun handleTargetTerminated(exitStatus: DebuggerDriver.ExitStatus) {
      terminations.add(exitStatus)
    }
  }

  /**
   * A launch-type configuration for an adapter named "test-adapter", reached over TCP on the given
   * port.
   */
  private class Configuration(project: com.intellij.openapi.project.Project, private val port: Int)
    : DapDriverConfiguration(project, "test-adapter", false, false, DapRequestType.LAUNCH) {
    /**
     * Launch options hold only the program path, which the first test compares with the adapter's
     * launch arguments.
     */
    override fun getDapLaunchOptions(inferiorCmd: GeneralCommandLine): Map<String, Any> = mapOf("program" to inferiorCmd.exePath)
    override fun getDapAttachOptions(pid: Int): Map<String, Any> = mapOf("pid" to pid)
    override fun getDapAttachOptions(inferiorCmd: GeneralCommandLine): Map<String, Any> = mapOf("program" to inferiorCmd.exePath)
    // The adapter runs in the test; the driver still needs a process of its own to watch.
    override fun createDriverCommandLine(driver: DebuggerDriver, architectureType: ArchitectureType) = GeneralCommandLine("sleep", "60")
    /**
     * The driver connects to the server socket opened in startDriver.
     */
    override fun getCommunicationMethod(): DapCommunicationMethod = DapCommunicationMethod.Tcp(port)
  }

  private val adapter = FakeAdapter()
  private val events = Events()
  /**
   * Kept so stop can destroy the driver's process; it stays null if startDriver never ran.
   */
  private var driver: DapDriver? = null

  private fun startDriver(dir: Path): DapDriver {
    // The connect timeout is raised to 10 s before the driver connects.
    System.setProperty("cidr.debugger.dap.tcp.connect.timeout.ms", "10000")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Port 0 picks a free port; the backlog is 1 and only loopback connections are accepted.
    val serverSocket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    // accept runs on another thread, so the driver constructed below can connect to it.
    CompletableFuture.runAsync {
      val socket = serverSocket.accept()
      val launcher = DSPLauncher.createServerLauncher(adapter, socket.getInputStream(), socket.getOutputStream())
      // The client proxy must be set before the adapter handles initialize, which uses it.
      adapter.client = launcher.remoteProxy
      launcher.startListening()
    }
    // The new driver is remembered for stop before it is returned.
    return DapDriver(events, Configuration(project, serverSocket.localPort), ArchitectureType.X86_64).also { driver = it }
  }

  /**
   * Installing yields a command line for the program, whose file is that path.
   */
  private fun installer(program: String) = object : Installer {
    override fun install() = GeneralCommandLine(program)
    override fun getExecutableFile() = java.io.File(program)
  }

  /** A debug process of a suspended session, over the started driver. */
  private fun debugProcess(driver: DapDriver): CidrDebugProcess {
    // project and debugProcess throw, so any code path that reaches them fails loudly.
    val session = object : XDebugSession {
      override val project get() = throw UnsupportedOperationException()
      override val debugProcess get() = throw UnsupportedOperationException()
      override fun isSuspended() = true
      override fun isStopped() = false
      override fun getCurrentStackFrame() = null
      override fun getCurrentPosition() = null
      override fun getSessionName() = "test"
    }
    val process = object : CidrDebugProcess(session) {
      // driverStarted in the initializer binds the driver to the process as soon as it exists.
      init { driverStarted(driver) }
    }
    return process
  }

  @AfterEach
  fun stop() {
    // Ends the driver's process; nothing happens if no driver was started.
    driver?.processHandler?.destroyProcess()
  }

  @Test
  fun `launch sends the options, breakpoints and stops go through the path mapping`(@TempDir dir: Path) {
    val driver = startDriver(dir)
    // Adapter paths under /build/src and IDE paths under /home/me/src are translated into each
    // other in both directions.
    driver.addPathMapping(0, "/build/src", "/home/me/src")
    // Set before the adapter is configured: kept, then sent with the configuration.
    val early = driver.addBreakpoint("/home/me/src/main.c", 12, null, false)
    // Before configuration nothing has been sent, so the breakpoint has no locations yet.
    assertTrue(early.breakpointLocations.isEmpty())

    driver.loadForLaunch(installer("/home/me/a.out"), null).start()
    // get waits up to 5 s for the launch request.
    assertEquals(mapOf("program" to "/home/me/a.out"), adapter.launched.get(5, TimeUnit.SECONDS))
    // The early breakpoint went out with the configuration, under its adapter path.
    assertEquals("/build/src/main.c", adapter.sentBreakpoints.first().source.path)

    // Once configured, a breakpoint is sent at once and resolved to the IDE path.
    val added = driver.addBreakpoint("/home/me/src/util.c", 3, "i > 2", false)
    val location = added.breakpointLocations.single()
    // The adapter's path comes back translated to the IDE path.
    assertEquals("/home/me/src/util.c", location.fileLocation!!.path)
    // The address comes from the adapter's instruction reference.
    assertEquals(Address.fromUnsignedLong(0x1000), location.address)
    assertEquals("i > 2", adapter.sentBreakpoints.last().breakpoints.single().condition)

    // The adapter stops on util.c's breakpoint (its id 101; main.c's is 100): the driver reports that codepoint.
    adapter.client.stopped(StoppedEventArguments().apply { reason = "breakpoint"; threadId = 7; hitBreakpointIds = arrayOf(101) })
    // poll returns null after 5 s without a hit, and !! then fails the test.
    val (codepointId, place) = events.breakpointHits.poll(5, TimeUnit.SECONDS)!!
    assertEquals(added.breakpoint.id, codepointId)
    assertEquals("/home/me/src/main.c", place.frame.file)
    assertEquals(11, place.frame.line)

    // The protocol replaces a file's breakpoints as a whole: removing one sends the file's others again.
    val second = driver.addBreakpoint("/home/me/src/util.c", 9, null, false)
    // Adding a second breakpoint to util.c sends both of the file's lines, 3 and 9.
    assertEquals(listOf(3, 9), adapter.sentBreakpoints.last().breakpoints.map { it.line })
    driver.removeCodepoints(listOf(added.breakpoint.id))
    // The removal request names the file under its adapter path.
    assertEquals("/build/src/util.c", adapter.sentBreakpoints.last().source.path)
    assertEquals(listOf(9), adapter.sentBreakpoints.last().breakpoints.map { it.line })
    assertEquals(second.breakpoint.id, second.breakpointLocations.single().id.toInt())
  }

  @Test
  fun `adapter errors and partly unreadable memory`(@TempDir dir: Path) {
    val driver = startDriver(dir)
    driver.loadForLaunch(installer("a.out"), null).start()
    // The adapter's thread 7 comes back as a Long id.
    assertEquals(listOf(7L), driver.threads.map { it.id })

    val error = assertThrows<DebuggerCommandException> { driver.evaluate(7L, 0, "nope", null) }
    // An adapter error without a template keeps its message unchanged.
    assertEquals("no symbol \"nope\" in current context", error.message)
    // An error with a message template is shown filled in.
    assertEquals("no symbol \"fmt\"", assertThrows<DebuggerCommandException> { driver.evaluate(7L, 0, "fmt", null) }.message)

    // Without a known child count, a failed first page is read again without paging, as the whole list.
    val children = driver.getVariableChildren(driver.evaluate(7L, 0, "list", null), 0, 2)
    assertEquals(listOf("[0]", "[1]", "[2]"), children.list.map { it.name })
    assertEquals(false, children.hasMore)

    // 2 bytes read, 2 skipped as unreadable, the remaining 4 read from the next address.
    val hunks = driver.dumpMemory(Address.fromUnsignedLong(0x2000).toRange(8))
    // Reading 8 bytes from 0x2000: 2 bytes come back and 2 are unreadable, so the next read starts
    // at 0x2004 for the remaining 4. Each readable run becomes its own hunk, and the unreadable
    // gap is left out.
    assertEquals(listOf(0x2000L to 2, 0x2004L to 4), hunks.map { it.range.start.unsignedLongValue to it.bytes.size })
    // A frame below the stack's one frame is an invalid frame.
    assertThrows<com.intellij.execution.ExecutionException> { driver.evaluate(7L, 3, "x", null) }

    // Output goes by category: the program's streams to the target output, "console" to the debugger's.
    adapter.client.output(OutputEventArguments().apply { category = "stderr"; output = "oops" })
    // The category decides the channel: "stderr" goes to target output, "console" to debugger
    // output.
    adapter.client.output(OutputEventArguments().apply { category = "console"; output = "loaded" })
    // The two events arrive in the order the adapter sent them.
    assertEquals("stderr: oops", events.output.poll(5, TimeUnit.SECONDS))
    assertEquals("debugger: loaded", events.output.poll(5, TimeUnit.SECONDS))
    adapter.client.exited(ExitedEventArguments().apply { exitCode = 3 })
    // The adapter's exit code 3 reaches the driver as the exit status.
    assertEquals(3, events.terminations.poll(5, TimeUnit.SECONDS)!!.exitCode)
  }

  @Test
  fun `the hex dump of a debug process loads the adapter's memory`(@TempDir dir: Path) {
    val driver = startDriver(dir)
    driver.loadForLaunch(installer("a.out"), null).start()
    // A suspended debug process bound to this driver, as the hex dump provider needs.
    val process = debugProcess(driver)
    // The memory view's data is loaded through the process's hex dump provider.
    val memory = CidrMemoryData(CidrDebuggerHexdumpDataProvider(process))

    // The view asks for the 256-byte block around 0x2001; the adapter gives 2 bytes at 0x2000, then 2 unreadable ones.
    val region = runBlocking { memory.getOrFetchRangeForAddress(this, Address.fromUnsignedLong(0x2001)).awaitCompleted() }
    // The casts fail unless the region loaded and holds byte data.
    val block = (region as CidrMemoryData.DataRegion.Completed.Loaded).data as AbstractHexdumpDataProvider.ByteData
    // The block covers only the 2 readable bytes at 0x2000; the unreadable tail is not part of it.
    assertEquals(Address.fromUnsignedLong(0x2000).toRange(2), block.range)
    // These are the adapter's first two bytes.
    assertEquals(listOf<Byte>(1, 2), block.bytes)
    // a row of the block shares its bytes
    assertEquals(listOf<Byte?>(1), block.subRange(Address.fromUnsignedLong(0x2000).toRange(1)).entries.map { it.value })
  }

  @Test
  fun `a value's children are fetched page by page`(@TempDir dir: Path) {
    val driver = startDriver(dir)
    driver.loadForLaunch(installer("a.out"), null).start()
    // The thread list is requested and its answer unused; evaluation in thread 7 follows a threads
    // request here, as it does in the error test.
    driver.threads
    // "big" evaluates to reference 6, whose 150 children are served in pages.
    val value = CidrPhysicalValue(debugProcess(driver), driver.evaluate(7L, 0, "big", null), null)
    val names = CompletableFuture<List<String>>()
    // The future completes with the names of the first batch; a later batch could not change it.
    // An error message fails the future.
    value.computeChildren(object : XCompositeNode {
      override fun addChildren(children: XValueChildrenList, last: Boolean) { names.complete((0 until children.size()).map(children::getName)) }
      override fun setErrorMessage(errorMessage: String) { names.completeExceptionally(AssertionError(errorMessage)) }
    })
    // All 150 children arrive in that first batch, so the driver paged through the whole list
    // before passing it on.
    assertEquals((0 until 150).map { "[$it]" }, names.get(5, TimeUnit.SECONDS))
  }

  @Test
  fun `go to address evaluates the expression in the frame and takes the pointer's address`(@TempDir dir: Path) {
    val driver = startDriver(dir)
    driver.loadForLaunch(installer("a.out"), null).start()
    // The process wraps the driver that frames and evaluation will use.
    val process = debugProcess(driver)
    // The adapter numbers its first breakpoint 100.
    driver.addBreakpoint("/build/src/main.c", 12, null, false)
    adapter.client.stopped(StoppedEventArguments().apply { reason = "breakpoint"; threadId = 7; hitBreakpointIds = arrayOf(100) })
    // The stop place supplies the thread and frame in which the expression is evaluated.
    val (_, place) = events.breakpointHits.poll(5, TimeUnit.SECONDS)!!
    val frame = CidrStackFrame(process, place.thread, place.frame)

    runBlocking {
      // "ptr" evaluates to a bare hex result, which is read as the pointer address 0x2000.
      val data = evaluate(frame.evaluator, XExpressionImpl.fromText("ptr"), null).computeValueData()
      assertEquals(Address.fromUnsignedLong(0x2000), data.pointerAddress)
      // An adapter error during evaluation reaches the caller as CidrEvaluationException.
      assertTrue(runCatching { evaluate(frame.evaluator, XExpressionImpl.fromText("nope"), null) }.exceptionOrNull() is CidrEvaluationException)
    }
  }
}
