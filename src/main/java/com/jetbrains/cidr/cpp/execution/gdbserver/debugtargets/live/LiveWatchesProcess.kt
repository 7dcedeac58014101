/*
 * Runs a regular debug-target process alongside a second debug session for live watches, and
 * forwards lifecycle calls to that second session. The constructor marks the main session's data
 * with LIVE_WATCHES_ENABLED and builds the sub-session, named after the main session with a
 * "#live" suffix. start, sessionInitialized and stop each run the parent implementation first and
 * then the sub-session's counterpart. The tab layouter keeps the parent's extra content and then
 * adds the live-watch content for the same sub-session.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.frame.asProxy
import com.intellij.xdebugger.ui.XDebugTabLayouter
import com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.DebugTargetData
import com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.DebugTargetProcess
import com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.ProcessFusData
import com.jetbrains.cidr.execution.RunParameters

class LiveWatchesProcess(
  parameters: RunParameters,
  session: XDebugSession,
  consoleBuilder: TextConsoleBuilder,
  backendConsoleFilterProvider: (Project) -> Array<Filter>,
  emulateTerminal: Boolean,
  debugTargetData: DebugTargetData,
  fusData: ProcessFusData,
) : DebugTargetProcess(parameters, session, consoleBuilder, backendConsoleFilterProvider, emulateTerminal, debugTargetData, fusData) {
  internal val liveWatchesSession: LiveWatchesDebugSession

  init {
    // The flag is set on the main session's data before the sub-session is constructed.
    LIVE_WATCHES_ENABLED.set(session.asProxy().sessionData, true)

    // For example, a session named "Board" gets a sub-session named "Board#live".
    val subsessionName = "${session.sessionName}#live"
    val project = project
    val executionEnvironment = session.executionEnvironment
    liveWatchesSession = LiveWatchesDebugSession(
      parameters,
      subsessionName,
      debugTargetData,
      project,
      executionEnvironment,
      consoleBuilder,
      debugTargetData.liveWatchesConnectionScript ?: listOf(),
      this)
  }

  override fun stop() {
    super.stop()
    // The sub-session is stopped only after the main process's own stop has run.
    liveWatchesSession.stop()
  }

  override fun start() {
    super.start()
    // The sub-session's process handler is notified as started before its debug process starts,
    // and both happen after the main target has started.
    liveWatchesSession.debugProcess.processHandler.startNotify()
    liveWatchesSession.debugProcess.start()
  }

  override fun sessionInitialized() {
    super.sessionInitialized()
    liveWatchesSession.debugProcess.sessionInitialized()
  }

  override fun createTabLayouter(): XDebugTabLayouter {
    val superLayouter = super.createTabLayouter()
    return object : XDebugTabLayouter() {
      override fun registerAdditionalContent(ui: RunnerLayoutUi) {
        superLayouter.registerAdditionalContent(ui)
        // Parent content is registered first, so the live content is added after it in the same
        // layout.
        addLiveContent(ui, liveWatchesSession)
      }
    }
  }
}
