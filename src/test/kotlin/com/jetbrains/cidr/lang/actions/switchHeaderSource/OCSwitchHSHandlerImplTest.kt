/*
 * Checks header/source switching over real files in a temporary project. Each handler reports its
 * counterparts to a debug listener, whose result is a future. A choice reported through
 * notifyTargetChosen changes the order that a later handler offers. The expected sets show that
 * names match regardless of case, that foo.c is no counterpart of foo.cpp, and that bar.h never
 * appears.
 */
package com.jetbrains.cidr.lang.actions.switchHeaderSource

import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** Switch header/source: the counterparts found beside a file, and the last chosen one offered first. */
class OCSwitchHSHandlerImplTest {
  /**
   * Runs a fresh handler for the file and waits up to 30 seconds for the listener's future,
   * keeping only the file names in the order offered.
   */
  private fun targets(source: VirtualFile, project: Project): List<String> {
    val sink = OCSwitchHSDebugListener()
    OCSwitchHSHandlerImpl(source, project).invoke(sink)
    return sink.result.get(30, TimeUnit.SECONDS).map { it.name }
  }

  @Test
  fun `siblings of the same name are counterparts, sources only of headers`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val files = listOf("foo.cpp", "foo.c", "Foo.h", "foo.hpp", "bar.h")
      .associateWith { LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(it), ""))!! }

    assertEquals(setOf("Foo.h", "foo.hpp"), targets(files.getValue("foo.cpp"), project).toSet())
    assertEquals(setOf("foo.cpp", "foo.c", "foo.hpp"), targets(files.getValue("Foo.h"), project).toSet())

    // The choice is recorded by a separate handler instance, so the preference seen by the next
    // call outlives the handler that recorded it.
    OCSwitchHSHandlerImpl(files.getValue("foo.cpp"), project).notifyTargetChosen(files.getValue("foo.hpp"))
    assertEquals("foo.hpp", targets(files.getValue("foo.cpp"), project).first())
  }
}
