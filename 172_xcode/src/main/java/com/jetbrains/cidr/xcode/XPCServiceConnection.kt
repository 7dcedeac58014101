/*
 * Starts a macOS helper service as a child process and connects to it over XPC, using a launchd
 * agent called the bridge service to get the service's listener endpoint. establishConnection runs
 * on a pooled thread under a class-wide lock: it installs and loads the bridge agent plist if
 * needed, launches the service with a fresh UUID, looks up the endpoint under that UUID and
 * creates the remote proxy in service. Callers suspend in getValue or
 * awaitForConnectionAndInvokeService until connectLatch fires. Reply blocks are JNA callbacks that
 * complete a future through a Mapper. callbackHolder keeps every live callback strongly
 * referenced.
 */
package com.jetbrains.cidr.xcode

import com.google.common.collect.EvictingQueue
import com.google.common.collect.Queues
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID
import com.intellij.util.EnvironmentUtil
import com.intellij.util.PlatformUtils
import com.jetbrains.apple.sdk.ObjCHelper
import com.jetbrains.cidr.OCPathManager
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
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeout

class XPCServiceConnection @JvmOverloads constructor(
  private val servicePath: String,
  private val delegate: XPCServiceConnectionDelegate,
  private val restartLimit: Int = 0,
  private val enableTracing: (() -> Boolean)? = null
) {

  /**
   * Per-user launch agent plist read by launchctl; its Label must match BRIDGE_SERVICE_LABEL,
   * which is also the key for launchctl list.
   */
  private val BRIDGE_SERVICE_PLIST_FILE = OCPathManager.getUserLibrarySubFile("LaunchAgents/com.jetbrains.AppCode.BridgeService.plist")
  private val BRIDGE_SERVICE_LABEL = "com.jetbrains.AppCode.BridgeService"

  /**
   * With no tracing lambda, log returns before adding anything, so this queue stays empty. With
   * one, the last 500 entries are kept and older ones are evicted, behind a synchronized wrapper
   * because several threads call log.
   */
  private val traceLogger: Queue<String> = if (enableTracing == null) ArrayDeque<String>(0) else Queues.synchronizedQueue(EvictingQueue.create<String>(500))

  /**
   * Replaced on every establishConnection call. It replays its single value, so a waiter that
   * starts collecting after the emit still returns at once. Volatile because it is written on the
   * caller's thread and read by coroutines elsewhere.
   */
  @Volatile
  private var connectLatch: MutableSharedFlow<Unit>? = null
  private var connection: ID? = null
  var service: ID? = null
    private set
  private var serviceProcessHandler: ProcessHandler? = null
  /**
   * Counts every termination of a launched service process across relaunches. It is never reset,
   * so restartLimit caps relaunches over this object's whole lifetime.
   */
  private val serviceTerminationCount = AtomicInteger()

  /**
   * JNA callbacks passed to native code must stay strongly reachable or the garbage collector may
   * free them while Objective-C still holds the pointer.
   */
  private val callbackHolder = ConcurrentHashMap.newKeySet<Callback>()

  private val currentServiceFile by lazy {
    OCPathManager.getBinFile(servicePath)
  }

  /**
   * Treats the agent as installed only if the plist parses and its Program entry names a file that
   * can be executed. A missing plist, a missing key or a stale path all give false, which makes
   * the caller rewrite the plist.
   */
  private fun bridgeServiceInstalled(): Boolean {
    // Make the plist readable to everyone
    if (BRIDGE_SERVICE_PLIST_FILE.exists() && !BRIDGE_SERVICE_PLIST_FILE.canRead()) {
      // The second argument false grants read permission to all users, not just the owner.
      BRIDGE_SERVICE_PLIST_FILE.setReadable(true, false)
    }
    val plist = PlistDriver.readAnyFormatSafe(BRIDGE_SERVICE_PLIST_FILE)
    val servicePath = plist?.getString("Program")
    return servicePath?.let { File(servicePath).canExecute() } ?: false
  }

  /**
   * Installs the launch agent plist for the bridge service and loads it.
   *
   * @return true if the bridge service is installed and enabled, false otherwise
   */
  private fun ensureBridgeServiceInstalledAndEnabled(): Boolean {
    if (!bridgeServiceInstalled()) {
      val bridgeServiceFile = OCPathManager.getBinFile("Bridge.framework/Versions/A/Resources/BridgeService")
      // Without an executable agent binary there is nothing to register, so the plist is not
      // written.
      if (!ensureServiceExecutable(bridgeServiceFile)) return false

      val plist = Plist()
      plist.setAttribute("Label", BRIDGE_SERVICE_LABEL)
      val plist1 = Plist()
      // MachServices maps the service name to true so launchd registers that Mach name for the
      // agent. RunAtLoad false leaves it to launchd to start the agent on demand.
      plist1.put("com.jetbrains.AppCode.BridgeService", true)
      plist.setAttribute("MachServices", plist1)
      plist.setAttribute("Program", bridgeServiceFile.absolutePath)
      plist.setAttribute("RunAtLoad", false)
      withPool {
        Foundation
          .toStringViaUTF8(Foundation.invoke(Foundation.invoke("NSBundle", "mainBundle"), "bundleIdentifier"))
          ?.let {
            // Only JetBrains products record their own bundle identifier, and not when the main
            // bundle is the runtime itself (identifier starting with com.jetbrains.jbr).
            if (!it.startsWith("com.jetbrains.jbr") && PlatformUtils.isJetBrainsProduct()) {
              plist.setAttribute("AssociatedBundleIdentifiers", listOf(it))
            }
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
      // Unloads any previously loaded copy, so the load below reads the newly written plist.
      disableBridgeService()
    }
    if (!isBridgeServiceEnabled()) {
      enableBridgeService()
      // Loading is checked again through launchctl list, because the exit code of load is ignored.
      if (!isBridgeServiceEnabled()) {
        XCLog.LOG.warn("Unable to load plist file to enable the bridge service: $BRIDGE_SERVICE_PLIST_FILE")
        delegate.onError(XPCServiceConnectionError.BRIDGE_SERVICE_PLIST_FILE_ERROR)
        return false
      }
    }
    return true
  }

  private fun enableBridgeService() = GeneralCommandLine("launchctl", "load", BRIDGE_SERVICE_PLIST_FILE.absolutePath).createProcess().waitFor()

  private fun disableBridgeService() = GeneralCommandLine("launchctl", "unload", BRIDGE_SERVICE_PLIST_FILE.absolutePath).createProcess().waitFor()

  private fun isBridgeServiceEnabled(): Boolean {
    // launchctl list with a label exits with 0 only if that job is loaded.
    return GeneralCommandLine("launchctl", "list", BRIDGE_SERVICE_LABEL).createProcess().waitFor() == 0
  }

  private fun ensureServiceExecutable(serviceFile: File): Boolean {
    if (!serviceFile.exists()) {
      XCLog.LOG.warn("The service file does not exist: $serviceFile")
      return false
    }
    // setExecutable(true, false) sets the execute bit for all users. Failure to set it, as well as
    // a missing file, ends the connection attempt with no delegate callback.
    if (!serviceFile.canExecute() && !serviceFile.setExecutable(true, false)) {
      XCLog.LOG.warn("Failed to set executable bit for $serviceFile")
      return false
    }
    return true
  }

  private fun ensureBridgeServicePListIsWriteable(plistFile: File): Boolean {
    if (plistFile.exists()) {
      // Owner-only writable bit, as for the folder below.
      if (!plistFile.canWrite() && !plistFile.setWritable(true, true)) {
        XCLog.LOG.warn("Unable to set the plist file for Bridge service writeable: $plistFile")
        delegate.onError(XPCServiceConnectionError.BRIDGE_SERVICE_PLIST_FILE_ERROR)
        return false
      }
    } else {
      val plistFolder = plistFile.parentFile
      // If the folder does not exist, this check passes and the write that follows may throw an
      // IOException, which the caller reports as BRIDGE_SERVICE_PLIST_FILE_ERROR.
      if (plistFolder.exists() && !plistFolder.canWrite() && !plistFolder.setWritable(true, true)) {
        XCLog.LOG.warn("Unable to set the folder ($plistFolder) for launch agents writeable to write new plist file for Bridge service")
        delegate.onError(XPCServiceConnectionError.BRIDGE_SERVICE_PLIST_FILE_ERROR)
        return false
      }
    }
    return true
  }

  private fun launchService(extraSearchPaths: List<String>, extraArguments: List<String>): String {
    // The UUID is the service's first argument and the key connect later uses to ask the bridge
    // for the endpoint. Both sides must agree on it.
    val uuid = UUID.randomUUID().toString()
    val cl = GeneralCommandLine(OCPathManager.getBinFile(servicePath).absolutePath, uuid)
    cl.addParameters(extraArguments)

    val xcode = Xcode.getInstance()
    // Xcode's SharedFrameworks comes first in DYLD_FRAMEWORK_PATH and the caller's extra paths are
    // appended after it in order.
    EnvironmentUtil.appendSearchPath(
      cl.environment,
      "DYLD_FRAMEWORK_PATH",
      xcode.getApplicationContentsSubFilePath("SharedFrameworks")
    )

    extraSearchPaths.forEach {
      EnvironmentUtil.appendSearchPath(cl.environment, "DYLD_FRAMEWORK_PATH", it)
    }
    xcode.applySystemVersionCompat(cl)

    serviceProcessHandler = OSProcessHandler.Silent(cl)
    serviceProcessHandler?.addProcessListener(object : ProcessListener {
      override fun processTerminated(event: ProcessEvent) {
        // Relaunch the service until the restart limit is exhausted
        if (serviceTerminationCount.incrementAndGet() <= restartLimit) {
          establishConnection(extraSearchPaths, extraArguments)
        }
      }
    })
    serviceProcessHandler?.startNotify()

    return uuid
  }

  /**
   * Start the process of establishing the connection.
   * This method returns immediately and result of the operation will be delivered asynchronously via the [delegate] object.
   */
  fun establishConnection(extraSearchPaths: List<String>, extraArguments: List<String> = emptyList(), uuidOverride: String? = null) {
    // One replayed slot, no extra buffer and DROP_OLDEST, so tryEmit always succeeds without
    // suspending.
    val latch = MutableSharedFlow<Unit>(1, 0, BufferOverflow.DROP_OLDEST)
    connectLatch = latch
    ApplicationManager.getApplication().executeOnPooledThread {
      // Locks on the class object, so attempts from every instance run one at a time while they
      // install the shared agent plist and run launchctl.
      synchronized(XPCServiceConnection::class.java) {
        val bridgeServiceReady = ensureBridgeServiceInstalledAndEnabled()
        // If either check fails, afterConnectAttempt is not called and the latch never emits, so
        // waiters end with the timeout in awaitForConnection.
        if (bridgeServiceReady && ensureServiceExecutable(currentServiceFile)) {
          // A supplied uuidOverride skips launching and connects to a service already registered
          // under that key.
          val uuid = uuidOverride ?: launchService(extraSearchPaths, extraArguments)
          val success = connect(uuid)
          if (success) {
            latch.tryEmit(Unit)
          }
          delegate.afterConnectAttempt(success)
        }
      }
    }
  }

  class UnavailableException(message: String) : IllegalStateException(message)

  /**
   * Waits for the connection to be established.
   * This method should only be used after calling [establishConnection].
   *
   * @throws UnavailableException
   */
  @Throws(UnavailableException::class)
  private suspend fun awaitForConnection() {
    /**
     * A null latch means establishConnection was never called on this object.
     */
    val latch = connectLatch ?: throw UnavailableException("Cannot await the connection as not started establishing it")
    try {
      withTimeout(ESTABLISH_CONNECTION_TIMEOUT) {
        latch.first()
      }
    } catch (e: TimeoutCancellationException) {
      throw UnavailableException("Failed waiting too long for the connection to be established")
    }
  }

  private fun connect(uuid: String): Boolean {
    val bridge = Foundation.invoke("BridgeClient", "new")
    val endpoint = Foundation.invoke(bridge, "retrieveEndpointForKey:", Foundation.nsString(uuid))
    Foundation.invoke(bridge, "release")
    // Destroying the process fires processTerminated, which may start another attempt if
    // restartLimit allows it.
    if (endpoint == ID.NIL) {
      XCLog.LOG.warn("Could not retrieve service endpoint for $servicePath")
      serviceProcessHandler?.destroyProcess()
      return false
    }

    connection = Foundation.invoke(Foundation.invoke("NSXPCConnection", "alloc"), "initWithListenerEndpoint:", endpoint)
    // The delegate supplies the protocol interface that the proxy from remoteObjectProxy exposes.
    Foundation.invoke(connection, "setRemoteObjectInterface:", delegate.remoteObjectInterface)
    Foundation.invoke(connection, "resume")

    // When the connection is invalidated, the service process is destroyed, which may trigger a
    // relaunch through the termination listener.
    val invalidationHandler = object : ObjCHelper.MyCallback {
      override fun invoke(pointer: Pointer) {
        XCLog.LOG.warn("$servicePath XPC connection invalidated")
        serviceProcessHandler?.destroyProcess()
        // A connection is invalidated only once, so the handler is no longer needed.
        callbackHolder.remove(this)
      }
    }
    // The invalidation handler stays reachable until the connection calls it.
    callbackHolder.add(invalidationHandler)
    ObjCHelper.performWithCallback(ObjCHelper.getNextCallbackID(), invalidationHandler) {
      Foundation.invoke(connection, "setInvalidationHandler:", it)
    }

    service = Foundation.invoke(connection, "remoteObjectProxy")
    // Retained so the proxy stays alive for later calls outside any autorelease pool.
    Foundation.cfRetain(service)
    return true
  }

  /**
   * Runs [function] inside an autorelease pool.
   */
  private fun <T> withPool(function: () -> T) {
    // Objects autoreleased inside function are freed when the pool drains in finally, even if
    // function throws. The value function returns is discarded.
    val pool = Foundation.NSAutoreleasePool()
    try {
      function()
    } finally {
      pool.drain()
    }
  }

  @Throws(UnavailableException::class)
  suspend fun <T> getValue(function: (Pointer) -> ID, mapper: Mapper<T>): T {
    awaitForConnection()
    val result = CompletableFuture<T>()

    // BoolMapper and LongMapper match only their exact class, while ObjMapper1, 2 and 3 match
    // subclasses too, and the mapper's kind picks the reply block's arity. Any other mapper yields
    // null, which the assertion reports before the not-null assertion throws.
    val callback: Callback? = when {
      mapper.javaClass == BoolMapper::class.java -> { ObjCHelper.MyBoolCallback { result.complete(it as T) } }
      mapper.javaClass == LongMapper::class.java -> { ObjCHelper.MyLongCallback { result.complete(it as T) } }
      ObjMapper1::class.java.isAssignableFrom(mapper.javaClass) -> {
        ObjCHelper.MyIDCallback {
          withPool {
            result.complete((mapper as ObjMapper1<T>).map(it))
          }
        }
      }
      ObjMapper2::class.java.isAssignableFrom(mapper.javaClass) -> {
        ObjCHelper.MyIDCallback2 { arg0, arg1 ->
          withPool {
            result.complete((mapper as ObjMapper2<T>).map(arg0, arg1))
          }
        }
      }
      ObjMapper3::class.java.isAssignableFrom(mapper.javaClass) -> {
        ObjCHelper.MyIDCallback3 { arg0, arg1, arg2 ->
          withPool {
            result.complete((mapper as ObjMapper3<T>).map(arg0, arg1, arg2))
          }
        }
      }
      else -> null
    }
    XCLog.LOG.assertTrue(callback != null)
    callbackHolder.add(callback!!)
    val id = ObjCHelper.getNextCallbackID()
    try {
      withPool {
        // performWithCallback gives function a native pointer to the reply block, which function
        // must pass to the service as an argument.
        ObjCHelper.performWithCallback(id, callback) {
          function(it)
        }
      }

      // Suspends until the service calls the reply block. This includes cancellation, for example
      // from an enclosing withTimeout.
      return result.await().also {
        log(traceLogger, "Result: $it")
      }
    }
    catch (e: CancellationException) {
      // Unregisters the pending block by its id so a late reply is not delivered to this abandoned
      // call.
      ObjCHelper.cancel_callback(id)
      throw e
    }
    finally {
      callbackHolder.remove(callback)
    }
  }

  @Throws(UnavailableException::class)
  suspend fun <T> getValue(mapper: Mapper<T>, selector: String, args: (() -> Array<Any?>)): T {
    // The args lambda runs only after the connection is ready. The reply block pointer is appended
    // as the last argument to the selector.
    return getValue({ invokeServiceWithAvailableConnection(selector, *args(), it) }, mapper)
  }

  @Throws(UnavailableException::class)
  suspend fun awaitForConnectionAndInvokeService(selector: String, args: Array<Any?>): ID {
    awaitForConnection()
    return invokeServiceWithAvailableConnection(selector, *args)
  }

  /**
   * Unsafe way to directly invoke a service's selector, ensure that the connection is ready yourself and guard against exceptions yourself.
   */
  fun invokeServiceWithAvailableConnection(selector: String, vararg args: Any?): ID {
    val service = this.service
    XCLog.LOG.assertTrue(service != null, "Attempted to use an uninitialized connection")
    log(traceLogger, "Invoking selector: $selector")
    if (enableTracing?.invoke() == true) {
      for (arg in args) {
        // Objective-C arguments are logged through their description string, and other values
        // through their Kotlin string form.
        val argDesc = if (arg is ID) Foundation.toStringViaUTF8(Foundation.invoke(arg, "description")) else arg
        log(traceLogger, "\t- $argDesc")
      }
    }
    return Foundation.invoke(service, selector, *args)
  }

  fun dumpTraceLogs() {
    // Holding the queue's own lock keeps concurrent log calls from changing it while joinToString
    // iterates.
    synchronized(traceLogger) {
      if (traceLogger.isNotEmpty()) {
        XCLog.LOG.info("Collected tracing:\n${traceLogger.joinToString("\n")}")
        // Clearing after dumping keeps the same entries from being logged twice.
        traceLogger.clear()
      }
    }
  }

  private fun log(queue: Queue<String>, e: String) {
    // The tracing lambda is checked on every call, so tracing can be switched on and off while
    // running. Each entry is prefixed with a millisecond timestamp.
    if (enableTracing?.invoke() != true) return
    queue.add("${System.currentTimeMillis()} $e")
  }
}
