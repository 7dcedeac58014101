/*
 * Checks how a debug process's source file locator maps paths recorded at build time onto files on
 * disk. Each test opens a project in a temporary folder and builds a process around a minimal
 * XDebugSession that hands back that project and the process itself. The locator is then given
 * forced mappings, and lookups are checked before and after.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.execution.console.LanguageConsoleView
import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XStackFrame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CidrSourceFileLocatorTest {
  /**
   * The editors provider and console are never reached on the locator calls these tests make.
   */
  private class Process(session: XDebugSession) : CidrDebugProcess(session) {
    override fun getEditorsProvider(): XDebuggerEditorsProvider = throw UnsupportedOperationException()
    override fun getDebuggerConsole(): LanguageConsoleView = throw UnsupportedOperationException()
  }

  private fun process(project: Project): CidrDebugProcess {
    // The variable is lateinit so the session object can return the process that is created after
    // it. Reading it before that assignment would throw.
    lateinit var process: CidrDebugProcess
    // Inside the anonymous object, `project` names the object's own property, so the outer value
    // needs another name to avoid the getter calling itself.
    val sessionProject = project
    val session = object : XDebugSession {
      override val project get() = sessionProject
      override val debugProcess: XDebugProcess get() = process
      override fun isSuspended() = false
      override fun isStopped() = false
      override fun getCurrentStackFrame(): XStackFrame? = null
      override fun getCurrentPosition(): XSourcePosition? = null
      override fun getSessionName() = "test"
    }
    process = Process(session)
    return process
  }

  @Test
  fun aForcedMappingMapsTheWholeFolderItLiesIn(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val src = Files.createDirectories(dir.resolve("checkout/src"))
    val foo = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(src.resolve("foo.c"), "int foo;"))!!
    Files.writeString(src.resolve("bar.c"), "int bar;")
    val locator = process(project).sourceFileLocator

    // Before any mapping, nothing at /build/src is found, even though a bar.c exists in the
    // project.
    assertNull(locator.locate("/build/src/bar.c", null))
    // With false as the last argument, the mapping is applied at once without asking anyone.
    locator.forceFileMapping("/build/src/foo.c", null, foo, false)
    assertEquals(foo.path, locator.locate("/build/src/foo.c", null)?.path)
    // The common tail src/foo.c leaves the folders /build/ and .../checkout/ mapped onto each other.
    assertEquals(src.resolve("bar.c").toString(), locator.locate("/build/src/bar.c", null)?.path)
    // The mapped folder is /build/ as a whole path component, so /buildx/ does not match even
    // though it shares the text prefix.
    assertNull(locator.locate("/buildx/src/bar.c", null))
  }

  @Test
  fun aMappingToAFileOfAnotherNameWaitsForTheUser(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val other = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(dir.resolve("other.c"), "int x;"))!!
    val locator = process(project).sourceFileLocator
    // Passing true asks the user to confirm a mapping onto other.c for a path ending in foo.c.
    locator.forceFileMapping("/build/src/foo.c", null, other, true)
    // Nobody confirms here, so nothing is mapped.
    assertNull(locator.locate("/build/src/foo.c", null))
  }
}
