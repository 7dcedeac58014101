/*
 * Opens compilation-database projects through CompDBProjectOpenProcessor and checks what opening
 * sets up. This includes the Gson error console filter, the JSON schema provider, the linked
 * project settings, the database file lookup and the initialized workspace. The workspace fills
 * OCWorkspace with resolve configurations in the background, so the helpers poll every 100 ms for
 * up to 60 seconds and return what they have at the deadline. The second test rewrites the
 * database, runs the CompDB.RefreshProject action and waits for the new switch to appear.
 */
package com.jetbrains.cidr.cpp.compdb.wizard

import com.intellij.idea.performAction
import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.cpp.compdb.CompDBUtil
import com.jetbrains.cidr.cpp.compdb.CompDBWorkspace
import com.jetbrains.cidr.cpp.compdb.ID
import com.jetbrains.cidr.cpp.compdb.model.CompDBJsonSchemaProviderFactory
import com.jetbrains.cidr.cpp.compdb.ui.CompDBConsoleFilterProvider
import com.jetbrains.cidr.cpp.compdb.ui.GsonErrorFilter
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

class CompDBProjectOpenProcessorTest {
  @Test
  fun opensDatabaseAndLoadsOneResolveConfigurationPerFile(@TempDir dir: Path) {
    startApplication(emptyList())
    val processor = CompDBProjectOpenProcessor()
    val dirFile = LocalFileSystem.getInstance().findFileByNioFile(dir)!!
    // The directory has no compile_commands.json yet, so the processor refuses it.
    assertFalse(processor.canOpenProject(dirFile))
    val plain = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // A project opened without the processor gets no database console filters.
    assertTrue(CompDBConsoleFilterProvider().getDefaultFilters(plain).isEmpty())

    dir.resolve("main.cpp").toFile().writeText("int main() { return FOO; }\n")
    dir.resolve("util.c").toFile().writeText("int util(void) { return 0; }\n")
    // Two entries name main.cpp with different FOO values, so the loaded switches show which entry
    // was kept.
    dir.resolve("compile_commands.json").toFile().writeText("""
      [{"directory": "$dir", "command": "/usr/bin/g++ -DFOO=0 -c main.cpp -o main.o", "file": "main.cpp"},
       {"directory": "$dir", "arguments": ["/usr/bin/gcc", "-c", "util.c"], "file": "util.c"},
       {"directory": "$dir", "command": "/usr/bin/g++ -DFOO=1 -c main.cpp", "file": "main.cpp"}]
    """.trimIndent())
    val database = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("compile_commands.json"))!!
    assertTrue(processor.canOpenProject(dirFile))

    val project = processor.doOpenProject(dirFile, null, false)!!
    assertTrue(CompDBConsoleFilterProvider().getDefaultFilters(project).single() is GsonErrorFilter)
    val schema = CompDBJsonSchemaProviderFactory().getProviders(project).single()
    // The schema applies to the database file only, not to the directory.
    assertTrue(schema.isAvailable(database) && !schema.isAvailable(dirFile))
    assertEquals(listOf(dir.toString()), CompDBUtil.linkedProjectSettings(project).map { it.externalProjectPath })
    assertEquals(database, CompDBUtil.findDatabaseFile(project))
    assertTrue(CompDBWorkspace.getInstance(project)!!.isInitialized)

    // The workspace loads the imported configurations in its background queue; the second entry
    // for main.cpp is dropped, so there is one configuration for each file.
    val configurations = awaitConfigurations(project, 2)
    val byName = configurations.associateBy { it.name }
    assertEquals(setOf("main.cpp", "util.c"), byName.keys)
    // Only the last path segment is compared, since the URLs carry the temporary directory.
    assertEquals(listOf("main.cpp"), byName.getValue("main.cpp").sourceUrls.map { it.substringAfterLast('/') })
    val settings = byName.getValue("main.cpp").getCompilerSettings(CLanguageKind.CPP, byName.getValue("main.cpp").sourceUrls.single())
    val switches = settings.compilerSwitches!!.getList(CidrCompilerSwitches.Format.RAW)
    // The first main.cpp entry's -DFOO=0 is the one kept.
    assertTrue("-DFOO=0" in switches, switches.toString())
    // what the file's compiler reports for its switches
    assertTrue("#define FOO 0" in settings.preprocessorDefines && settings.headersSearchPaths.any { "/include/c++/" in it.path })
    // The source file itself is not kept among the raw switches.
    assertFalse(switches.any { it.endsWith("main.cpp") }, switches.toString())
  }

  @Test
  fun theRefreshActionLoadsTheChangedDatabase(@TempDir dir: Path) {
    startApplication(emptyList())
    dir.resolve("util.c").toFile().writeText("int util(void) { return 0; }\n")
    val database = dir.resolve("compile_commands.json").toFile()
    database.writeText("""[{"directory": "$dir", "command": "/usr/bin/gcc -DV=1 -c util.c", "file": "util.c"}]""")
    val project = CompDBProjectOpenProcessor().doOpenProject(LocalFileSystem.getInstance().findFileByNioFile(dir)!!, null, false)!!
    assertTrue("-DV=1" in awaitSwitches(project))

    database.writeText("""[{"directory": "$dir", "command": "/usr/bin/gcc -DV=2 -c util.c", "file": "util.c"}]""")
    // performAction must report true for the action.
    assertTrue(performAction("CompDB.RefreshProject", project, null))
    // The expected switch must be passed because the old, non-empty switches would otherwise end
    // the wait at once.
    assertTrue("-DV=2" in awaitSwitches(project, "-DV=2"))
  }

  /**
   * Loops until there is exactly one configuration and its C switches for its one source are
   * non-empty and contain expected, or until 60 seconds pass. In the condition, && binds tighter
   * than ||, so the deadline ends the loop either way.
   */
  private fun awaitSwitches(project: Project, expected: String? = null): List<String> {
    val deadline = System.currentTimeMillis() + 60_000
    while (true) {
      // singleOrNull gives null while there are no configurations or more than one, which counts
      // as not loaded yet.
      val configuration = OCWorkspace.getInstance(project).getConfigurations(ID.id).singleOrNull()
      val switches = configuration?.getCompilerSettings(CLanguageKind.C, configuration.sourceUrls.single())?.compilerSwitches
        ?.getList(CidrCompilerSwitches.Format.RAW).orEmpty()
      if (switches.isNotEmpty() && (expected == null || expected in switches) || System.currentTimeMillis() > deadline) return switches
      Thread.sleep(100)
    }
  }

  private fun awaitConfigurations(project: Project, count: Int): List<OCResolveConfiguration> {
    val deadline = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < deadline) {
      val configurations = OCWorkspace.getInstance(project).getConfigurations(ID.id)
      // At least count configurations are enough to stop; callers check the exact set themselves.
      if (configurations.size >= count) return configurations
      Thread.sleep(100)
    }
    return OCWorkspace.getInstance(project).getConfigurations(ID.id)
  }
}
