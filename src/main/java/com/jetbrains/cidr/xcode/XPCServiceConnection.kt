/*
 * Launches a helper binary from the IDE's bin directory with a fresh UUID and makes sure a launchd
 * agent for the bridge service is registered. It then asks a BridgeClient for the XPC endpoint
 * stored under that UUID and opens an NSXPCConnection to it, keeping the remote proxy in service.
 * Callers use invokeService directly, or getValue, which passes a native reply callback and
 * suspends until the reply has been mapped. When the connection is invalidated, the process is
 * destroyed, so cleanup, the delegate notice and any relaunch all happen in processTerminated.
 * callbackHolder keeps JNA callbacks strongly reachable for as long as native code may call them.
 */
package com.jetbrains.cidr.xcode

import com.google.common.collect.EvictingQueue
import com.google.common.collect.Queues
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Key
import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID
import com.jetbrains.cidr.OCPathManager
import com.jetbrains.cidr.ObjCHelper
import com.jetbrains.cidr.execution.CidrExecUtil
import com.jetbrains.cidr.execution.deviceSupport.OCDeviceLog
import com.jetbrains.cidr.xcode.plist.Plist
import com.jetbrains.cidr.xcode.plist.PlistDriver
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver
import com.sun.jna.Callback
import com.sun.jna.Pointer
import java.io.File
import java.io.IOException
import java.util.ArrayDeque
import java.util.Queue
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.future.await

/**
 * Represents an XPC connection to a service launched from the IDE's bin directory.
 * Manages the lifetime of the service process and provides a way to invoke
 * methods on the service.
 */
class XPCServiceConnection @JvmOverloads constructor(

  /**
   * The path to the service binary, relative to the IDE's bin directory.
   */
  private val servicePath: String,

  /**
   * Notified after each connection attempt and when the service disconnects.
   */
  internal val delegate: XPCServiceConnectionDelegate,

  /**
   * Maximum number of times the connection will be restarted after the service terminates.
   * If restart limit is 0, this logic will not be triggered at all.
   */
  internal val restartLimit: Int = 0,

  /**
   * When present and returning true, invocations and results are collected into a trace log.
   */
  private val enableTracing: (() -> Boolean)? = null
) {
  private val BRIDGE_SERVICE_PLIST_FILE = OCPathManager.getUserLibrarySubFile("LaunchAgents/com.jetbrains.AppCode.BridgeService.plist")
  private val BRIDGE_SERVICE_LABEL = "com.jetbrains.AppCode.BridgeService"

  /**
   * Without a tracing predicate, logCollected never adds anything, so this empty deque stays
   * empty. With one, only the newest 500 entries are kept, and dumpTraceLogs locks the same queue
   * so that joining and clearing happen as one step.
   */
  private val traceLogger: Queue<String> = if (enableTracing == null)
    ArrayDeque(0)
  else
    Queues.synchronizedQueue(EvictingQueue.create(500))

  /**
   * Counts terminations across every relaunch and is never reset, so the restart limit applies
   * over the whole lifetime of this object.
   */
  private val serviceTerminationCount = AtomicInteger()

  /**
   * Concurrent because callbacks are added on calling threads and removed from native reply or
   * invalidation threads.
   */
  private val callbackHolder: MutableSet<Callback> = ConcurrentHashMap.newKeySet<Callback>()

  /**
   * Returns false when the plist cannot be read, has no Program key, or points at a path that no
   * longer exists.
   */
  private fun bridgeServiceInstalled(): Boolean {
    val plist = PlistDriver.readAnyFormatSafe(BRIDGE_SERVICE_PLIST_FILE)
    val servicePath = plist?.getString("Program") ?: return false
    return File(servicePath).exists()
  }

  /**
   * Writes an agent plist pointing at the bundled BridgeService only when the check above fails.
   * It unloads before loading so launchd drops any older registration and picks up the new Program
   * path. Returns false only when writing fails; launchctl exit codes are not checked except for
   * list.
   */
  private fun ensureBridgeServiceInstalledAndEnabled(): Boolean {
    if (!bridgeServiceInstalled()) {
      val plist = Plist()
      val serviceFile = OCPathManager.getBinFile("Bridge.framework/Versions/A/Resources/BridgeService")
      plist.setAttribute("Label", BRIDGE_SERVICE_LABEL)
      val p = Plist()
      p.put("com.jetbrains.AppCode.BridgeService", true)
      plist.setAttribute("MachServices", p)
      plist.setAttribute("Program", serviceFile.absolutePath)
      // launchd then starts the program on demand, when a client looks up the Mach service, rather
      // than at load.
      plist.setAttribute("RunAtLoad", false)
      try {
        XMLPlistDriver().write(plist, BRIDGE_SERVICE_PLIST_FILE)
      }
      catch (e: IOException) {
        XCLog.LOG.warn(e)
        return false
      }
      GeneralCommandLine("launchctl", "unload", BRIDGE_SERVICE_PLIST_FILE.absolutePath).createProcess().waitFor()
      GeneralCommandLine("launchctl", "load", BRIDGE_SERVICE_PLIST_FILE.absolutePath).createProcess().waitFor()
    }

    // A non-zero exit means the label is not loaded; load -w also clears a disabled override.
    if (GeneralCommandLine("launchctl", "list", BRIDGE_SERVICE_LABEL).createProcess().waitFor() != 0) {
      GeneralCommandLine("launchctl", "load", "-w", BRIDGE_SERVICE_PLIST_FILE.absolutePath).createProcess().waitFor()
    }
    return true
  }

  /**
   * Set in connect and cleared in processTerminated; service is retained separately from the
   * connection.
   */
  private var connection: ID? = null
  var service: ID? = null
    private set

  private var serviceProcessHandler: ProcessHandler? = null

  private fun launchService(extraSearchPaths: List<String>, extraArguments: List<String>): String {
    val uuid = UUID.randomUUID().toString()
    val binFile = OCPathManager.getBinFile(servicePath)
    // The UUID goes first and is the key connect uses to look up the endpoint the service
    // registers.
    val cl = GeneralCommandLine(binFile.absolutePath, uuid)
      .withParameters(extraArguments)
    // Xcode's SharedFrameworks is searched first, then each extra path in the given order.
    CidrExecUtil.appendSearchPath(cl.environment, "DYLD_FRAMEWORK_PATH", Xcode.getApplicationContentsSubFilePath("SharedFrameworks"))
    for (path in extraSearchPaths) {
      CidrExecUtil.appendSearchPath(cl.environment, "DYLD_FRAMEWORK_PATH", path)
    }

    Xcode.applySystemVersionCompat(cl)

    serviceProcessHandler = OSProcessHandler.Silent(cl)
    // Service stdout goes to the debug log and stderr to the info log.
    serviceProcessHandler?.addProcessListener(object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        if (ProcessOutputType.isStdout(outputType)) {
          XCLog.LOG.debug(event.text.trim())
        }
        else if (ProcessOutputType.isStderr(outputType)) {
          XCLog.LOG.info(event.text.trim())
        }
      }

      override fun processTerminated(event: ProcessEvent) {
        // The proxy is released first, then the connection is invalidated and released. Both
        // fields are nulled before the delegate is told, so it sees a disconnected state.
        Foundation.cfRelease(service)
        service = null
        Foundation.invoke(connection, "invalidate")
        Foundation.cfRelease(connection)
        connection = null

        delegate.onDisconnect()
        serviceProcessHandler = null

        val application = ApplicationManager.getApplication()
        // A restart limit of 0, or unit test mode, always relaunches. With restartLimit = 3, the
        // first and second terminations raise the count to 1 and 2 and relaunch; the third makes
        // it 3, which is not below 3, so no relaunch follows.
        if (application.isUnitTestMode || restartLimit == 0 || serviceTerminationCount.incrementAndGet() < restartLimit) {
          establishConnection(extraSearchPaths, extraArguments)
        }
      }
    })

    // Output and termination events start only here, after the listener is attached.
    serviceProcessHandler?.startNotify()

    return uuid
  }

  /**
   * Launches the XPC service and establishes a connection to it.
   *
   * The launching happens asynchronously on a pooled thread; the delegate is notified
   * after the connection attempt.
   *
   * WARNING: reentrant and already inited connections are not protected, if needed, it should be done manually in a inherited class.
   */
  fun establishConnection(extraSearchPaths: List<String>,
                          extraArguments: List<String> = emptyList(),
                          uuidOverride: String? = null) {
    // The lock is on the class, so connection attempts are serialized across all instances. If the
    // bridge setup fails, neither connect nor afterConnectAttempt runs; a uuidOverride skips
    // launching a process.
    ApplicationManager.getApplication().executeOnPooledThread {
      synchronized(
        XPCServiceConnection::class.java) { // we do not check if path or args are changed
        if (ensureBridgeServiceInstalledAndEnabled()) {
          connect(uuidOverride ?: launchService(extraSearchPaths, extraArguments))
          delegate.afterConnectAttempt()
        }
      }
    }
  }

  private fun connect(uuid: String) {
    // The bridge client is only needed to resolve the endpoint, so it is released straight away.
    val bridge = Foundation.invoke("BridgeClient", "new")
    val endpoint = Foundation.invoke(bridge, "retrieveEndpointForKey:", Foundation.nsString(uuid))
    Foundation.invoke(bridge, "release")

    if (endpoint == ID.NIL) {
      XCLog.LOG.warn("Could not retrieve service endpoint for $servicePath")
      // Killing the process sends cleanup and any relaunch through processTerminated.
      serviceProcessHandler?.destroyProcess()
      return
    }

    connection = Foundation.invoke(Foundation.invoke("NSXPCConnection", "alloc"), "initWithListenerEndpoint:", endpoint)

    // The interface has to be set before resume, or the proxy has no protocol to send through.
    Foundation.invoke(connection, "setRemoteObjectInterface:", delegate.getRemoteObjectInterface())

    Foundation.invoke(connection, "resume")


    // Invalidation kills the process so the termination path does the release and restart work.
    val invalidationHandler: ObjCHelper.MyCallback = object : ObjCHelper.MyCallback {
      override fun invoke(pointer: Pointer) {
        XCLog.LOG.warn("$servicePath XPC connection invalidated")
        serviceProcessHandler?.destroyProcess()
        // A connection is invalidated only once, so the handler is no longer needed.
        callbackHolder.remove(this)
      }
    }

    callbackHolder.add(invalidationHandler)

    ObjCHelper.performWithCallback(
      ObjCHelper.getNextCallbackID(),
      invalidationHandler
    ) { callback ->
      Foundation.invoke(connection, "setInvalidationHandler:", callback)
    }

    // Retained so it stays valid beyond the current autorelease pool; the matching release is in
    // processTerminated.
    service = Foundation.invoke(connection, "remoteObjectProxy")
    Foundation.cfRetain(service) // released when the service process terminates
  }

  /**
   * The pool is drained even when the function throws; the function's result is discarded.
   */
  internal fun <T> withPool(function: () -> T) {
    val pool = Foundation.NSAutoreleasePool()
    try {
      function()
    }
    finally {
      pool.drain()
    }
  }

  /**
   * Picks a native reply callback by mapper class: Bool and Long mappers must match exactly, while
   * ObjMapper1 to 3 also accept subclasses. For example, ObjMapper1 { it } gets a one-ID callback.
   * function receives the native callback pointer and must pass it as the reply argument. Object
   * replies are mapped inside a pool, so objects autoreleased during mapping are freed.
   */
  @Suppress("UNCHECKED_CAST")
  suspend fun <T> getValue(function: (Pointer) -> ID, mapper: Mapper<T>) : T {
    val result = CompletableFuture<Any?>()
    val callback: Callback? = when {
      mapper.javaClass == BoolMapper::class.java -> object : ObjCHelper.MyBoolCallback {
        override fun invoke(it: Boolean) { result.complete(it) }
      }
      mapper.javaClass == LongMapper::class.java -> object : ObjCHelper.MyLongCallback {
        override fun invoke(it: Long) { result.complete(it) }
      }
      ObjMapper1::class.java.isAssignableFrom(mapper.javaClass) -> object : ObjCHelper.MyIDCallback {
        override fun invoke(arg0: ID) = withPool {
          result.complete((mapper as ObjMapper1<T>).map(arg0))
        }
      }
      ObjMapper2::class.java.isAssignableFrom(mapper.javaClass) -> object : ObjCHelper.MyIDCallback2 {
        override fun invoke(arg0: ID, arg1: ID) = withPool {
          result.complete((mapper as ObjMapper2<T>).map(arg0, arg1))
        }
      }
      ObjMapper3::class.java.isAssignableFrom(mapper.javaClass) -> object : ObjCHelper.MyIDCallback3 {
        override fun invoke(arg0: ID, arg1: ID, arg2: ID) = withPool {
          result.complete((mapper as ObjMapper3<T>).map(arg0, arg1, arg2))
        }
      }
      else -> null
    }

    // Any other mapper kind leaves callback null.
    OCDeviceLog.LOG.assertTrue(callback!=null)
    callbackHolder.add(callback!!)
    val id = ObjCHelper.getNextCallbackID()

    return try {
      // This pool covers only the send; it is drained before suspending, so no pool is held while
      // waiting.
      val pool = Foundation.NSAutoreleasePool()

      try {
        ObjCHelper.performWithCallback(id, callback) { function(it) }
      } finally {
        pool.drain()
      }
      // Suspends until the native reply completes the future; the value is then cast to T without
      // a check.
      val resultValue = result.await()
      logCollected("Result: $resultValue")
      resultValue as T
    } catch(ex: CancellationException) {
      // On coroutine cancellation the pending native callback is cancelled by id before
      // rethrowing.
      ObjCHelper.cancel_callback(id)
      throw ex
    } finally {
      callbackHolder.remove(callback)
    }
  }

  suspend fun <T> getValue(mapper: Mapper<T>, selector: String, args: () -> Array<out Any>): T = getValue({
    // The callback pointer is added after the given arguments, so the selector's last parameter
    // must be the reply. args is evaluated only when the call is made.
    invokeService(selector, *args(), it)
  }, mapper)

  /**
   * Invokes the method on the service if it is available. Otherwise, returns [ID.NIL].
   */
  fun invokeService(selector: String, vararg args: Any): ID {
    // Without a service, the assertion reports the misuse and the call returns ID.NIL without
    // sending anything.
    OCDeviceLog.LOG.assertTrue(service != null, "Attempted to use an uninitialized connection")
    logCollected("Invoking selector: $selector")
    if (enableTracing != null && enableTracing.invoke()) {
      // ID arguments are traced by their description string, other arguments as they are.
      args.map { if (it is ID) Foundation.toStringViaUTF8(Foundation.invoke(it, "description")) else it }.forEach { logCollected("\t- $it") }
    }
    return service?.let { Foundation.invoke(it, selector, *args) } ?: ID.NIL
  }

  internal fun dumpTraceLogs() {
    synchronized(traceLogger) {
      if (traceLogger.isNotEmpty()) {
        XCLog.LOG.info("Collected tracing:\n${traceLogger.joinToString("\n")}")
        traceLogger.clear()
      }
    }
  }

  private fun logCollected(message: String) {
    if (enableTracing != null && enableTracing.invoke()) {
      // Each entry is prefixed with the epoch time in milliseconds.
      traceLogger.add("${System.currentTimeMillis()} $message")
    }
  }
}

/** A mapper of one native reply argument, for callers that pass a function. */
fun <T> ObjMapper1(mapping: (ID) -> T): ObjMapper1<T> = object : ObjMapper1<T> {
  // Runs the lambda again on each reply; nothing is cached.
  override fun map(arg1: ID): T = mapping(arg1)
}

/** A mapper of two native reply arguments, for callers that pass a function. */
fun <T> ObjMapper2(mapping: (ID, ID) -> T): ObjMapper2<T> = object : ObjMapper2<T> {
  override fun map(arg1: ID, arg2: ID): T = mapping(arg1, arg2)
}
