package com.jetbrains.cidr.execution.debugger

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.execution.debugger.memory.GotoAddressPanel
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MemoryViewPanelTest {
  @Test
  fun `the memory view of a debug process shows its hex dump in the registered editor with the go-to-address panel`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val openedProject = project
    val session = object : XDebugSession {
      override val project get() = openedProject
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
      assertSame(process.memory.hexdumpDoc.virtualFile, panel.fileEditor.file)
      assertSame(panel.gotoAddressPanel, GotoAddressPanel.GOTO_ADDRESS_FILE_EDITOR_KEY[panel.fileEditor])
      assertSame(panel, process.hexdumpViewPanel)
    }
    finally {
      Disposer.dispose(process.processDisposable)
    }
  }
}
