/*
 * Checks when the Natvis reload action is offered: the LLDB configuration's natvis mode must be
 * ENABLED, and the global LLDB natvis renderers setting must be on. Each case builds a fresh
 * configuration, session and process, runs update and reads enabled-and-visible. The global
 * setting is switched off for the last case and set back afterwards.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.execution.RunParameters
import com.jetbrains.cidr.execution.TrivialRunParameters
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class NatvisReloadActionTest {
  @Test
  fun `natvis reload is offered for an LLDB session that loads natvis while natvis renderers are on`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The settings are application-wide, so a change made here outlives the test unless it is
    // undone.
    val settings = CidrDebuggerSettings.getInstance()

    // Builds one session for the given mode and returns whether update left the action enabled and
    // visible; the process is disposed before returning.
    fun offered(natvisMode: LLDBDriverConfiguration.NatvisMode): Boolean {
      // The configuration differs from the default only in the natvis mode it reports.
      val configuration = object : LLDBDriverConfiguration() {
        override val natvisMode get() = natvisMode
      }
      // lateinit because the session returns the process while the process is built from the
      // session.
      lateinit var process: CidrDebugProcess
      val session = object : XDebugSession {
        override val project get() = project
        override val debugProcess get() = process
        override fun isSuspended() = true
        override fun isStopped() = false
        override fun getCurrentStackFrame() = null
        override fun getCurrentPosition() = null
        override fun getSessionName() = "test"
      }
      process = object : CidrDebugProcess(session) {
        // The process's run parameters carry this configuration, the only place where the natvis
        // mode enters.
        override fun getRunParameters(): RunParameters = TrivialRunParameters(configuration, GeneralCommandLine())
      }
      // The context offers both the project and the session.
      val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(XDebugSession.DATA_KEY, session).build()
      val event = AnActionEvent.createFromDataContext("test", null, context)
      try {
        NatvisReloadAction().update(event)
        return event.presentation.isEnabledAndVisible
      }
      finally {
        // finally runs after the return value is computed, so the process is disposed in both
        // outcomes.
        Disposer.dispose(process.processDisposable)
      }
    }

    // The first case requires the global setting to be on already, so it is on when the test
    // starts.
    assertEquals(true, offered(LLDBDriverConfiguration.NatvisMode.ENABLED))
    assertEquals(false, offered(LLDBDriverConfiguration.NatvisMode.DISABLED))
    // With the renderers setting off, even an ENABLED configuration must not get the action.
    settings.isLLDBNatvisRenderersEnabled = false
    try {
      assertEquals(false, offered(LLDBDriverConfiguration.NatvisMode.ENABLED))
    }
    finally {
      // The setting is put back to true, the value the first case relied on, even if the assertion
      // fails.
      settings.isLLDBNatvisRenderersEnabled = true
    }
  }
}
