/*
 * Checks how SwiftPackageManagerBuildListener turns swift build output into build view events and
 * progress. Lines are fed one at a time as stdout events through a do-nothing ProcessHandler,
 * followed by termination with exit code 1. A "[n/m]" line starts a build step and sets the
 * progress to n/m. A "path:line:column: error:" line becomes a file error at a zero-based
 * position, whose description gathers the source lines that follow. A non-zero exit finishes the
 * build as failed.
 */
package com.jetbrains.swift.swiftpm.execution

import com.intellij.build.BuildViewManager
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.FileMessageEventImpl
import com.intellij.build.events.impl.FinishEventImpl
import com.intellij.build.events.impl.StartEventImpl
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.idea.startApplication
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.OutputStream

class SwiftPackageManagerBuildListenerTest {
  @Test
  fun `swift build output becomes build steps and file messages`(@TempDir dir: File) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir.toPath())
    val source = File(dir, "a.swift").apply { writeText("let y = 0\n\n  x = 1\n") }
    val viewManager = BuildViewManager()
    val indicator = EmptyProgressIndicator()
    val listener = SwiftPackageManagerBuildListener(project, indicator, viewManager, "build:1")
    val handler = object : ProcessHandler() {
      override fun destroyProcessImpl() = Unit
      override fun detachProcessImpl() = Unit
      override fun detachIsDefault() = false
      override fun getProcessInput(): OutputStream? = null
    }
    // "Fetching dependencies" yields no event ahead of the compile step, since events[0] is the
    // step's start.
    for (line in listOf("Fetching dependencies", "[1/4] Compiling Foo a.swift", "$source:3:3: error: cannot find 'x' in scope", "  x = 1"))
      listener.onTextAvailable(ProcessEvent(handler, line + "\n"), ProcessOutputTypes.STDOUT)
    listener.processTerminated(ProcessEvent(handler, 1))

    val events = viewManager.events
    assertEquals("Compiling Foo a.swift", (events[0] as StartEventImpl).message)
    // "[1/4]" gives 1 / 4 = 0.25, and the prefix is dropped from the step message.
    assertEquals(0.25, indicator.fraction)
    val error = events[1] as FileMessageEventImpl
    assertEquals(MessageEvent.Kind.ERROR, error.kind)
    // The message keeps the space that follows the column's colon.
    assertEquals(" error: cannot find 'x' in scope", error.message)
    assertEquals(listOf(2, 2), listOf(error.filePosition.startLine, error.filePosition.startColumn))
    assertTrue(error.description!!.endsWith("\n  x = 1"))
    assertTrue((events.last() as FinishEventImpl).result is FailureResultImpl)
    // The finish event carries the same id as the start event it closes.
    assertEquals(events[0].id, events.last().id)
  }
}
