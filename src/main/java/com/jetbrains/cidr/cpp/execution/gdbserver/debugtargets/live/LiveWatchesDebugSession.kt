/*
 * Implements an XDebugSession for live watches, which observes the target without suspending it.
 * It creates a LiveWatchesSubProcess that owns this session and takes its stop and stopped state
 * from that process's handler. Apart from the current stack frame, it keeps no state. Other
 * queries return null, do nothing or give fixed values. Stepping, running to a position and
 * resuming throw UnsupportedOperationException. Reported messages become IDE notifications.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.NlsSafe
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.XDebuggerManagerImpl
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import com.intellij.xdebugger.stepping.XSmartStepIntoVariant
import com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.DebugTargetData
import com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.DebugTargetProcess
import com.jetbrains.cidr.execution.RunParameters
import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

class LiveWatchesDebugSession(parameters: RunParameters,
                              @NlsSafe private val name: String,
                              debugTargetData: DebugTargetData,
                              override val project: Project,
                              override val executionEnvironment: ExecutionEnvironment?,
                              textConsoleBuilder: TextConsoleBuilder,
                              connectionCommands: List<String>,
                              parentProcess: DebugTargetProcess)
  : XDebugSession {
  /**
   * The subprocess gets this session as its owner while the session is still being built, before
   * the two fields below are set.
   */
  override val debugProcess = LiveWatchesSubProcess(parameters, this, textConsoleBuilder, debugTargetData, connectionCommands, parentProcess)
  private var currentExecutionStack: XExecutionStack? = null
  private var currentFrame: XStackFrame? = null

  /**
   * Stores the stack and frame but ignores isTopFrame and notifies no listeners.
   */
  override fun setCurrentStackFrame(executionStack: XExecutionStack, frame: XStackFrame, isTopFrame: Boolean) {
    currentExecutionStack = executionStack
    currentFrame = frame
  }

  /**
   * Returns the last frame given to setCurrentStackFrame, or null. The position getters always
   * return null whatever frame is set.
   */
  override fun getCurrentStackFrame(): XStackFrame? = currentFrame

  override fun getCurrentPosition(): XSourcePosition? = null

  override fun getTopFramePosition(): XSourcePosition? = null

  override fun getSuspendContext(): XSuspendContext? = null

  /**
   * Builds a new descriptor on every call, using the subprocess's handler, an empty panel and the
   * session name, and marks it as not hidden.
   */
  override fun getRunContentDescriptor(): RunContentDescriptor =
    object : RunContentDescriptor(null, debugProcess.processHandler, JPanel(), sessionName) {
      override fun isHiddenContent(): Boolean = false
    }

  override fun getSessionName(): String = name

  /**
   * Shared by every stepping and run-control entry point below, so calling any of them fails at
   * once.
   */
  private fun notSupported() {
    throw UnsupportedOperationException("Non-intrusive debug session")
  }

  override fun stop() {
    debugProcess.stop()
  }

  override fun isMixedMode(): Boolean {
    return false
  }

  /**
   * The session counts as stopped as soon as the handler starts terminating, not only once it has
   * terminated.
   */
  override fun isStopped(): Boolean = debugProcess.processHandler.run { isProcessTerminated || isProcessTerminating }

  /**
   * Paused and suspended both mean "not stopped". Example: while the handler is running, isStopped
   * is false, so isPaused and isSuspended are both true.
   */
  override fun isPaused(): Boolean = !isStopped

  override fun isSuspended(): Boolean = isPaused

  override fun stepOver(ignoreBreakpoints: Boolean) {
    notSupported()
  }

  override fun stepInto() {
    notSupported()
  }

  override fun stepOut() {
    notSupported()
  }

  override fun forceStepInto() {
    notSupported()
  }

  /**
   * Pause does nothing, unlike the stepping calls, which throw.
   */
  override fun pause() {
  }

  override fun runToPosition(position: XSourcePosition, ignoreBreakpoints: Boolean) {
    notSupported()
  }

  override fun resume() {
    notSupported()
  }

  override fun sessionResumed() {
    notSupported()
  }

  override fun setPauseActionSupported(isSupported: Boolean) {
  }

  override fun <V : XSmartStepIntoVariant> smartStepInto(handler: XSmartStepIntoHandler<V>, variant: V) {
    notSupported()
  }

  override fun updateBreakpointPresentation(breakpoint: XLineBreakpoint<*>, icon: Icon?, errorMessage: String?) {
  }

  override fun setBreakpointVerified(breakpoint: XLineBreakpoint<*>) {
  }

  override fun setBreakpointInvalid(breakpoint: XLineBreakpoint<*>, errorMessage: String?) {
  }

  override fun setBreakpointMuted(muted: Boolean) {
  }

  override fun initBreakpoints() {
  }

  /**
   * Breakpoints always report as muted, and breakpointReached returns false, so a hit never
   * suspends anything through this session.
   */
  override fun areBreakpointsMuted(): Boolean = true

  override fun breakpointReached(breakpoint: XBreakpoint<*>, evaluatedLogExpression: String?, suspendContext: XSuspendContext): Boolean =
    false

  override fun showExecutionPoint() {
  }

  override fun updateExecutionPosition() {
  }

  override fun positionReached(suspendContext: XSuspendContext) {
  }

  /**
   * Listeners are dropped, so no session event ever reaches them.
   */
  override fun addSessionListener(listener: XDebugSessionListener, parentDisposable: Disposable) {
  }

  override fun addSessionListener(listener: XDebugSessionListener) {
  }

  override fun removeSessionListener(listener: XDebugSessionListener) {
  }

  /**
   * The session has no runner UI, console or run profile.
   */
  override fun getUI(): RunnerLayoutUi? = null

  override fun getConsoleView(): ConsoleView? = null

  override fun getRunProfile(): RunProfile? = null

  override fun rebuildViews() {
  }

  /**
   * Posts a notification in the debugger's notification group, with its type taken from the
   * MessageType. The listener gets only ACTIVATED hyperlink events, that is clicks, and never
   * hover enter or exit.
   */
  override fun reportMessage(message: String, type: MessageType, listener: HyperlinkListener?) {
    val notificationGroup = XDebuggerManagerImpl.getNotificationGroup()
    val notificationType = type.toNotificationType()
    val notification = notificationGroup.createNotification(message, notificationType)
    if (listener != null) {
      notification.setListener { _, e ->
        if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
          listener.hyperlinkUpdate(e)
        }
      }
    }
    // The notification is shown in this session's project.
    notification.notify(project)
  }
}
