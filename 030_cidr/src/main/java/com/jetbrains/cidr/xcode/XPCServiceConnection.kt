/*
 * Starts a helper service process and connects to it over XPC. Before each launch, a launchd agent
 * for a bridge service is installed and loaded. The connected remote object proxy is then exposed
 * so callers can send selectors to it. establishConnection does the install, launch and connect
 * steps on a pooled thread and signals success through connectLatch; suspend callers wait on that
 * latch before they invoke the service. Callbacks handed to native code are kept in callbackHolder
 * until they complete. When the service process ends, processTerminated releases the native
 * objects and may start a new connection, depending on restartLimit.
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
import com.intellij.util.PlatformUtils
import com.jetbrains.cidr.OCPathManager
import com.jetbrains.cidr.ObjCHelper
import com.jetbrains.cidr.ObjCHelper.MyBoolCallback
import com.jetbrains.cidr.ObjCHelper.MyCallback
import com.jetbrains.cidr.ObjCHelper.MyIDCallback
import com.jetbrains.cidr.ObjCHelper.MyIDCallback2
import com.jetbrains.cidr.ObjCHelper.MyIDCallback3
import com.jetbrains.cidr.ObjCHelper.MyLongCallback
import com.jetbrains.cidr.execution.CidrExecUtil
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
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeout
import kotlin.jvm.JvmOverloads

class XPCServiceConnection @JvmOverloads constructor(
  private val servicePath: String,
  private val delegate: XPCServiceConnectionDelegate,
  private val restartLimit: Int = 0,
  private val enableTracing: (() -> Boolean)? = null
) {
  /**
   * The agent's plist in the user's LaunchAgents folder. Its "Program" entry decides whether the
   * bridge counts as installed.
   */
  private val BRIDGE_SERVICE_PLIST_FILE = OCPathManager.getUserLibrarySubFile("LaunchAgents/com.jetbrains.AppCode.BridgeService.plist")
  private val BRIDGE_SERVICE_LABEL = "com.jetbrains.AppCode.BridgeService"

  /**
   * With no tracing predicate, an empty ArrayDeque stands in, because log returns early anyway.
   * With one, only the newest 500 entries are kept, and the synchronized wrapper allows log calls
   * from callback threads.
   */
  private val traceLogger: Queue<String> = if (enableTracing == null) {
    ArrayDeque<String>(0)
  } else {
    Queues.synchronizedQueue(EvictingQueue.create<String>(500))
  }

  /**
   * Replaced by each establishConnection call and set to null on process termination. Between a
   * termination that does not restart and the next call, awaitForConnection fails at once.
   */
  @Volatile
  private var connectLatch: MutableSharedFlow<Unit>? = null

  /**
   * Owned by this object through alloc/init. It is invalidated and released in processTerminated.
   */
  private var connection: ID? = null
  /**
   * The remote object proxy, retained in connect and released on termination. It stays null until
   * the first successful connect.
   */
  var service: ID? = null
    private set
  private var serviceProcessHandler: ProcessHandler? = null
  /**
   * Counts only the terminations that reach the restart check without unit-test mode and with a
   * nonzero restartLimit.
   */
  private val serviceTerminationCount = AtomicInteger()

  /**
   * The bridge counts as installed only if the plist parses, has a "Program" string, and that path
   * is executable. An unreadable existing plist is first made readable for all users. Otherwise it
   * would read as missing and be rewritten every time.
   */
  private fun bridgeServiceInstalled(): Boolean {
    if (BRIDGE_SERVICE_PLIST_FILE.exists() && !BRIDGE_SERVICE_PLIST_FILE.canRead()) {
      BRIDGE_SERVICE_PLIST_FILE.setReadable(true, false)
    }
    val plist = PlistDriver.readAnyFormatSafe(BRIDGE_SERVICE_PLIST_FILE)
    val servicePath = plist?.getString("Program")
    return if (servicePath != null) {
      File(servicePath).canExecute()
    } else false
  }

  /**
   * Returns false, after reporting through delegate.onError, at the first step that fails. A fresh
   * plist is written only when the installed check fails. The "launchctl list" exit code then
   * decides whether a load is needed, and it is checked again after loading.
   */
  private fun ensureBridgeServiceInstalledAndEnabled(): Boolean {
    if (!bridgeServiceInstalled()) {
      val bridgeServiceFile = OCPathManager.getBinFile("Bridge.framework/Versions/A/Resources/BridgeService")
      if (!ensureBridgeServiceExecutable(bridgeServiceFile)) return false

      val plist = Plist().apply {
        setAttribute("Label", BRIDGE_SERVICE_LABEL)
        setAttribute("MachServices", Plist().apply { put("com.jetbrains.AppCode.BridgeService", true) })
        setAttribute("Program", bridgeServiceFile.absolutePath)
        setAttribute("RunAtLoad", false)
      }

      withPool {
        val bundleIdentifier = Foundation.toStringViaUTF8(Foundation.invoke(Foundation.invoke("NSBundle", "mainBundle"), "bundleIdentifier"))
        // The main bundle id is added as an associated identifier only if it exists, does not
        // start with "com.jetbrains.jbr", and the platform reports a JetBrains product.
        if (bundleIdentifier != null && !bundleIdentifier.startsWith("com.jetbrains.jbr") && PlatformUtils.isJetBrainsProduct()) {
          plist.setAttribute("AssociatedBundleIdentifiers", listOf(bundleIdentifier))
        }
      }
      try {
        if (!ensureBridgeServicePListIsWriteable(BRIDGE_SERVICE_PLIST_FILE)) return false
        XMLPlistDriver().write(plist, BRIDGE_SERVICE_PLIST_FILE)
      } catch (e: IOException) {
        XCLog.LOG.warn(e)
        delegate.onError(XPCServiceConnectionError.BRIDGE_SERVICE_PLIST_FILE_ERROR)
        return false
      }

      // Unload the agent so that the next load picks up the rewritten plist file.
      disableBridgeService()
    }
    if (!isBridgeServiceEnabled()) {
      enableBridgeService()
      if (!isBridgeServiceEnabled()) {
        XCLog.LOG.warn("Unable to load plist file to enable the bridge service: $BRIDGE_SERVICE_PLIST_FILE")
        delegate.onError(XPCServiceConnectionError.BRIDGE_SERVICE_PLIST_FILE_ERROR)
        return false
      }
    }
    return true
  }

  /**
   * Loads the launch agent from the plist file in the user's LaunchAgents folder, making the bridge service launchable.
   */
  private fun enableBridgeService(): Int =
    GeneralCommandLine("launchctl", "load", BRIDGE_SERVICE_PLIST_FILE.absolutePath).createProcess().waitFor()

  /**
   * Returns the exit code of launchctl, which the caller ignores. Unloading an agent that is not
   * loaded does not stop the rewrite path.
   */
  private fun disableBridgeService(): Int =
    GeneralCommandLine("launchctl", "unload", BRIDGE_SERVICE_PLIST_FILE.absolutePath).createProcess().waitFor()

  /**
   * An exit code of 0 means launchd knows the label, so the agent is taken as loaded.
   */
  private fun isBridgeServiceEnabled(): Boolean =
    GeneralCommandLine("launchctl", "list", BRIDGE_SERVICE_LABEL).createProcess().waitFor() == 0

  private fun ensureBridgeServiceExecutable(serviceFile: File): Boolean {
    when {
      !serviceFile.exists() -> {
        XCLog.LOG.warn("Bridge service file does not exist: $serviceFile")
      }
      // Skips setExecutable when the file is already executable. Otherwise it tries to make the
      // file executable for all users, not only its owner.
      serviceFile.canExecute() || serviceFile.setExecutable(true, false) -> {
        return true
      }
      else -> {
        XCLog.LOG.warn("Unable to set Bridge service executable: $serviceFile")
      }
    }
    delegate.onError(XPCServiceConnectionError.BRIDGE_SERVICE_FILE_ERROR)
    return false
  }

  /**
   * A missing plist is acceptable if its folder can be made writable for the owner. An existing
   * plist must be writable or made so. Each failure reports BRIDGE_SERVICE_PLIST_FILE_ERROR.
   */
  private fun ensureBridgeServicePListIsWriteable(plistFile: File): Boolean {
    when {
      !plistFile.exists() -> {
        val plistFolder = plistFile.parentFile
        when {
          plistFolder.exists() && !plistFolder.canWrite() && !plistFolder.setWritable(true, true) -> {
            XCLog.LOG.warn("Unable to set the folder ($plistFolder) for launch agents writeable to write new plist file for Bridge service")
          }
          else -> return true
        }
      }
      !plistFile.canWrite() && !plistFile.setWritable(true, true) -> {
        XCLog.LOG.warn("Unable to set the plist file for Bridge service writeable: $plistFile")
      }
      else -> return true
    }
    delegate.onError(XPCServiceConnectionError.BRIDGE_SERVICE_PLIST_FILE_ERROR)
    return false
  }


  /**
   * The random UUID is the process's first argument, before extraArguments. It is returned so
   * connect can use it as the key for retrieving the endpoint.
   */
  private fun launchService(extraSearchPaths: List<String>, extraArguments: List<String>): String {
    val uuid = UUID.randomUUID().toString()
    val cl = GeneralCommandLine(OCPathManager.getBinFile(servicePath).absolutePath, uuid).apply {
      addParameters(extraArguments)
    }
    val xcode = Xcode.getInstance()
    // Xcode's SharedFrameworks comes first in DYLD_FRAMEWORK_PATH, and each extra search path is
    // appended after it in the given order.
    CidrExecUtil.appendSearchPath(cl.environment, "DYLD_FRAMEWORK_PATH", xcode.getApplicationContentsSubFilePath("SharedFrameworks"))
    for (it in extraSearchPaths) {
      CidrExecUtil.appendSearchPath(cl.environment, "DYLD_FRAMEWORK_PATH", it)
    }
    xcode.applySystemVersionCompat(cl)

    serviceProcessHandler = OSProcessHandler.Silent(cl)
    serviceProcessHandler?.addProcessListener(object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        when {
          ProcessOutputType.isStdout(outputType) -> XCLog.LOG.debug(event.text.trim())
          ProcessOutputType.isStderr(outputType) -> XCLog.LOG.info(event.text.trim())
        }
      }

      // Clears native state before notifying the delegate, so onDisconnect sees service and
      // connection as null. With restartLimit 3 outside unit tests, the first and second
      // terminations restart and the third does not. A restartLimit of 0 restarts without limit.
      override fun processTerminated(event: ProcessEvent) {
        Foundation.cfRelease(service)
        service = null

        Foundation.invoke(connection, "invalidate")
        Foundation.cfRelease(connection)
        connection = null

        delegate.onDisconnect()
        serviceProcessHandler = null

        connectLatch = null
        if (ApplicationManager.getApplication().isUnitTestMode || restartLimit == 0 || serviceTerminationCount.incrementAndGet() < restartLimit) {
          establishConnection(extraSearchPaths, extraArguments)
        }
      }
    })
    serviceProcessHandler?.startNotify()
    return uuid
  }

  /**
   * Returns at once; the work runs on a pooled thread. The lock on the class object serializes
   * attempts across every instance, because they share the same launch agent. If install fails,
   * neither the latch nor afterConnectAttempt is signalled, so waiters run into the timeout. With
   * uuidOverride, no process is launched here.
   */
  fun establishConnection(extraSearchPaths: List<String>,
                          extraArguments: List<String> = emptyList(),
                          uuidOverride: String? = null) {
    // A replay of 1 keeps the success signal, so callers that start waiting after tryEmit still
    // receive it.
    val latch = MutableSharedFlow<Unit>(1, 0, BufferOverflow.DROP_OLDEST)
    connectLatch = latch
    ApplicationManager.getApplication().executeOnPooledThread {
      synchronized(XPCServiceConnection::class.java) {
        if (!ensureBridgeServiceInstalledAndEnabled()) return@executeOnPooledThread
        val uuid = uuidOverride ?: launchService(extraSearchPaths, extraArguments)
        val success = connect(uuid)
        if (success) {
          latch.tryEmit(Unit)
        }
        delegate.afterConnectAttempt(success)
      }
    }
  }

  /**
   * Fails with UnavailableException if no attempt has started, or if no success arrives within
   * ESTABLISH_CONNECTION_TIMEOUT.
   */
  private suspend fun awaitForConnection() {
    val latch = connectLatch ?: throw UnavailableException("Cannot await the connection as not started establishing it")
    try {
      withTimeout(ESTABLISH_CONNECTION_TIMEOUT) {
        latch.first()
      }
    } catch (e: TimeoutCancellationException) {
      throw UnavailableException("Failed waiting too long for the connection to be established")
    }
  }

  /**
   * Obtains the listener endpoint registered under uuid through a BridgeClient. If none is found,
   * it kills the launched process, which triggers processTerminated and its restart policy.
   */
  private fun connect(uuid: String): Boolean {
    val bridge = Foundation.invoke("BridgeClient", "new")
    val endpoint = Foundation.invoke(bridge, "retrieveEndpointForKey:", Foundation.nsString(uuid))
    Foundation.invoke(bridge, "release")
    if (endpoint == ID.NIL) {
      XCLog.LOG.warn("Could not retrieve service endpoint for $servicePath")
      serviceProcessHandler?.destroyProcess()
      return false
    }

    // The remote interface must be set before resume, so the proxy obtained afterwards is typed by
    // the delegate's interface.
    connection = Foundation.invoke(Foundation.invoke("NSXPCConnection", "alloc"), "initWithListenerEndpoint:", endpoint).also {
      Foundation.invoke(it, "setRemoteObjectInterface:", delegate.remoteObjectInterface)

      Foundation.invoke(it, "resume")

      val invalidationHandler = object : MyCallback {
        override fun invoke(pointer: Pointer) {
          XCLog.LOG.warn("$servicePath XPC connection invalidated")
          serviceProcessHandler?.destroyProcess()
          // A connection is invalidated only once, so the handler is no longer needed.
          callbackHolder.remove(this)
        }
      }
      // The invalidation handler stays reachable for the whole life of the connection.
      callbackHolder.add(invalidationHandler)

      ObjCHelper.performWithCallback(ObjCHelper.getNextCallbackID(), invalidationHandler) { pointer ->
        Foundation.invoke(it, "setInvalidationHandler:", pointer)
      }
    }

    // remoteObjectProxy is not owned by the caller, so it is retained here to balance the
    // cfRelease on termination.
    service = Foundation.invoke(connection, "remoteObjectProxy").also {
      Foundation.cfRetain(it)
    }
    return true
  }

  /**
   * Drains the autorelease pool even if function throws. The function's result is discarded.
   */
  private fun <T> withPool(function: () -> T) {
    Foundation.NSAutoreleasePool().let { pool ->
      try {
        function()
      } finally {
        pool.drain()
      }
    }
  }


  /**
   * Waits for the connection and then runs function, which receives a native callback pointer and
   * must pass it to the service. The mapper's class picks the callback shape: BoolMapper and
   * LongMapper must match exactly, while the ObjMapper kinds also accept subclasses. The native
   * reply completes result, which is awaited without blocking. On cancellation the native side is
   * told to drop the callback, and the callback is always released in finally.
   */
  @Throws(UnavailableException::class)
  suspend fun <T> getValue(function: (Pointer) -> ID, mapper: Mapper<T>): T {
    awaitForConnection()

    val result = CompletableFuture<T>()

    val callback: Callback? = when {
      mapper.javaClass == BoolMapper::class.java -> {
        MyBoolCallback {
          result.complete(it as T)
        }
      }
      mapper.javaClass == LongMapper::class.java -> {
        MyLongCallback {
          result.complete(it as T)
        }
      }
      ObjMapper1::class.java.isAssignableFrom(mapper.javaClass) -> {
        MyIDCallback {
          // Mapping runs inside its own autorelease pool, so objects autoreleased while reading
          // the reply are freed once the result is built.
          withPool {
            result.complete((mapper as ObjMapper1<T>).map(it!!))
          }
        }
      }
      ObjMapper2::class.java.isAssignableFrom(mapper.javaClass) -> {
        MyIDCallback2 { p1, p2 ->
          withPool {
            result.complete((mapper as ObjMapper2<T>).map(p1!!, p2!!))
          }
        }
      }
      ObjMapper3::class.java.isAssignableFrom(mapper.javaClass) -> {
        MyIDCallback3 { p1, p2, p3 ->
          withPool {
            result.complete((mapper as ObjMapper3<T>).map(p1!!, p2!!, p3!!))
          }
        }
      }
      else -> {
        null
      }
    }

    XCLog.LOG.assertTrue(callback != null)
    callbackHolder.add(callback!!)
    val callbackID = ObjCHelper.getNextCallbackID()
    try {
      withPool {
        ObjCHelper.performWithCallback(callbackID, callback, function)
      }
      val resultValue = result.await()
      log(traceLogger, "Result: $resultValue")
      return resultValue

    } catch (e: CancellationException) {
      ObjCHelper.cancel_callback(callbackID)
      throw e
    } finally {
      callbackHolder.remove(callback)
    }
  }

  /**
   * Builds the arguments lazily, inside the closure, after the connection is available, and
   * appends the callback pointer as the last argument to the selector.
   */
  @Throws(UnavailableException::class)
  suspend fun <T> getValue(mapper: Mapper<T>,
                           selector: String,
                           args: () -> Array<Any>): T =
    getValue({ callback -> invokeServiceWithAvailableConnection(selector, *args(), callback) }, mapper)

  @Throws(UnavailableException::class)
  suspend fun awaitForConnectionAndInvokeService(selector: String, vararg args: Any): ID {
    awaitForConnection()

    return invokeServiceWithAvailableConnection(selector, *args)
  }

  /**
   * Does not wait for the connection, so callers must already know that service is set. Argument
   * descriptions are computed only while tracing is on, because calling description costs a native
   * call per ID.
   */
  fun invokeServiceWithAvailableConnection(selector: String, vararg args: Any): ID {
    XCLog.LOG.assertTrue(service != null, "Attempted to use an uninitialized connection")

    log(traceLogger, "Invoking selector: $selector")
    if (enableTracing?.invoke() == true) {
      for (arg: Any in args) {
        val argDesc = if (arg is ID) Foundation.toStringViaUTF8(Foundation.invoke(arg, "description")) else arg
        log(traceLogger, "\t- $argDesc")
      }
    }
    return Foundation.invoke(service, selector, *args)
  }

  private fun log(queue: Queue<String>, message: String) {
    if (enableTracing?.invoke() != true) return
    queue.add("${System.currentTimeMillis()} $message")
  }

  /**
   * Holds the queue's lock while joining and clearing, so no entry added between the two steps is
   * lost.
   */
  fun dumpTraceLogs() {
    synchronized(traceLogger) {
      if (traceLogger.isNotEmpty()){
        XCLog.LOG.info("Collected tracing:\n${traceLogger.joinToString("\n")}")
        traceLogger.clear()
      }
    }
  }

  // Keeps native callbacks strongly reachable while the native side may still invoke them.
  private val callbackHolder = ConcurrentHashMap.newKeySet<Callback>()

  /**
   * Thrown when the connection was never started or did not come up in time.
   */
  class UnavailableException(message: String) : IllegalStateException(message)
}
