/*
 * Checks the compiler info report. findContext finds the resolve context of a file that a
 * committed configuration compiles. compilerInfoText turns that context into text: the file name,
 * then the configuration name, a Switches line, and a Defines header followed by indented defines.
 * For a file that no configuration compiles, findContext returns null.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ShowCompilerInfoForFileTest {
  @Test
  fun `the report lists the settings the file is compiled with`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val source = Files.writeString(dir.resolve("main.c"), "int main() { return 0; }")
    // other.c exists on disk but is added to no configuration.
    val other = Files.writeString(dir.resolve("other.c"), "")
    val model = OCWorkspaceImpl.getInstanceImpl(project).getModifiableModel("test", true)
    val configuration = model.addConfiguration("debug", "Debug")
    // The switches and defines are set at the source level of main.c only.
    configuration.addSource(VfsUtilCore.pathToUrl(source.toString()), CLanguageKind.C).apply {
      setCompilerSwitches(CidrCompilerSwitches(listOf("-O2", "-g")))
      setPreprocessorDefines(listOf("#define DEBUG 1"))
    }
    model.preCommit()
    model.commit()

    val action = ShowCompilerInfoForFile()
    val file = LocalFileSystem.getInstance().findFileByPath(source.toString())!!
    // compilerInfoText takes findContext's result, which must be non-null first.
    val text = action.compilerInfoText(action.findContext(project, file)!!)
    val lines = text.lines()
    assertEquals("File: main.c", lines[0])
    assertEquals("Resolve configuration: Debug", lines[1])
    // Switches are joined with single spaces on one line; only the first line with this prefix is
    // checked.
    assertEquals("Switches: -O2 -g", lines.first { it.startsWith("Switches:") })
    // Each define follows the "Defines:" header, indented two spaces; if the header were missing,
    // indexOf gives -1 and lines[0] would be compared instead.
    assertEquals("  #define DEBUG 1", lines[lines.indexOf("Defines:") + 1])

    // A file no configuration compiles has no report.
    assertNull(action.findContext(project, LocalFileSystem.getInstance().findFileByPath(other.toString())!!))
  }
}
