/*
 * Builds a CidrDebugProcess on a stub session and checks that its memory view panel is wired to
 * the process's hex dump document. It also checks the column-count options that the document
 * offers as toggle actions. The process's disposable is disposed at the end, whatever the outcome.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.execution.debugger.memory.GotoAddressPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MemoryViewPanelTest {
  @Test
  fun `the memory view of a debug process shows its hex dump in the registered editor with the go-to-address panel`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Inside the anonymous session, `project` refers to the object's own property, so the outer
    // project is captured under another name.
    val openedProject = project
    val session = object : XDebugSession {
      override val project get() = openedProject
      // The process under test never reads `debugProcess` on the paths used here.
      override val debugProcess get() = throw UnsupportedOperationException()
      override fun isSuspended() = true
      override fun isStopped() = false
      override fun getCurrentStackFrame() = null
      override fun getCurrentPosition() = null
      override fun getSessionName() = "test"
    }
    val process = object : CidrDebugProcess(session) {}
    try {
      val panel = process.getMemoryViewPanel()!!
      // The panel's editor shows the virtual file of the process's hex dump document.
      assertSame(process.memory.hexdumpDoc.virtualFile, panel.fileEditor.file)
      // The go-to-address panel is stored on that editor under its key, and the process keeps this
      // same panel.
      assertSame(panel.gotoAddressPanel, GotoAddressPanel.GOTO_ADDRESS_FILE_EDITOR_KEY[panel.fileEditor])
      assertSame(panel, process.hexdumpViewPanel)

      // The hex dump's columns option: choosing 8 leaves 8 the only selected count.
      val doc = process.memory.hexdumpDoc
      // The document's options give a single action, a group whose children are toggle actions
      // labelled with column counts.
      val counts = (doc.options.getOptionActions(doc).single() as ActionGroup).getChildren(null).map { it as ToggleAction }
      val event = AnActionEvent.createFromDataContext("test", null, SimpleDataContext.getProjectContext(project))
      assertEquals(listOf("16"), counts.filter { it.isSelected(event) }.map { it.templateText })
      // Selecting 8 clears 16, so the counts behave as a single choice.
      counts.single { it.templateText == "8" }.setSelected(event, true)
      assertEquals(listOf("8"), counts.filter { it.isSelected(event) }.map { it.templateText })
      // The default of 16 is put back before disposal.
      counts.single { it.templateText == "16" }.setSelected(event, true)
    }
    finally {
      Disposer.dispose(process.processDisposable)
    }
  }
}
