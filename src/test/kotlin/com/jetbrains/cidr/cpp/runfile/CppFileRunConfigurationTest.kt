/*
 * Runs a single-file configuration from start to finish with the toolchain's real compiler. The
 * configuration comes from CppFileRunConfigurationType's only factory, and adding it to RunManager
 * registers a build target and a resolve configuration in the background. The before-run task then
 * compiles the file, the build shows up in BuildViewManager, and the built program is launched
 * while its output is collected. The second test covers a blank source, which fails the
 * configuration check, and a file that does not compile, which fails the build.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.build.BuildViewManager
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.cpp.execution.CLionRunner
import com.jetbrains.cidr.execution.CidrCommandLineState
import com.jetbrains.cidr.execution.build.CidrBuildConfigurationProvider
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class CppFileRunConfigurationTest {
  @Test
  fun `a single file is compiled with the toolchain's compiler and run`(@TempDir dir: Path) {
    // Plugin descriptors are loaded from the test's class loader before the application starts.
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The workspace's initialization activity is run to completion here, before any configuration
    // is added.
    runBlocking { OCWorkspaceImpl.InitializationActivity().execute(project) }
    Files.writeString(dir.resolve("main.cpp"), "#include <cstdio>\nint main() { std::puts(\"hello from main\"); return 0; }\n")
    val buildDir = Files.createDirectories(dir.resolve("build"))

    val factory = CppFileRunConfigurationType().configurationFactories.single()
    val configuration = factory.createTemplateConfiguration(project) as CppFileRunConfiguration
    configuration.name = "main"
    // The source path is relative. The build command below shows it resolved against the project
    // folder, not against the working directory.
    configuration.options.sourceFile = "main.cpp"
    configuration.options.compilerOptions = "-DGREETING=1"
    // The program is built and run in the build folder, not beside the source.
    configuration.workingDirectory = buildDir.toString()
    val runManager = RunManager.getInstance(project)
    // Adding the configuration registers its build target and resolve configuration in the background.
    val settings = runManager.createConfiguration(configuration, factory)
    runManager.addConfiguration(settings)
    val targets = project.service<CppFileBuildTargetsService>()
    val deadline = System.currentTimeMillis() + 30_000
    // The resolve configuration's id is the configuration's name, "main". The loop polls every 50
    // ms for up to 30 s until it exists.
    while (OCWorkspace.getInstance(project).getConfigurationById("main") == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
    // The build target is named after the source file.
    assertEquals("main.cpp", targets.getTargetFor(configuration).name)
    assertNotNull(OCWorkspace.getInstance(project).getConfigurationById("main"))
    // The build actions are offered the selected single-file configuration's target.
    runManager.selectedConfiguration = settings
    // With this configuration selected, all build configuration providers together offer exactly
    // one build configuration, the target's own.
    assertEquals(listOf(targets.getTargetFor(configuration).buildConfiguration),
                 CidrBuildConfigurationProvider.EP_NAME.extensionList.flatMap { it.getBuildableConfigurations(project) })

    val environment = ExecutionEnvironment(project, DefaultRunExecutor(), configuration, CLionRunner(), null)
    val provider = CppFileBuildBeforeRunTaskProvider()
    // Before-run tasks run off the dispatch thread.
    val built = CompletableFuture.supplyAsync {
      // createTask is expected to return a task for this configuration, and executeTask returns
      // whether the build succeeded.
      provider.executeTask(DataContext.EMPTY_CONTEXT, configuration, environment, provider.createTask(configuration)!!)
    }
    assertTrue(built.get(60, TimeUnit.SECONDS))
    // The last build recorded by BuildViewManager is the one just run.
    val build = project.service<BuildViewManager>().builds.last()
    assertEquals("finished", build.state)
    // The second line of the build's text is the compiler command. It ends with the absolute
    // source path, then the configured options, then -o main.
    val command = build.text.lines()[1]
    assertTrue(command.endsWith("${dir.resolve("main.cpp")} -DGREETING=1 -o main"), command)

    // The run state's launcher starts the program that was just built.
    val state = configuration.getState(environment.executor, environment) as CidrCommandLineState
    val handler = state.launcher.startProcess(state)
    val output = StringBuffer()
    // The listener is attached before startNotify, so output written right at the start is still
    // collected.
    handler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        output.append(event.text)
      }
    })
    handler.startNotify()
    // waitFor returns false if the program has not ended within 30 s.
    assertTrue(handler.waitFor(30_000))
    assertEquals(0, handler.exitCode)
    assertTrue(output.contains("hello from main"), output.toString())
  }

  @Test
  fun `a blank source is refused and a file that does not compile fails the build`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The missing closing parenthesis makes this file fail to compile.
    Files.writeString(dir.resolve("broken.c"), "int main( { return 0; }\n")
    val factory = CppFileRunConfigurationType().configurationFactories.single()
    val configuration = factory.createTemplateConfiguration(project) as CppFileRunConfiguration
    // A source path made only of a blank is refused by the configuration check.
    configuration.options.sourceFile = " "
    assertThrows(RuntimeConfigurationError::class.java) { configuration.checkConfiguration() }

    configuration.name = "broken"
    configuration.options.sourceFile = "broken.c"
    configuration.workingDirectory = dir.toString()
    val environment = ExecutionEnvironment(project, DefaultRunExecutor(), configuration, CLionRunner(), null)
    val provider = CppFileBuildBeforeRunTaskProvider()
    val built = CompletableFuture.supplyAsync {
      // Here the resolve configuration is added directly, on the same background thread as the
      // build and before it, instead of through RunManager.
      AddResolveConfigurationsTask(project, listOf(configuration.createConfigurationData())).run(EmptyProgressIndicator())
      provider.executeTask(DataContext.EMPTY_CONTEXT, configuration, environment, provider.createTask(configuration)!!)
    }
    // A failed compile makes the task return false, marks the build "failed" and names the file in
    // the build's text.
    assertFalse(built.get(60, TimeUnit.SECONDS))
    val build = project.service<BuildViewManager>().builds.last()
    assertEquals("failed", build.state)
    assertTrue(build.text.contains("broken.c"), build.text)
  }
}
