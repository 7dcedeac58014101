/*
 * Checks MakefileAutoImportAware, which maps a changed file to the path of the linked Makefile
 * project that holds it and lists the makefiles in a directory. Projects are linked through
 * MakefileSettings.linkProject; before that, no path maps to a project.
 */
package com.jetbrains.cidr.cpp.makefile.project

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.makefile.settings.MakefileProjectSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MakefileAutoImportAwareTest {
  @Test
  fun changedMakefilesMapToTheLinkedProjectHoldingThem(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val aware = MakefileAutoImportAware()
    // A GNUmakefile in a subdirectory, which after linking maps to the project rooted at dir.
    val makefile = dir.resolve("sub").resolve("GNUmakefile").toFile().apply { parentFile.mkdirs(); writeText("all:\n") }
    dir.resolve("main.c").toFile().writeText("int main() { return 0; }\n")
    // Makefile is created as a directory, not as a file.
    dir.resolve("Makefile").toFile().mkdir()
    // Nothing is linked yet.
    assertNull(aware.getAffectedExternalProjectPath(makefile.path, project))

    MakefileSettings.getInstance(project).linkProject(MakefileProjectSettings.default().apply { externalProjectPath = dir.toString() })
    assertEquals(dir.toString(), aware.getAffectedExternalProjectPath(makefile.path, project))
    // A C source file is not a makefile, so it maps to no project even though it lies inside one.
    assertNull(aware.getAffectedExternalProjectPath(dir.resolve("main.c").toString(), project))
    // A directory named like a makefile is no makefile.
    assertEquals(emptyList<Any>(), aware.getAffectedExternalProjectFiles(dir.toString(), project))
    // The makefile in sub is found when its own directory is listed, while listing dir above found
    // nothing, so the search does not descend into subdirectories.
    assertEquals(listOf(makefile), aware.getAffectedExternalProjectFiles(makefile.parent, project))
  }
}
