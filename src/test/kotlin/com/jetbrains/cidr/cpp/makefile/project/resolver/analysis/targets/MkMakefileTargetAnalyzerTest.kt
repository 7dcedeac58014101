/*
 * Runs MkMakefileTargetAnalyzer on a real Makefile and checks the messages it sends. These are
 * build targets with their phony marks, and a make execution error with exit code 2 once the
 * Makefile is broken. analyze() builds a MakefileResolverState for the directory and lets the
 * analyzer send into an unbounded channel inside a coroutine. It then waits for the coroutine,
 * closes the channel and drains it into a list. The stage listener records the text make prints.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets

import com.intellij.execution.process.ProcessOutputType
import com.intellij.idea.startApplication
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkProjectResolverPolicy
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.BuildTarget
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakeExecutionError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.settings.MakefileExecutionSettings
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MkMakefileTargetAnalyzerTest {
  @Test
  fun makeDatabaseGivesTheTargetsAndABrokenMakefileAnError(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // all and clean are phony, and app is built from main.o through the %.o pattern rule.
    dir.resolve("Makefile").toFile().writeText("""
      .PHONY: all clean
      all: app
      app: main.o
      	cc -o app main.o
      %.o: %.c
      	cc -c ${'$'}< -o ${'$'}@
      clean:
      	rm -f app *.o
    """.trimIndent() + "\n")
    dir.resolve("main.c").toFile().writeText("int main() { return 0; }\n")
    val printed = StringBuilder()
    // Only onOutput is overridden, to collect what make prints.
    val listener = object : MakefilePipelineStageListener {
      override fun onOutput(text: String, outputType: ProcessOutputType) {
        printed.append(text)
      }
    }
    fun analyze(): List<MakefileAnalysisMessage> {
      // The state gets the project directory, default settings and policy, a no-op task listener
      // and an environment for the current OS toolchain.
      val state = MakefileResolverState(
        ExternalSystemTaskId.create(ProjectSystemId("Makefile"), ExternalSystemTaskType.RESOLVE_PROJECT, project), dir, project,
        MakefileExecutionSettings(), MkProjectResolverPolicy(), object : ExternalSystemTaskNotificationListener {},
        CPPEnvironment(CPPToolchains.Toolchain(OS.CURRENT)), emptyMap(), null)
      // UNLIMITED keeps every send from suspending, since nothing reads the channel until analyze
      // has finished.
      val channel = Channel<MakefileAnalysisMessage>(Channel.UNLIMITED)
      // join inside runBlocking returns only after analyze completes.
      runBlocking { launch { MkMakefileTargetAnalyzer(state, listener).analyze(channel) }.join() }
      // Closing first lets the loop below end once the buffered messages are taken; without it,
      // the loop would wait for more.
      channel.close()
      // A closed channel still yields the messages already in it.
      return runBlocking { buildList { for (message in channel) add(message) } }
    }

    val targets = analyze().filterIsInstance<BuildTarget>()
    // all is listed in .PHONY, matching the true in its expected BuildTarget, while app is a real
    // file target.
    assertEquals(BuildTarget("all", true, false), targets.single { it.target == "all" })
    assertEquals(BuildTarget("app", false, false), targets.single { it.target == "app" })
    assertTrue(targets.single { it.target == "clean" }.isPhony)
    // Some of make's output must have reached the listener.
    assertTrue(printed.isNotEmpty())

    // The indented line has no colon and no tab, so it is no rule and make fails while parsing.
    dir.resolve("Makefile").toFile().writeText("all:\n\tcc -o app\n  broken line without a colon\n")
    // The failure arrives as a MakeExecutionError with make's error exit code 2, and the printed
    // output is the failure message.
    assertTrue(analyze().any { it is MakeExecutionError && it.exitCode == 2 }, printed.toString())
  }
}
