/*
 * Covers the perf path from configuration to call tree. The configuration extension decides which
 * run configurations may be profiled and rewrites their command line into `perf record`, and
 * `PerfProfilerProcess` turns a recording into a call tree. Settings come from the
 * application-level `CPPProfilerSettings` via `loadState`, so each step sees whatever was loaded
 * last. Parts needing a perf binary, gcc or a permissive kernel return early or are skipped by
 * assumptions.
 */
package com.intellij.profiler.clion.perf

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.execution.process.OSProcessHandler
import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.MisConfiguredException
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.DataReady
import com.intellij.profiler.clion.CPPProfilerSettings
import com.intellij.profiler.clion.ProfilerRunChecker
import com.intellij.profiler.dtrace.SimpleProfilerSettingsState
import com.intellij.profiler.linux.KernelVariablesChangeRequiredException
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfigurationType
import com.jetbrains.cidr.cpp.execution.coredump.CidrCoreDumpRunConfiguration
import com.jetbrains.cidr.cpp.execution.coredump.CidrCoreDumpRunConfigurationType
import com.jetbrains.cidr.cpp.runfile.CppFileRunConfigurationType
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class PerfProfilerTest {
  /**
   * Every test needs the application started before a project can be opened in the temp directory.
   */
  private fun project(dir: Path): Project {
    startApplication(emptyList())
    return (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
  }

  @Test
  fun profilerTakesCMakeAppsAndRefusesMisconfiguredPerfBeforeTouchingTheCommandLine(@TempDir dir: Path) {
    val project = project(dir)
    val app = CMakeAppRunConfiguration(project, CMakeAppRunConfigurationType(), "app")
    val coreDump = CidrCoreDumpRunConfiguration(project, "dump", CidrCoreDumpRunConfigurationType())
    val extension = PerfProfilerConfigurationExtension()
    // An empty tool environment is enough for isEnabledFor and patchCommandLine here.
    val environment = CidrToolEnvironment()
    // the registered checker: perf on Linux, for every configuration but core dumps and gdbserver ones
    assertTrue(ProfilerRunChecker.isPerfProfilerCanBeUsed())
    assertTrue(ProfilerRunChecker.isProfilerCompatible(app))
    assertFalse(ProfilerRunChecker.isProfilerCompatible(coreDump))
    // the registered disabler keeps single-file configurations out
    val cppFile = CppFileRunConfigurationType().configurationFactories.single().createTemplateConfiguration(project)
    assertFalse(ProfilerRunChecker.isProfilerCompatible(cppFile))
    assertTrue(extension.isEnabledFor(app, environment, null))

    // No executable path, frequency 999 and the temp directory as output, so perf is not
    // configured.
    CPPProfilerSettings.instance.loadState(SimpleProfilerSettingsState(null, 999, dir.toString()))
    val commandLine = GeneralCommandLine("/bin/app", "-x")
    // Under the "Run" executor the command line is left alone and no settings check happens.
    extension.patchCommandLine(app, null, environment, commandLine, "Run", ConfigurationExtensionContext())
    // Only the profiler executor checks the settings, and it throws before changing the command
    // line.
    val error = assertThrows(MisConfiguredException::class.java) {
      extension.patchCommandLine(app, null, environment, commandLine, "ProfilerRunner", ConfigurationExtensionContext())
    }
    assertTrue(error.message!!.startsWith("Perf executable"))
    // Still the string it was built with, so neither call above touched the command line.
    assertEquals("/bin/app -x", commandLine.commandLineString)

    // with perf set, the kernel must let perf sample (perf_event_paranoid at most 1), else the run is refused
    val perf = PathEnvironmentVariableUtil.findInPath("perf") ?: return
    // The extra "-g" list is expected in the command right after the frequency option.
    CPPProfilerSettings.instance.loadState(SimpleProfilerSettingsState(perf.path, 999, dir.toString(), true, listOf("-g")))
    val context = ConfigurationExtensionContext()
    // Above 1 the extension refuses and names the variable; otherwise the command line is
    // rewritten.
    if (File("/proc/sys/kernel/perf_event_paranoid").readText().trim().toInt() > 1) {
      val refused = assertThrows(KernelVariablesChangeRequiredException::class.java) {
        extension.patchCommandLine(app, null, environment, commandLine, "ProfilerRunner", context)
      }
      assertTrue(refused.result.invalidVariables.any { it.name == "perf_event_paranoid" })
      assertEquals("/bin/app -x", commandLine.commandLineString)
    }
    else {
      extension.patchCommandLine(app, null, environment, commandLine, "ProfilerRunner", context)
      // Expected shape: `<perf> record --freq=999 -g -o <dir>/perf<suffix> /bin/app -x`, where the
      // output name under the configured directory may carry any suffix without spaces.
      assertTrue(commandLine.commandLineString.matches(Regex("${perf.path} record --freq=999 -g -o ${dir}/perf\\S* /bin/app -x")))
    }
  }

  @Test
  fun perfRecordingBecomesACallTreeWithSourcePositions(@TempDir dir: Path) {
    val perf = PathEnvironmentVariableUtil.findInPath("perf")
    // Skipped unless perf is on the PATH and gcc exists at /usr/bin/gcc.
    assumeTrue(perf != null && File("/usr/bin/gcc").exists())
    val project = project(dir)
    val source = File(dir.toFile(), "work.c").apply {
      // work() runs 100,000,000 additions so that sampling at 999 Hz lands in it.
      writeText("volatile long sink;\nvoid work(void) {\n  for (long i = 0; i < 100000000L; i++) sink += i;\n}\n" +
                "int main(void) {\n  work();\n  return 0;\n}\n")
    }
    // -g keeps debug info for source positions, and -O0 keeps work() as its own frame under main.
    assertEquals(0, ProcessBuilder("gcc", "-g", "-O0", "-o", "app", source.path).directory(dir.toFile()).start().waitFor())
    CPPProfilerSettings.instance.loadState(SimpleProfilerSettingsState(perf!!.path, 999, dir.toString()))
    val data = File(dir.toFile(), "perf.data")
    // DWARF call graphs so user-space stacks through main and work are recorded.
    val handler = OSProcessHandler(GeneralCommandLine(perf.path, "record", "--freq=999", "--call-graph", "dwarf", "-o", data.path,
                                                      File(dir.toFile(), "app").path))
    // Built on the handler before startNotify starts perf; its state is read only after the
    // handler has ended.
    val profiler = PerfProfilerProcess(handler, data, "app", project, System.currentTimeMillis())
    handler.startNotify()
    // Waits up to 60 seconds for the recording to end.
    assertTrue(handler.waitFor(60_000))
    // Some environments forbid recording, so a nonzero exit skips the test.
    assumeTrue(handler.exitCode == 0, "perf may not record here")

    @Suppress("UNCHECKED_CAST")
    val tree = (profiler.state as DataReady).data.builder as DummyCallTreeBuilder<BaseCallStackElement>
    // The single-threaded program gives exactly one thread entry, named after the binary.
    val (thread, root) = tree.threads.entries.single()
    assertEquals("app", thread.name)
    // stacks are added from the outermost call: main is reached from the start code, work from main
    val main = find(root) { it is NavigatableNativeCall && it.functionName == "main" && it.binaryName == "app" }!!
    val work = main.children.keys.single { (it as NavigatableNativeCall).functionName == "work" } as NavigatableNativeCall
    // A positive weight on the main→work edge means samples landed in work.
    assertTrue(main.children.getValue(work).weight > 0)
    // the second perf script pass gives work's source position
    assertTrue(work.isNavigatable())
  }

  private fun find(node: DummyCallTreeBuilder.Node<BaseCallStackElement>,
                   test: (BaseCallStackElement) -> Boolean): DummyCallTreeBuilder.Node<BaseCallStackElement>? {
    // Preorder search that returns the child node of the first matching element, searching a
    // non-matching child's subtree before moving to its next sibling.
    node.children.forEach { (element, child) -> if (test(element)) return child else find(child, test)?.let { return it } }
    return null
  }
}
