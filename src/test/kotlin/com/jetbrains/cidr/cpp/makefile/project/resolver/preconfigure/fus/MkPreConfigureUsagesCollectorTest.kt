/*
 * Checks MkPreConfigureUsagesCollector's metric for pre-configure commands. With no linked project
 * there are no metrics. Once a project is linked, the single metric's enabled field is true only
 * when the commands hold a line other than blanks and # comments. An in-place edit of the linked
 * settings shows up on the next getMetrics call.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.preconfigure.fus

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.makefile.settings.MakefileProjectSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MkPreConfigureUsagesCollectorTest {
  @Test
  fun preConfigureCommandsCountOnlyWhenTheyHoldCode(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val collector = MkPreConfigureUsagesCollector()
    assertEquals(emptySet<Any>(), collector.getMetrics(project))

    // Worked case: only spaces, a comment and empty lines, which count as no commands.
    val settings = MakefileProjectSettings.default().apply { externalProjectPath = dir.toString(); preConfigureCommands = "  # only a comment\n\n" }
    MakefileSettings.getInstance(project).linkProject(settings)
    // Takes the one metric and reads enabled from its built data.
    fun enabled() = collector.getMetrics(project).single().data.build()["enabled"]
    assertEquals(false, enabled())
    // A comment plus a real ./configure line counts.
    MakefileSettings.getInstance(project).linkedProjectsSettings.single().preConfigureCommands = "# generate the Makefile\n./configure --prefix=/usr\n"
    assertEquals(true, enabled())
  }
}
