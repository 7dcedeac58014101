package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValue
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebuggerUtil
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrWatchpointUtil
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.execution.debugger.backend.LLWatchpoint
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import com.jetbrains.cidr.execution.debugger.getCidrCurrentStackFrame
import com.jetbrains.cidr.execution.debugger.getCidrDebugProcess
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.future.await

/**
 * The data breakpoint (watchpoint): stops the program when the memory an expression names is read or written.
 * Such breakpoints belong to the debug process they were made in.
 */
class CidrWatchpointType : XBreakpointType<XBreakpoint<CidrWatchpointType.CidrWatchpointProperties>, CidrWatchpointType.CidrWatchpointProperties>(
  ID, CidrDebuggerBundle.message("debug.watchpoint.type.title")
) {

  /**
   * What a watchpoint watches and how. The expression, access type, lifetime and size are kept as state; the
   * debug process, the engine's value and the outcome of the first registration live only as long as the session.
   */
  class CidrWatchpointProperties : XBreakpointProperties<CidrWatchpointProperties.State>() {
    class State {
      var expr: String? = null
      var accessType: LLWatchpoint.AccessType? = null
      var lifetime: LLWatchpoint.Lifetime? = null
      var sizeBytes: Int? = null
    }

    @Volatile
    var debugProcess: CidrDebugProcess? = null

    @get:JvmName("getLLValue")
    @set:JvmName("setLLValue")
    @Volatile
    var llValue: LLValue? = null

    var expr: String? = null
    var accessType: LLWatchpoint.AccessType? = null
    var lifetime: LLWatchpoint.Lifetime? = null

    /** Null while the size is not known yet. */
    var sizeBytes: Int? = null
      set(value) {
        field = value
        if (value != null) sizeFuture.complete(value)
      }

    /** Why the watchpoint could not be set, null when it was. */
    var error: String? = null
      private set

    private val sizeFuture = CompletableFuture<Int>()
    private val initialRegistration = CompletableFuture<String?>()
    private var valueSuspendContext: WeakReference<XSuspendContext>? = null

    /** Completes once the size is known. */
    fun sizeReady(): CompletableFuture<*> = sizeFuture

    /**
     * Called by the handler once the first attempt to set the watchpoint in the engine is over, with the error or null.
     */
    fun completeInitialRegistration(error: String?) {
      this.error = error
      initialRegistration.complete(error)
    }

    /** Waits for the first registration and gives its error, null when the watchpoint was set. */
    suspend fun awaitInitialRegistration(): String? = initialRegistration.await()

    fun isValueFromSuspendContext(suspendContext: XSuspendContext): Boolean = valueSuspendContext?.get() === suspendContext

    fun rememberValueSuspendContext(suspendContext: XSuspendContext?) {
      valueSuspendContext = suspendContext?.let { WeakReference(it) }
    }

    /** Gives whether the access type changed. */
    fun updateAccessType(accessType: LLWatchpoint.AccessType?): Boolean {
      if (this.accessType == accessType) return false
      this.accessType = accessType
      return true
    }

    /** Gives whether the lifetime changed. */
    fun updateLifetime(lifetime: LLWatchpoint.Lifetime?): Boolean {
      if (this.lifetime == lifetime) return false
      this.lifetime = lifetime
      return true
    }

    override fun getState(): State = State().also {
      it.expr = expr
      it.accessType = accessType
      it.lifetime = lifetime
      it.sizeBytes = sizeBytes
    }

    override fun loadState(state: State) {
      expr = state.expr
      accessType = state.accessType
      lifetime = state.lifetime
      sizeBytes = state.sizeBytes
    }
  }

  /** What an expression to watch evaluated to. */
  sealed class WatchTargetResult {
    /** A value in memory the debugger can watch. */
    class Addressable(val value: CidrPhysicalValue) : WatchTargetResult()

    /** Why the expression cannot be watched. */
    class Problem(val message: String) : WatchTargetResult()
  }

  /** A data breakpoint the user asked for. */
  class DataBreakpointRequest(
    val expression: String,
    val properties: CidrWatchpointProperties,
    val enabled: Boolean,
    val suspend: Boolean,
    val seededValue: XValue?,
  )

  sealed class DataBreakpointCreationResult {
    class Created(val breakpoint: XBreakpoint<CidrWatchpointProperties>) : DataBreakpointCreationResult()

    class Failed(val error: String) : DataBreakpointCreationResult()
  }

  /**
   * The size to show for an expression: [sizeBytes] (null for unknown), whether the user may pick it, and an error
   * or warning about the expression.
   */
  class SizePreview(val sizeBytes: Int?, val userEditable: Boolean, val error: String?, val warning: String?)

  companion object {
    const val ID: String = "CidrWatchpointType"

    /**
     * Creates the data breakpoint the dialog describes; the dialog stays open until it is created or failed.
     */
    @JvmStatic
    fun createDataBreakpoint(project: Project, session: XDebugSession, dialog: CidrAddDataBreakpointDialog) {
      val request = DataBreakpointRequest(dialog.address, dialog.buildProperties(), dialog.isBreakpointEnabled, dialog.isSuspend,
                                          dialog.seededValue)
      dialog.startCreation { CreateDataBreakpoint(project, session, request)() }
    }

    /**
     * Evaluates [expression] in the session's current frame, unless [seededValue] is already a value that can be
     * watched.
     */
    suspend fun evaluateWatchTarget(session: XDebugSession, expression: String, seededValue: XValue?): WatchTargetResult {
      if (seededValue is CidrPhysicalValue && CidrWatchpointUtil.canAddWatchpoint(seededValue)) {
        return WatchTargetResult.Addressable(seededValue)
      }
      val evaluator = getCidrCurrentStackFrame(session)?.evaluator
                      ?: return WatchTargetResult.Problem(CidrDebuggerBundle.message("debug.dataBreakpoint.error.notAddressable"))
      val deferred = CompletableDeferred<WatchTargetResult>()
      evaluator.evaluate(expression, WatchTargetEvaluationCallback(deferred), null)
      return deferred.await()
    }

    /**
     * For an expression that can be watched the user picks one of the sizes the hardware watches, starting from
     * [requestedSize]; otherwise the problem is the error.
     */
    suspend fun previewSize(session: XDebugSession, address: String, requestedSize: Int): SizePreview =
      when (val target = evaluateWatchTarget(session, address, null)) {
        is WatchTargetResult.Problem -> SizePreview(null, userEditable = false, error = target.message, warning = null)
        is WatchTargetResult.Addressable -> SizePreview(requestedSize, userEditable = true, error = null, warning = null)
      }

    /**
     * Adds a data breakpoint for the request to the project and sets it in the session's debug process. A breakpoint
     * the engine refused is removed again.
     */
    suspend fun createDataBreakpointSuspend(
      project: Project,
      session: XDebugSession,
      request: DataBreakpointRequest,
    ): DataBreakpointCreationResult {
      val process = getCidrDebugProcess(session)
      if (process == null || !process.supportsWatchpoints()) {
        return DataBreakpointCreationResult.Failed(CidrDebuggerBundle.message("debug.dataBreakpoint.error.notSupported"))
      }
      val target = evaluateWatchTarget(session, request.expression, request.seededValue)
      if (target is WatchTargetResult.Problem) return DataBreakpointCreationResult.Failed(target.message)
      val frame = getCidrCurrentStackFrame(session)
                  ?: return DataBreakpointCreationResult.Failed(CidrDebuggerBundle.message("debug.dataBreakpoint.error.notAddressable"))

      val properties = request.properties
      properties.debugProcess = process
      properties.expr = request.expression
      try {
        process.postCommand { driver ->
          properties.llValue = driver.evaluate(frame.thread.id, frame.frameIndex, request.expression, null)
        }.await()
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        return DataBreakpointCreationResult.Failed(CidrDebuggerUtil.getExceptionMessage(e))
      }

      val type = XDebuggerUtil.getInstance().findBreakpointType(CidrWatchpointType::class.java)
      val breakpoint = XDebuggerManager.getInstance(project).breakpointManager.addBreakpoint(type, properties)
      breakpoint.isEnabled = request.enabled
      breakpoint.suspendPolicy = if (request.suspend) SuspendPolicy.ALL else SuspendPolicy.NONE
      process.watchpointHandler.registerBreakpoint(breakpoint)

      val error = properties.awaitInitialRegistration()
      if (error != null) {
        AwaitInitialRegistration(project, breakpoint)()
        return DataBreakpointCreationResult.Failed(error)
      }
      return DataBreakpointCreationResult.Created(breakpoint)
    }
  }
}
