/*
 * Runs the registered CidrWorkspaceInitializationActivity against two providers registered in
 * order. In the first run, the first provider fails with an IllegalStateException and the second
 * provider's workspace still becomes initialized. In the second run, the first provider throws
 * ProcessCanceledException, which ends the run before the second provider and is not logged. A
 * java.util.logging handler counts SEVERE records to tell a logged failure from an unlogged
 * cancellation.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.idea.startApplication
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.lang.workspace.RunAfterOCWorkspaceIsInitialized
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/** The registered activity asks every workspace provider to load its workspace; a failure is logged and the next still loads. */
class CidrWorkspaceInitializationActivityTest {
  /**
   * Returns the given workspace, or throws the given failure instead when one is set, so one class
   * can act as either a working provider or a broken one.
   */
  private class Provider(private val workspace: CidrWorkspace?, private val failure: RuntimeException? = null) : CidrWorkspaceProvider {
    override fun getWorkspace(project: Project): CidrWorkspace? = failure?.let { throw it } ?: workspace
  }

  /**
   * Clears the registered extensions after each test, and also midway through the test, so the
   * providers of one run never leak into the next.
   */
  @AfterEach
  fun forgetExtensions() = ExtensionsAreaImpl.getInstance().reset()

  @Test
  fun `each provider loads its workspace, past one that fails, and cancellation stops the rest`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val workspace = CidrWorkspaceTest.TestWorkspace(project, emptyList()).apply { link(dir) }
    val area = ExtensionsAreaImpl.getInstance()
    // Registration order matters: the failing provider comes first, which proves that a failure
    // does not stop the providers after it.
    area.registerExtension(CidrWorkspaceProvider.EP_NAME.name, Provider(null, IllegalStateException("broken provider")))
    area.registerExtension(CidrWorkspaceProvider.EP_NAME.name, Provider(workspace))
    val activity = RunAfterOCWorkspaceIsInitialized.EP_NAME.findExtensionOrFail(CidrWorkspaceInitializationActivity::class.java)
    val errors = ArrayList<String?>()
    val log = Logger.getLogger("#" + CidrWorkspaceInitializationActivity::class.java.name)
    val handler = object : Handler() {
      // Keeps only the messages of SEVERE records, so the list grows only by errors the activity
      // logs with their exception.
      override fun publish(record: LogRecord) { if (record.level == Level.SEVERE) errors += record.thrown?.message }
      override fun flush() {}
      override fun close() {}
    }
    log.addHandler(handler)
    try {
      runBlocking { activity.runActivitySuspend(project) }
      assertEquals(listOf("broken provider"), errors)
      assertEquals(listOf(workspace), CidrWorkspace.getInitializedWorkspaces(project))

      // Unloading empties the initialized list, so the second run's result depends only on the
      // providers registered for it.
      workspace.unload(true)
      forgetExtensions()
      area.registerExtension(CidrWorkspaceProvider.EP_NAME.name, Provider(null, ProcessCanceledException()))
      area.registerExtension(CidrWorkspaceProvider.EP_NAME.name, Provider(workspace))
      // The cancellation thrown by the first provider must reach the caller, and the second
      // provider's workspace must stay uninitialized.
      assertThrows(ProcessCanceledException::class.java) { runBlocking { activity.runActivitySuspend(project) } }
      assertEquals(emptyList<CidrWorkspace>(), CidrWorkspace.getInitializedWorkspaces(project))
      // The single entry is still "broken provider" from the first run.
      assertEquals(1, errors.size, "cancellation is not logged")
    }
    finally {
      log.removeHandler(handler)
    }
  }
}
