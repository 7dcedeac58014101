package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebugProcessThreadFreezer
import com.jetbrains.cidr.execution.debugger.CidrStackFrame
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import kotlinx.coroutines.runBlocking

private const val FREEZE_OTHER_THREADS_ID = "CidrDebugger.FreezeOtherThreads"
private const val UNFREEZE_ALL_THREADS_ID = "CidrDebugger.UnfreezeAllThreads"

/**
 * A frames-view action that hands the thread of the selected frame to its [handler], with the thread freezer of the
 * debug process. What the debugger refuses is printed to the debugger console.
 */
abstract class CidrThreadFreezeAction(private val handler: CidrThreadFreezeHandler) : AnAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val thread = selected(e)?.second
    e.presentation.isEnabledAndVisible = thread != null && handler.canHandle(thread)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val (process, thread) = selected(e) ?: return
    try {
      runBlocking { handler.handle(CidrDebugProcessThreadFreezer(process), thread) }
    }
    catch (ex: Exception) {
      process.printlnToConsole((ex.cause ?: ex).message ?: ex.toString())
    }
    process.session.rebuildViews()
  }

  private fun selected(e: AnActionEvent): Pair<CidrDebugProcess, LLThread>? {
    val session = e.getData(XDebugSession.DATA_KEY) ?: return null
    val process = session.debugProcess as? CidrDebugProcess ?: return null
    val frame = session.currentStackFrame as? CidrStackFrame ?: return null
    return process to frame.thread
  }
}

/** Freeze Other Threads: only the selected thread runs on; Unfreeze All Threads undoes it. */
class CidrFreezeOtherThreadsAction
  : CidrThreadFreezeAction(CidrFreezeOtherThreadsHandler(FREEZE_OTHER_THREADS_ID, UNFREEZE_ALL_THREADS_ID, ""))

/** Unfreeze All Threads: every thread runs on again. */
class CidrUnfreezeAllThreadsAction
  : CidrThreadFreezeAction(CidrUnfreezeAllThreadsHandler(UNFREEZE_ALL_THREADS_ID, "", FREEZE_OTHER_THREADS_ID))
