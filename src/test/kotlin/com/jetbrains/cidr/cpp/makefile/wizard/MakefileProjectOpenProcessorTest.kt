/*
 * Opens a temporary folder through MakefileProjectOpenProcessor and follows the whole chain. An
 * empty folder is refused, and once main.c and a Makefile exist the folder is accepted. Opening
 * links the folder as the project's only external project, and the load yields one resolve
 * configuration for main.c that carries the recipe's -DMODE=0. The Makefile.CleanAndReloadProject
 * action then runs the clean recipe. Loading happens in the background, so awaitConfigurations
 * polls the workspace, and the action only runs after that wait has returned a configuration.
 */
package com.jetbrains.cidr.cpp.makefile.wizard

import com.intellij.idea.performAction
import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MakefileProjectOpenProcessorTest {
  @Test
  fun aMakefileFolderOpensToItsFilesAndItsCleanAndReloadActionCleansIt(@TempDir dir: Path) {
    // The application is started before any platform service below, such as LocalFileSystem or the
    // workspace, is looked up.
    startApplication(emptyList())
    val processor = MakefileProjectOpenProcessor()
    // The temporary folder exists, so the lookup is expected to find it.
    val dirFile = LocalFileSystem.getInstance().findFileByNioFile(dir)!!
    // With no Makefile in it yet, the folder is not a Makefile project.
    assertFalse(processor.canOpenProject(dirFile))

    dir.resolve("main.c").toFile().writeText("int main() { return MODE; }\n")
    // There are two targets. app compiles main.c with -DMODE=0, and clean deletes app. main.c uses
    // MODE, which only this define supplies, so the switch check below ties the source to this
    // recipe.
    dir.resolve("Makefile").toFile().writeText("app: main.c\n\tgcc -DMODE=0 -o app main.c\nclean:\n\trm -f app\n")
    assertTrue(processor.canOpenProject(dirFile))
    val project = processor.doOpenProject(dirFile, null, false)!!
    // Exactly one linked project setting is expected, and its path is the opened folder itself.
    assertEquals(listOf(dir.toString()), MakefileUtil.linkedProjectSettings(project).map { it.externalProjectPath })
    // The first load asks before it cleans the project; the question closes as its default button (OK) would.
    val configuration = awaitConfigurations(project).single()
    val source = configuration.sourceUrls.single()
    assertTrue(source.endsWith("main.c"), source)
    // In RAW format each switch is its own list item, so the define is matched as the whole string
    // "-DMODE=0".
    val switches = configuration.getCompilerSettings(CLanguageKind.C, source).compilerSwitches!!.getList(CidrCompilerSwitches.Format.RAW)
    assertTrue("-DMODE=0" in switches, switches.toString())

    // Clean and reload from the start's --action: make clean removes what was built.
    dir.resolve("app").toFile().writeText("built\n")
    // The app file written just above gives make clean something to delete; the next line checks
    // that it is gone.
    assertTrue(performAction("Makefile.CleanAndReloadProject", project, null))
    assertFalse(dir.resolve("app").toFile().exists())
  }

  /**
   * Polls every 100 ms for at most 60 s. On timeout it returns an empty list, so the caller's
   * single() fails instead of the test hanging.
   */
  private fun awaitConfigurations(project: Project): List<OCResolveConfiguration> {
    val deadline = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < deadline) {
      val configurations = OCWorkspace.getInstance(project).getConfigurations(MakefileUtil.ID.id)
      if (configurations.isNotEmpty()) return configurations
      Thread.sleep(100)
    }
    return emptyList()
  }
}
