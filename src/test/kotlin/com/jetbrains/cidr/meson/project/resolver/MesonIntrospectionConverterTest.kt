/*
 * Drives MesonIntrospectionConverter against projects that a real meson has configured, and checks
 * the project model it builds. setUp writes the sources, runs meson setup into build, starts the
 * IDE application and opens the folder as a project. It returns a converter bound to that build
 * directory together with the introspection parsed from build/meson-info, and each test then calls
 * convert once. Status messages that reach the task listener are collected in messages. Tests skip
 * rather than fail when meson is not on PATH or its setup does not succeed.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.idea.startApplication
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.meson.ID
import com.jetbrains.cidr.meson.project.MesonExternalProjectData
import com.jetbrains.cidr.meson.project.resolver.model.MesonIntrospection
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.writeText

class MesonIntrospectionConverterTest {
  /**
   * Descriptions of every status event the converter sends, in order; one test counts them.
   */
  private val messages = mutableListOf<String>()

  private fun setUp(dir: Path, mesonBuild: String): Pair<MesonIntrospectionConverter, MesonIntrospection> {
    // The first directory on PATH that holds an executable named meson wins.
    val meson = System.getenv("PATH").split(File.pathSeparator).map { File(it, "meson") }.firstOrNull { it.canExecute() }
    assumeTrue(meson != null, "meson is not installed")
    dir.resolve("meson.build").writeText(mesonBuild)
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    dir.resolve("lib.c").writeText("int lib(void) { return 1; }\n")
    val process = ProcessBuilder(meson!!.path, "setup", "build").directory(dir.toFile()).redirectErrorStream(true).start()
    // Draining the merged output before waitFor keeps meson from blocking on a full pipe, so the
    // 120 s limit only bounds its exit.
    process.inputStream.readAllBytes()
    assumeTrue(process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0, "meson setup failed")

    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val taskId = ExternalSystemTaskId.create(ID, ExternalSystemTaskType.RESOLVE_PROJECT, project)
    val listener = object : ExternalSystemTaskNotificationListener {
      override fun onStatusChange(event: ExternalSystemTaskNotificationEvent) {
        messages += event.description
      }
    }
    // The context ties together the task id, the project directory, default settings and the
    // collecting listener. The environment is built with no explicit toolchain and a fresh problem
    // list, and the !! fails the test if none can be made.
    val context = MesonResolverContext(project, taskId, dir, MesonProjectSettings(), listener)
    val environment = CPPToolchains.createCPPEnvironment(project, dir.toFile(), null, EnvironmentProblems(), false, null)!!
    val buildDir = dir.resolve("build")
    // Parsing has to follow meson setup, which is what writes meson-info.
    return MesonIntrospectionConverter(context, environment, buildDir) to MesonIntrospection.parse(buildDir.resolve("meson-info"))
  }

  @Test
  fun convertsARealProjectIntoOneResolveConfigurationPerTarget(@TempDir dir: Path) {
    val (converter, introspection) = setUp(dir, "project('tiny', 'c')\nlib = static_library('lib', 'lib.c')\n" +
                                                "executable('app', 'main.c', link_with: lib)\n")

    val model = converter.convert(introspection)

    // Configurations keyed by name, one per target, so app and lib each have their own.
    val configurations = model.module.resolveConfigurations.associateBy { it.configName }
    assertEquals(setOf("app", "lib"), configurations.keys)
    val app = configurations.getValue("app")
    assertEquals(dir.resolve("build").toFile(), app.buildWorkingDir)
    val language = app.languageConfigurations.single()
    assertEquals(CLanguageKind.C, language.languageKind)
    assertEquals(GCCCompilerKind, language.compilerKind)
    // Only main.c: lib.c belongs to the lib configuration, not to the executable linked with it.
    assertEquals(listOf("main.c"), app.fileConfigurations.map { it.file.name })

    val targets = model.targets.associateBy { it.name }
    assertEquals(MesonExternalProjectData.Target.Type.Executable, targets.getValue("app").type)
    assertTrue(targets.getValue("app").outputFile!!.endsWith("app"))
    assertEquals(MesonExternalProjectData.Target.Type.Library, targets.getValue("lib").type)
    // Only the executable carries an output file in the model; the static library's is null.
    assertNull(targets.getValue("lib").outputFile)
    // The target points back to its configuration through this id.
    assertEquals(app.id, targets.getValue("app").resolveConfigurationId)
  }

  @Test
  fun aProjectWithoutTargetsGivesAnEmptyModuleAndAWarning(@TempDir dir: Path) {
    val (converter, introspection) = setUp(dir, "project('empty', 'c')\n")

    val model = converter.convert(introspection)

    assertTrue(model.module.resolveConfigurations.isEmpty())
    assertTrue(model.targets.isEmpty())
    // Exactly one status message: the warning about the empty project.
    assertEquals(1, messages.size)
  }

  @Test
  fun compilerExecutableIsTheLastWordBeforeTheFirstOption() {
    // The ccache launcher is passed over because gcc is the last word before -c. A lone path is
    // kept whole. When the first word is already an option there is no executable and the result
    // is null.
    assertEquals("gcc", listOf("ccache", "gcc", "-c", "a.c").getCompilerExecutable())
    assertEquals("/usr/bin/cc", listOf("/usr/bin/cc", "-c").getCompilerExecutable())
    assertNull(listOf("-c", "a.c").getCompilerExecutable())
  }
}
