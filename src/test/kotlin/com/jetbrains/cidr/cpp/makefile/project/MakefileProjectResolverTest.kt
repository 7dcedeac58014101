/*
 * Runs the Makefile project resolver end to end against real make in a temporary project and
 * checks the model it builds. Each test writes sources and a Makefile, opens a project on the
 * directory and calls resolveProjectInfo under a progress indicator. The result is a DataNode
 * tree, and the tests pull OC module data and make target data out of it by key. The first test
 * checks per-file compiler switches, a cd inside a recipe, the target list, and failure when no
 * compiler runs. The second checks which of two commands compiling one source wins.
 */
package com.jetbrains.cidr.cpp.makefile.project

import com.intellij.idea.startApplication
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileSnapshotSerializer
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkProjectResolverPolicy
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetsData
import com.jetbrains.cidr.cpp.makefile.settings.MakefileExecutionSettings
import com.jetbrains.cidr.external.system.model.ExternalModule
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MakefileProjectResolverTest {
  @Test
  fun makeOutputGivesEachSourceItsSwitchesAndABuildWithoutCompilerFails(@TempDir dir: Path) {
    // startApplication boots the application that ProjectManager and the resolver rely on, so it
    // must come before openProject.
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    dir.resolve("src").toFile().mkdirs()
    dir.resolve("main.c").toFile().writeText("int main() { return 0; }\n")
    dir.resolve("src/util.c").toFile().writeText("int util() { return 1; }\n")
    // A file named app exists before the load, and the clean recipe removes it with rm -f, so its
    // absence afterwards shows that clean ran.
    dir.resolve("app").toFile().writeText("a stale binary\n")
    // The recipes feed the checks: main.c is compiled with -DMODE=2 and -Iinclude, and util.c is
    // compiled after cd src with -DUTIL and -std=c11. trimIndent strips the common six-space
    // indent but keeps each recipe's leading tab, which make requires.
    dir.resolve("Makefile").toFile().writeText("""
      CC = gcc
      all: app
      app: main.o src/util.o
      	${'$'}(CC) -o app main.o src/util.o
      main.o: main.c
      	${'$'}(CC) -DMODE=2 -Iinclude -c main.c -o main.o
      src/util.o: src/util.c
      	cd src && ${'$'}(CC) -DUTIL -std=c11 -c util.c -o util.o
      clean:
      	rm -f app main.o src/util.o
    """.trimIndent() + "\n")
    // Collects every piece of task output the resolver reports, so make's printed command lines
    // can be checked and shown when an assertion fails.
    val output = StringBuilder()
    val listener = object : ExternalSystemTaskNotificationListener {
      override fun onTaskOutput(id: ExternalSystemTaskId, text: String, stdOut: Boolean) {
        output.append(text)
      }
    }
    // Runs one load inside runProcess with an EmptyProgressIndicator as the current indicator. The
    // runnable returns nothing, so the result leaves through the captured var, which stays null if
    // resolveProjectInfo returns null.
    fun resolve(): DataNode<ProjectData>? {
      var result: DataNode<ProjectData>? = null
      ProgressManager.getInstance().runProcess({
        val id = ExternalSystemTaskId.create(MakefileUtil.ID, ExternalSystemTaskType.RESOLVE_PROJECT, project)
        result = MakefileProjectResolver().resolveProjectInfo(id, dir.toString(), false, MakefileExecutionSettings(),
                                                              MkProjectResolverPolicy(true), listener)
      }, EmptyProgressIndicator())
      return result
    }

    // The first load must succeed, and !! turns a null result into a failure right here.
    val projectNode = resolve()!!
    // The project is cleaned first (the clean policy), then make's dry run is read.
    assertFalse(dir.resolve("app").toFile().exists())
    // main.c's dry-run command line must appear in the reported output, and the whole output is
    // the failure message.
    assertTrue(output.contains("-DMODE=2"), output.toString())
    // Exactly one node carries OC module data. Its resolve configurations are keyed by the name of
    // their one source file, so each must hold a single file configuration or single() throws.
    val configurations = ExternalSystemApiUtil.findAllRecursively(projectNode, ExternalModule.OC_MODULE_KEY).single().data
      .resolveConfigurations.associateBy { it.fileConfigurations.single().file.name }
    // Only the two compiled sources get configurations, and the link step of app gives none.
    assertEquals(setOf("main.c", "util.c"), configurations.keys)
    val main = configurations.getValue("main.c")
    assertTrue(main.fileConfigurations.single().compilerSwitches.containsAll(listOf("-DMODE=2", "-Iinclude")))
    // The cd of the command line is followed: util.c is compiled in src.
    val util = configurations.getValue("util.c")
    // Expected value is dir/src, where the recipe's cd moved to, not the project root where make
    // itself runs.
    assertEquals(dir.resolve("src").toFile(), util.buildWorkingDir)
    assertTrue(util.fileConfigurations.single().compilerSwitches.containsAll(listOf("-DUTIL", "-std=c11")))
    // The make targets come along.
    val targets = ExternalSystemApiUtil.findAllRecursively(projectNode, MkTargetsData.KEY).single().data
    // The app target defined in the Makefile must be among the listed make targets.
    assertTrue(targets.targets.any { it.name == "app" }, targets.toString())

    // make runs, but nothing in its output is a compiler (and no commands are stored): the load fails.
    MakefileSnapshotSerializer().delete(project)
    // The replacement still defines clean, removing app, and an all recipe that only runs echo.
    dir.resolve("Makefile").toFile().writeText("all:\n\techo nothing to compile\nclean:\n\trm -f app\n")
    // With no compilation found, resolveProjectInfo throws ExternalSystemException instead of
    // returning a model.
    assertThrows(ExternalSystemException::class.java) { resolve() }
  }

  @Test
  fun aFileCompiledByTwoCommandsGetsOneConfigurationOfTheLaterCommand(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    dir.resolve("main.c").toFile().writeText("int main() { return 0; }\n")
    dir.resolve("util.c").toFile().writeText("int util() { return 1; }\n")
    // main.c is compiled twice into differently named objects. make builds the prerequisites of
    // all from left to right, so the zeta_main.o command (-DVARIANT=26 -O0) runs first and the
    // alpha_main.o command (-DVARIANT=1 -O2) runs later.
    dir.resolve("Makefile").toFile().writeText("""
      all: zeta_main.o alpha_main.o util.o
      zeta_main.o: main.c
      	gcc -DVARIANT=26 -O0 -c main.c -o zeta_main.o
      alpha_main.o: main.c
      	gcc -DVARIANT=1 -O2 -c main.c -o alpha_main.o
      util.o: util.c
      	gcc -c util.c -o util.o
      clean:
      	rm -f *.o
    """.trimIndent() + "\n")
    var projectNode: DataNode<ProjectData>? = null
    ProgressManager.getInstance().runProcess({
      val id = ExternalSystemTaskId.create(MakefileUtil.ID, ExternalSystemTaskType.RESOLVE_PROJECT, project)
      // The listener overrides nothing, so every notification falls to the interface defaults.
      projectNode = MakefileProjectResolver().resolveProjectInfo(id, dir.toString(), false, MakefileExecutionSettings(),
                                                                 MkProjectResolverPolicy(true), object : ExternalSystemTaskNotificationListener {})
    }, EmptyProgressIndicator())

    // One configuration a file (a workspace takes one of an id): main.c's is the later command's.
    val configurations = ExternalSystemApiUtil.findAllRecursively(projectNode!!, ExternalModule.OC_MODULE_KEY).single().data
      .resolveConfigurations.groupBy { it.fileConfigurations.single().file.name }
    // groupBy, unlike associateBy, keeps every configuration that shares a file name, so a second
    // one for main.c would show up in its list.
    assertEquals(setOf("main.c", "util.c"), configurations.keys)
    // single() fails if main.c got more than one configuration.
    val main = configurations.getValue("main.c").single().fileConfigurations.single().compilerSwitches
    // Worked case: the later command gives -DVARIANT=1 and -O2, and the earlier command's -O0 must
    // not be merged in.
    assertTrue(main.containsAll(listOf("-DVARIANT=1", "-O2")) && "-O0" !in main, main.toString())
  }
}
