/*
 * Runs the post-startup executor, found among the postStartupActivity extensions, against a real
 * project, with recording activities registered on the two phase extension points. The first test
 * starts the executor in the background and checks that nothing runs and the tracker stays open
 * during a 300 ms wait. It then runs the workspace initialization activity and waits for all
 * post-workspace activities to finish. The second test cancels the executor before the workspace
 * is ever initialized and expects no activity to have run.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.idea.startApplication
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.Collections

/**
 * The registered executor waits for the workspace, runs the after-initialization activities, then the after-loading ones,
 * and marks the project's tracker finished, also when it is cancelled.
 */
class PostOCWorkspaceStartupActivityExecutorTest {
  /**
   * One class implements both phase interfaces, so the same recorder fits either extension point;
   * it logs its name before the optional failure, so a failing activity still appears in the log.
   */
  private class Recording(val log: MutableList<String>, val name: String, val fails: Boolean = false) :
    RunAfterOCWorkspaceIsInitialized, RunAfterOCWorkspaceIsLoaded {
    override suspend fun runActivitySuspend(project: Project) {
      log += name
      if (fails) throw IllegalStateException("$name failed")
    }
  }

  /**
   * Resetting after each test keeps registered recorders from reaching the next one.
   */
  @AfterEach
  fun forgetExtensions() = ExtensionsAreaImpl.getInstance().reset()

  /**
   * single() fails unless exactly one postStartupActivity extension is of type T.
   */
  private inline fun <reified T> startupActivity(): T =
    ExtensionPointName.create<Any>("com.intellij.postStartupActivity").extensionList.filterIsInstance<T>().single()

  @Test
  fun `the phases run in order once the workspace is initialized, past a failing activity`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The list is synchronized because activities append from Dispatchers.Default threads while
    // the test thread reads it.
    val log = Collections.synchronizedList(ArrayList<String>())
    val area = ExtensionsAreaImpl.getInstance()
    // "loaded" is registered first but is expected last: the run order follows the phase, not
    // registration order.
    area.registerExtension(RunAfterOCWorkspaceIsLoaded.EP_NAME.name, Recording(log, "loaded"))
    area.registerExtension(RunAfterOCWorkspaceIsInitialized.EP_NAME.name, Recording(log, "initialized", fails = true))
    area.registerExtension(RunAfterOCWorkspaceIsInitialized.EP_NAME.name, Recording(log, "initialized too"))
    val tracker = project.service<PostOCWorkspaceStartupActivityTracker>()

    runBlocking {
      // Launched on Dispatchers.Default so the test coroutine can go on while the executor waits
      // for the workspace.
      val executor = launch(Dispatchers.Default) { startupActivity<PostOCWorkspaceStartupActivityExecutor>().execute(project) }
      // The 300 ms is only a window to observe that nothing has started; it cannot prove that
      // nothing would ever start early.
      delay(300)
      assertEquals(emptyList<String>(), log, "nothing runs before the workspace is initialized")
      assertFalse(tracker.finished.isCompleted)

      // Running the workspace's InitializationActivity is what lets the waiting executor proceed.
      startupActivity<OCWorkspaceImpl.InitializationActivity>().execute(project)
      // withTimeout turns a hang into a failure after 10 seconds instead of blocking forever.
      withTimeout(10_000) { project.awaitPostOCWorkspaceStartupActivities() }
      executor.join()
    }
    // "initialized" threw, yet "initialized too" still ran, and both initialized-phase activities
    // ran before "loaded".
    assertEquals(listOf("initialized", "initialized too", "loaded"), log)
  }

  @Test
  fun `a cancelled executor still marks the tracker finished`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val log = Collections.synchronizedList(ArrayList<String>())
    ExtensionsAreaImpl.getInstance().registerExtension(RunAfterOCWorkspaceIsInitialized.EP_NAME.name, Recording(log, "initialized"))

    runBlocking {
      val executor = launch(Dispatchers.Default) { startupActivity<PostOCWorkspaceStartupActivityExecutor>().execute(project) }
      delay(300)
      // Cancelled while still waiting, since the workspace is never initialized in this test.
      executor.cancel()
      executor.join()
    }
    // finished completes even though the executor was cancelled, so anyone awaiting the tracker is
    // not left hanging.
    assertTrue(project.service<PostOCWorkspaceStartupActivityTracker>().finished.isCompleted)
    assertEquals(emptyList<String>(), log)
  }
}
