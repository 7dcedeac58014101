/*
 * Checks that the move-memory-view action, found through the project's current debug session,
 * opens the session's hex dump document in an editor. The session and the process are built in the
 * test, with the process subclassed empty. The process is disposed in finally so its resources go
 * even when an assertion fails.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MoveMemoryViewToEditorActionTest {
  @Test
  fun `the memory view of the current debug session moves into an editor`(@TempDir dir: Path) {
    startApplication(emptyList())
    val openedProject = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The session object below overrides project, so the opened project is held in a second name
    // it can return without referring to itself.
    val project = openedProject
    // lateinit breaks the cycle: the session returns the process, but the process is constructed
    // from the session.
    lateinit var process: CidrDebugProcess
    // The session reports itself suspended and not stopped, which is the state the action is
    // exercised in here.
    val session = object : XDebugSession {
      override val project get() = openedProject
      override val debugProcess get() = process
      override fun isSuspended() = true
      override fun isStopped() = false
      override fun getCurrentStackFrame() = null
      override fun getCurrentPosition() = null
      override fun getSessionName() = "test"
    }
    process = object : CidrDebugProcess(session) {}
    // Registering the session lets the action find it from a context that holds only the project.
    XDebuggerManager.getInstance(project).addSession(session)
    val event = AnActionEvent.createFromDataContext("test", null, SimpleDataContext.getProjectContext(project))
    try {
      val action = MoveMemoryViewToEditorAction()
      action.update(event)
      // update must leave the action both visible and enabled.
      assertTrue(event.presentation.isVisible && event.presentation.isEnabled)

      action.actionPerformed(event)
      // The document's virtual file is what the editor opens.
      val file = process.memory.hexdumpDoc.virtualFile
      // Exactly one file is open afterwards, and it is the hex dump.
      assertEquals(listOf(file), FileEditorManager.getInstance(project).openFiles.toList())
      // The CLOSING_TO_REOPEN flag must not be left on the file once the move is done.
      assertNull(file.getUserData(FileEditorManagerImpl.CLOSING_TO_REOPEN))
    }
    finally {
      // The process disposable is released even if an assertion above fails.
      Disposer.dispose(process.processDisposable)
    }
  }
}
