/*
 * Builds a live-watches table over a GDB-backed session, then checks three things: the column
 * layout restored from LiveWatchesService, the trimming of added expressions, and removal through
 * RemoveAction. liveSession assembles the chain of objects: a toolchain using the gdb found on
 * PATH, run parameters, a minimal XDebugSession, and a LiveWatchesProcess whose liveWatchesSession
 * the table is built on. The test is skipped when no executable gdb is on PATH. Column formats are
 * stored in the service before the table is constructed, because the column assertions run right
 * after construction.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.util.system.OS
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XStackFrame
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionGDBDriverConfiguration
import com.jetbrains.cidr.cpp.execution.gdbserver.ConnectionMode
import com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.DebugTargetData
import com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.ProcessFusData
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.TrivialRunParameters
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import javax.swing.tree.TreePath

/** The live-watches table of a debug-target session: the watches it keeps and the column layout it restores. */
class LiveWatchesTreeTableTest {
  /**
   * Returns the first directory on PATH that holds an executable file named gdb, or null when none
   * does.
   */
  private fun gdb(): File? = System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, "gdb") }.firstOrNull { it.canExecute() }

  /** The live sub-session of a debug-target process, as the debug-target launcher makes it (GDB is started, not connected). */
  private fun liveSession(project: Project, gdb: File): LiveWatchesDebugSession {
    val toolchain = CPPToolchains.Toolchain(OS.CURRENT).apply { debugger = CPPDebugger.customGdb(gdb) }
    val parameters = TrivialRunParameters(CLionGDBDriverConfiguration(project, CPPEnvironment(toolchain)), GeneralCommandLine())
    // lateinit breaks a cycle. The session's debugProcess getter returns process, but process can
    // only be built from the session, so it is assigned afterwards.
    lateinit var process: LiveWatchesProcess
    // Copied to a local because, inside the anonymous object, `project` would refer to the
    // overriding property itself and the getter would call itself.
    val sessionProject = project
    val session = object : XDebugSession {
      override val project get() = sessionProject
      override val debugProcess: XDebugProcess get() = process
      // The session reports itself as running, neither suspended nor stopped, with no current
      // frame or source position.
      override fun isSuspended() = false
      override fun isStopped() = false
      override fun getCurrentStackFrame(): XStackFrame? = null
      override fun getCurrentPosition(): XSourcePosition? = null
      override fun getSessionName() = "board"
    }
    // The same single command, which selects a remote target at localhost port 3333, is passed for
    // both script arguments of DebugTargetData.
    val script = listOf("-target-select remote localhost:3333")
    val data = DebugTargetData("board", 1, File("firmware.elf"), false, ConnectionMode.REMOTE, script, script)
    process = LiveWatchesProcess(parameters, session, TextConsoleBuilderFactory.getInstance().createBuilder(project), { emptyArray() }, false,
                                 data, ProcessFusData(project, System.currentTimeMillis()))
    return process.liveWatchesSession
  }

  @Test
  fun keepsTrimmedWatchesAndRestoresTheSavedColumns(@TempDir dir: Path) {
    val gdb = gdb()
    assumeTrue(gdb != null, "gdb is needed")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val service = project.service<LiveWatchesService>()
    // The saved order is value, then watch, with widths 90 and 150. The third entry names no
    // existing column, so the table must drop it.
    service.columnFormats = listOf(LiveWatchColumnFormat("livewatches.column.name.value", 90),
                                   LiveWatchColumnFormat("livewatches.column.name.watch", 150),
                                   LiveWatchColumnFormat("no.longer.a.column", 10))
    val table = LiveWatchesTreeTable(liveSession(project, gdb!!))
    try {
      // the saved columns in their saved order; the others stay hidden and an unknown name is dropped
      assertEquals(listOf("livewatches.column.name.value", "livewatches.column.name.watch"),
                   table.columnModel.columns.toList().map { it.identifier })
      assertEquals(90, table.columnModel.getColumn(0).preferredWidth)

      // Expressions are trimmed before they are saved, and a blank one is not saved. The three
      // calls therefore leave two entries: counter and buf[2].
      table.addLiveExpression("  counter ")
      table.addLiveExpression("   ")
      table.addLiveExpression("buf[2]")
      assertEquals(listOf("counter", "buf[2]"), service.expressions.map { it.expression })

      // The selection path root → first child picks the 'counter' row. RemoveAction deletes it and
      // leaves only buf[2].
      val root = table.tableModel.root as LiveWatchesVariable
      table.tree.selectionPath = TreePath(arrayOf(root, root.getChildAt(0)))
      // The action is given the table directly, and the event carries an empty data context.
      RemoveAction(table).actionPerformed(AnActionEvent.createFromDataContext("test", null, DataContext.EMPTY_CONTEXT))
      assertEquals(listOf("buf[2]"), service.expressions.map { it.expression })
      // schedule is read with get(). A non-null value means a refresh of the values was scheduled.
      assertTrue(table.schedule.get() != null, "the values are refreshed while the table is shown")
    }
    finally {
      // Runs in finally so the table is disposed even when an assertion above fails.
      table.dispose()
    }
  }
}
