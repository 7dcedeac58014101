/*
 * Runs a TryRunComponent trial of a real `sh` process inside a project opened on a temporary
 * directory, and reads the results back from the Swing widgets found in the panel's component
 * tree. Each test starts the application and opens the project. It then calls addNotify on the
 * panel, so the panel counts as shown, before calling testRun. A later removeNotify makes the
 * panel count as hidden. Output and exit code arrive asynchronously, so waitFor polls the widgets
 * rather than asserting at once.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.ui.ComponentUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import javax.swing.JLabel
import javax.swing.text.JTextComponent

/** The GDB server trial run: the server's output and exit code while the panel shows, the server killed when it hides. */
class TryRunComponentTest {
  /**
   * Re-checks condition every 20 ms. If it still fails after 20 seconds, check throws an
   * IllegalStateException naming what, so a hung server fails the test instead of blocking it.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
      Thread.sleep(20)
    }
  }

  @Test
  fun showsTheOutputAndExitCodeOfTheServerRunInTheExpandedWorkingDirectory(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val tryRun = TryRunComponent()
    // single() also asserts that the panel holds exactly one text component for the output and
    // exactly one label for the exit code. A second one of either would throw.
    val output = ComponentUtil.findComponentsOfType(tryRun.component, JTextComponent::class.java).single()
    val exitCode = ComponentUtil.findComponentsOfType(tryRun.component, JLabel::class.java).single()
    tryRun.component.addNotify()
    try {
      // With -c, the quoted script gets the trailing 'gdbserver' as $0. The script prints its
      // working directory to stdout, prints 'gdbserver up' to stderr, then exits with 3. For pwd
      // to print dir, $PROJECT_DIR$ must be expanded to the project root.
      tryRun.testRun(RunParametersHelper(project, "sh", "-c \"pwd; echo \$0 up >&2; exit 3\" gdbserver", "\$PROJECT_DIR\$", null))
      waitFor("the exit code") { exitCode.text.isNotEmpty() }
      assertEquals("Exit code: 3", exitCode.text)
      // The lines are compared as a set because stdout and stderr lines may arrive in either
      // order. toRealPath resolves symlinks in the temporary path to match the directory the shell
      // reports.
      assertEquals(setOf(dir.toRealPath().toString(), "gdbserver up"), output.text.lines().filter { it.isNotEmpty() }.toSet())
    }
    finally {
      tryRun.component.removeNotify()
    }
  }

  @Test
  fun hidingThePanelKillsTheRunningServer(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val tryRun = TryRunComponent()
    val output = ComponentUtil.findComponentsOfType(tryRun.component, JTextComponent::class.java).single()
    tryRun.component.addNotify()
    // echo $$ prints the shell's pid, and exec replaces the shell with sleep. The printed pid is
    // therefore the sleeping process itself, which stays alive for 60 s unless killed.
    tryRun.testRun(RunParametersHelper(project, "sh", "-c \"echo \$\$; exec sleep 60\"", null, null))
    waitFor("the server's pid") { output.text.trim().isNotEmpty() }
    // ProcessHandle.of gives an empty Optional when no process has that pid, so get() throws if
    // the server has already ended.
    val server = ProcessHandle.of(output.text.trim().toLong()).get()
    assertTrue(server.isAlive)
    // Hiding the panel must end the server. The waitFor below allows up to 20 s for the process to
    // disappear.
    tryRun.component.removeNotify()
    waitFor("the server to end") { !server.isAlive }
    assertFalse(server.isAlive)
  }
}
