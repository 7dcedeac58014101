package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.execution.ExecutionException
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.BreakpointsManager
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.future.await
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.debug.BreakpointEventArguments
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments
import org.eclipse.lsp4j.debug.ContinuedEventArguments
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.ModuleEventArguments
import org.eclipse.lsp4j.debug.ProcessEventArguments
import org.eclipse.lsp4j.debug.Scope
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.ThreadEventArguments
import org.eclipse.lsp4j.debug.ThreadsResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
public open class DapDriver(private val configuration: DapDriverConfiguration) : DebuggerDriver() {
  /**
   * A SupervisorJob keeps one failing handler from cancelling the others.
   */
  internal val scope: CoroutineScope = CoroutineScope(SupervisorJob())

  @OptIn(ExperimentalCoroutinesApi::class)
  internal val singleThreadDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

  internal val capabilities: MutableStateFlow<Capabilities> = MutableStateFlow(Capabilities())

  internal val breakpointsManager: BreakpointsManager = BreakpointsManager(this)

  @Volatile
  private var myLoadedForAttach = false
  private val debuggeeExitStatus = AtomicReference<ExitStatus?>(null)
  internal val debuggingTerminated = CompletableFuture<Unit>()

  /**
   * Receives debug adapter events. Thread bookkeeping happens on the calling thread under a lock,
   * and the rest is posted to the single-thread dispatcher.
   */
  private class MyDapClient(private val driver: DapDriver) : IDebugProtocolClient {
    // should not be used directly, use `withSynchronizedThreadsState`
    private val noDirectUseThreadsState = ThreadsState()

    fun getFirstThreadOrNull() = withSynchronizedThreadsState { it.threads.values.firstOrNull() }


    fun getThreadByIdOrNull(threadId: Int) = withSynchronizedThreadsState { it.threads[threadId] }

    fun getLastStoppedThreadOrNull() = withSynchronizedThreadsState { it.lastStoppedThread }

    fun getLastStoppedThread() = getLastStoppedThreadOrNull() ?: throw ExecutionException(CidrDapBundle.message("error.cannot.retrieve.stopped.thread"))

    fun syncAndGetThreads(threads: Array<org.eclipse.lsp4j.debug.Thread>) = withSynchronizedThreadsState {
      syncThreads(it, threads)
      it.threads.values.toList()
    }

    private fun syncThreads(state: ThreadsState, threads: Array<org.eclipse.lsp4j.debug.Thread>) {
      // process thread info from the new threads
      for (thread in threads) {
        val existing = state.threads[thread.id]
        if (existing == null) {
          state.threads[thread.id] = LLThread(thread.id, null, null, thread.name, thread.id.toString())
        }
        else {
          // Keeps the state, work queue and frozen flag gathered earlier, and refreshes only the
          // name.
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
      // Cleared only after a full sync. Threads absent from the response are left in the map.
      state.dirty = false
    }

    inline fun <R> withSynchronizedThreadsState(action: (ThreadsState) -> R): R =
      synchronized(noDirectUseThreadsState) { action(noDirectUseThreadsState) }

    override fun initialized() {
      driver.serverInitialized.complete(Unit)
    }

    override fun capabilities(args: CapabilitiesEventArguments) {
      driver.scope.launch(driver.singleThreadDispatcher) {
        submitCapabilities(driver, this@MyDapClient, args)
      }
    }

    override fun thread(args: ThreadEventArguments) {
      withSynchronizedThreadsState {
        // Any other reason leaves the map as is but still marks it dirty.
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

    // Returns null when the cached threads are current, so no threads request is sent.
    private fun actualizeThreads(): CompletableFuture<Void>? {
      val dirty = withSynchronizedThreadsState { it.dirty }
      if (dirty) {
        return driver.getServer().threads().thenAccept { response: ThreadsResponse ->
          withSynchronizedThreadsState { syncThreads(it, response.threads) }
        }
      }
      else {
        return null
      }
    }

    override fun stopped(args: StoppedEventArguments) {
      withSynchronizedThreadsState { it.dirty = true }


      // The first stop after attaching is resumed rather than reported when the configuration asks
      // for it. The return skips the thread refresh and the stopped handling.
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

      // Called before launching so the threads request goes out at once. The result is usually
      // non-null because dirty was just set, unless a concurrent sync cleared it.
      val actualizedThreadsFuture = actualizeThreads()

      driver.scope.launch(driver.singleThreadDispatcher) {
        submitStopped(driver, this@MyDapClient, args, actualizedThreadsFuture)
      }
    }

    private suspend fun DapDriver.readReturnValue(dapFrameId: Int): CidrDapValue? {
      getReturnValueScope(dapFrameId)?.let { returnValueScope ->
        val returnValues = queryVariables(returnValueScope.variablesReference).await().variables
        // Only the first variable of the return value scope is used. The result is null when the
        // scope is missing or empty.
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

    override fun continued(args: ContinuedEventArguments) {
      driver.scope.launch(driver.singleThreadDispatcher) {
        submitContinued(driver)
      }
    }

    override fun terminated(args: TerminatedEventArguments?) {
      // Completing has no effect if exited already completed the future.
      driver.debuggingTerminated.complete(Unit)
      driver.myHandler.handleDebugSessionStopRequested()
    }

    override fun breakpoint(args: BreakpointEventArguments) {
      // Breakpoints without an id cannot be matched and are ignored.
      val breakpointId = args.breakpoint.id ?: return
      if (args.reason == "changed") {
        val modCounter = driver.breakpointsManager.getModificationCounter(breakpointId)
        // Read now, on the event thread, so the handler can tell whether the breakpoint was
        // changed locally after this event arrived.
        val modCountBeforeSubmit = modCounter.get()

        driver.scope.launch(driver.singleThreadDispatcher) {
          submitBreakpoint(driver, breakpointId, modCounter, modCountBeforeSubmit, args, this@MyDapClient)
        }
      }
    }

    override fun process(args: ProcessEventArguments) {

    }

    override fun exited(args: ExitedEventArguments) {
      // Stored before completing debuggingTerminated so anything waiting on it can read the
      // status.
      val exitStatus = ExitStatus(args.exitCode)
      driver.debuggeeExitStatus.set(exitStatus)
      driver.debuggingTerminated.complete(Unit)
      driver.scope.launch(driver.singleThreadDispatcher) {
        submitExited(driver, exitStatus)
      }
    }
  }

}
