/*
 * Compiles a small C program with gcc and runs it under gdb through GdbTestSession until a
 * breakpoint stops it. It then places an editor caret on a later line and runs the Jump to Line
 * action. The test polls the top frame until the thread stands at the caret line, and checks
 * through gdb that the skipped assignments never ran. The test is skipped where gdb or gcc is
 * missing or the build fails, and the session is closed by use even when an assertion fails.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.cidr.execution.TrivialInstaller
import com.jetbrains.cidr.execution.debugger.CidrStackFrame
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriverConfiguration
import com.jetbrains.cidr.execution.debugger.backend.gdb.GdbTestSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.TimeUnit

/** Jump to Line moves the selected frame's thread to the caret's line, with real gdb; the skipped lines do not run. */
class CidrJumpToLineActionTest {
  /**
   * A tool counts as present when some PATH directory holds an executable file of that name; an
   * unset PATH yields an empty list and so false.
   */
  private fun onPath(tool: String) = System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, tool).canExecute() }

  @Test
  fun `the thread goes on from the caret line`(@TempDir dir: File) {
    // assumeTrue marks the test skipped instead of failed on machines without the tools.
    assumeTrue(onPath("gdb") && onPath("gcc"), "gdb and gcc are needed")
    val source = File(dir, "prog.c")
    source.writeText("int main(void) {\n  volatile int x = 1;\n  x = 2;\n  x = 3;\n  return x;\n}\n")
    val program = File(dir, "prog")
    // -g gives the line information that breakpoints and frame lines rely on. -O0 keeps each
    // statement on its own line, so jumping over lines skips exactly their assignments.
    val gcc = ProcessBuilder("gcc", "-g", "-O0", "-o", program.path, source.path).redirectErrorStream(true).start()
    // A build that times out after 60 s or exits non-zero also skips the test.
    assumeTrue(gcc.waitFor(60, TimeUnit.SECONDS) && gcc.exitValue() == 0, "gcc could not build the program")

    // The application has to be running before a project can be opened.
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir.toPath())
    GdbTestSession(project, GDBDriverConfiguration(), program).use { gdbSession ->
      val driver = gdbSession.driver
      // The program is loaded but not yet started, so the breakpoint set next is in place before
      // it runs.
      val inferior = driver.loadForLaunch(TrivialInstaller(GeneralCommandLine(program.path)), null)
      driver.addBreakpoint(source.path, 2, null, false)
      inferior.start()
      // poll returns null after 60 s without a stop, and !! then fails the test.
      val stop = gdbSession.stops.poll(60, TimeUnit.SECONDS)!!
      assertEquals(2, stop.frame.line)
      // The action works from the session's current frame, so it is set to the frame of this stop.
      gdbSession.currentFrame = CidrStackFrame(gdbSession.process, stop.thread, stop.frame)
      // The context below carries only the project and the editor, so the session has to be
      // registered with the project's debugger manager.
      XDebuggerManager.getInstance(project).addSession(gdbSession.process.session)

      // The caret stands on "return x;", the fifth line.
      val file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(source)!!
      val document = FileDocumentManager.getInstance().getDocument(file)!!
      // The caret goes to the offset of "return", which sets its line.
      val caret = CaretModel().apply { moveToOffset(source.readText().indexOf("return")) }
      // The editor supplies only a document, a project and a caret model.
      val editor = object : Editor {
        override fun getDocument() = document
        override fun getProject() = project
        override fun getCaretModel() = caret
      }
      val context = SimpleDataContext.builder()
        .add(CommonDataKeys.PROJECT, project)
        .add(CommonDataKeys.EDITOR, editor)
        .build()
      val action = ActionManager.getInstance().getAction("CidrDebugger.JumpToLine")!!
      val event = AnActionEvent.createFromDataContext("test", null, context)
      // update runs before actionPerformed, as the platform does, and decides whether the action
      // is enabled.
      action.update(event)
      assertTrue(event.presentation.isEnabledAndVisible)
      action.actionPerformed(event)

      var line = -1
      val deadline = System.currentTimeMillis() + 30_000
      while (line != 4 && System.currentTimeMillis() < deadline) {
        Thread.sleep(100)
        line = driver.getFrames(stop.thread, 0, 1, false).list[0].line
      }
      assertEquals(4, line)
      // Lines 3 and 4 were skipped, so x keeps its first value.
      assertEquals("1", driver.executeInterpreterCommand("print x").substringAfter("= ").trim())

      // Without an editor there is no caret line to jump to.
      val noCaret = AnActionEvent.createFromDataContext("test", null, SimpleDataContext.getProjectContext(project))
      action.update(noCaret)
      // With only the project in the context, update disables the action.
      assertFalse(noCaret.presentation.isEnabled)
    }
  }
}
