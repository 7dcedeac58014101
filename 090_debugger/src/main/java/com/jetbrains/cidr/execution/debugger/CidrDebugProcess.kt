package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import java.util.concurrent.CompletableFuture

/**
 * The debug process of a native program: runs the debugger driver and carries the session's commands to it.
 * The driver is made by each kind of process; the commands posted before it is there wait for it.
 */
abstract class CidrDebugProcess(session: XDebugSession) : XDebugProcess(session), UserDataHolder by UserDataHolderBase() {

  val project: Project
    get() = session.project

  /**
   * Disposed when the process ends; listeners of the process go away with it.
   */
  val processDisposable: Disposable = Disposer.newDisposable("CidrDebugProcess")

  private val pendingCommands = mutableListOf<Pair<DebuggerCommand, CompletableFuture<Void?>>>()

  @Volatile
  private var driver: DebuggerDriver? = null

  private var hexChangedHandler: HexChangedHandler? = null

  /**
   * A piece of work for the driver.
   */
  fun interface DebuggerCommand {
    @Throws(Exception::class)
    fun run(driver: DebuggerDriver)
  }

  /**
   * A command whose result changes what the debugger views show.
   */
  fun interface DebuggerUIUpdateCommand : DebuggerCommand

  fun interface HexChangedHandler {
    fun handleHexChanged()
  }

  /**
   * Runs [command] on the driver, at once when the driver is there, else once it is.
   * The future completes when the command has run and fails with what the command threw.
   */
  fun postCommand(command: DebuggerCommand): CompletableFuture<Void?> {
    val future = CompletableFuture<Void?>()
    val current = synchronized(pendingCommands) {
      driver ?: run {
        pendingCommands.add(command to future)
        return future
      }
    }
    runCommand(current, command, future)
    return future
  }

  /**
   * Hands the started driver to the process; commands posted so far run now, in the order they came.
   */
  protected fun driverStarted(started: DebuggerDriver) {
    val waiting = synchronized(pendingCommands) {
      driver = started
      pendingCommands.toList().also { pendingCommands.clear() }
    }
    for ((command, future) in waiting) {
      runCommand(started, command, future)
    }
  }

  private fun runCommand(driver: DebuggerDriver, command: DebuggerCommand, future: CompletableFuture<Void?>) {
    try {
      command.run(driver)
      future.complete(null)
    }
    catch (e: Exception) {
      CidrDebuggerLog.LOG.debug(e)
      future.completeExceptionally(e)
    }
  }

  fun setHexChangedHandler(handler: HexChangedHandler?) {
    hexChangedHandler = handler
  }

  /**
   * Tells the process that the hex display setting changed.
   */
  fun handleHexChanged() {
    hexChangedHandler?.handleHexChanged()
  }

  override fun stop() {
    Disposer.dispose(processDisposable)
  }

  /**
   * Whether the driver can move the execution point to another line; false until the driver is there.
   */
  fun driverSupportsJumpToLine(): Boolean = driver?.supportsJumpToLine() ?: false

  /**
   * Moves the execution point of [thread] to the (0-based) [line] of [file], within the current function.
   */
  fun jumpToLine(thread: LLThread, file: VirtualFile, line: Int): CompletableFuture<Void?> =
    postCommand { driver -> driver.jumpToLine(thread, file.path, line, false) }
}
