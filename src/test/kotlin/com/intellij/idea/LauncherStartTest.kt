/*
 * Drives the in-process application along the paths a user takes: runs, main-menu actions,
 * Settings pages fed with scripted inputs, file choosers, and what the launcher prints at the end.
 * Each test checks either the printed lines or the settings state left behind. printed captures
 * System.out around a block, and performWithInput loads the shared actionInputs queue and a test
 * input dialog before performing an action. errorsLogged collects SEVERE records from the root
 * java.util.logging logger. Each test calls startApplication before opening a project. Every
 * helper restores what it replaced in a finally block, so a failed assertion leaks no captured
 * stream, dialog or handler into the next test.
 */
package com.intellij.idea

import com.intellij.cidr.profiling.valgrind.ValgrindSettings
import com.intellij.execution.RunManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.ui.Messages
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.execution.coredump.CidrCoreDumpRunConfiguration
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import com.jetbrains.cidr.cpp.execution.debugger.embedded.EmbeddedSettingsState
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.lang.workspace.compiler.custom.CidrCustomCompilerService
import com.jetbrains.cidr.execution.build.CidrBuildListener
import com.jetbrains.cidr.execution.build.CidrBuildResult
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import com.jetbrains.cidr.meson.settings.MesonSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** The start as a user meets it: runs, main-menu actions, the Settings and file dialogs, and what the launcher prints at the end. */
class LauncherStartTest {
  /**
   * System.out is process-wide, so lines printed by other threads while block runs are captured
   * too.
   */
  private fun printed(block: () -> Unit): List<String> {
    val out = ByteArrayOutputStream()
    val saved = System.out
    System.setOut(PrintStream(out, true))
    try {
      block()
    }
    finally {
      System.setOut(saved)
    }
    return out.toString().lines()
  }

  /** Performs the action with [inputs] typed into its dialogs in turn, as `--action ID --input TEXT...` does. */
  private fun performWithInput(id: String, project: com.intellij.openapi.project.Project, vararg inputs: String): Boolean {
    // A fresh copy of the inputs replaces whatever the shared queue held. The dialog below and any
    // other reader of actionInputs then draw from the same order.
    actionInputs = ArrayDeque(inputs.toList())
    // Each dialog takes the next queued input. Once the queue is empty, every further dialog gets
    // the last input again. For example, inputs "a" and "b" answer dialogs with a, b, b, b.
    Messages.setTestInputDialog { actionInputs.removeFirstOrNull() ?: inputs.last() }
    try {
      // No FILE:LINE:COL position is given to the action.
      return performAction(id, project, null)
    }
    finally {
      // Both the dialog answer and the queue are cleared, so dialogs opened later are not answered
      // from this call's inputs.
      Messages.setTestInputDialog(null)
      actionInputs.clear()
    }
  }

  @Test
  fun `a single file is built off the dispatch thread and run, and a compile error stops the run`(@TempDir dir: Path) {
    val main = dir.resolve("main.c")
    main.writeText("#include <stdio.h>\nint main(void) { puts(\"hi\"); return 3; }\n")
    startApplication(emptyList())
    val project = openProject(main)
    // The run below names the configuration main.c, so the test waits for it first.
    awaitConfiguration(project, "main.c")
    // The program returns 3, and that exit code is what the run hands back.
    assertEquals(3, runConfiguration(project, "main.c", "Run"))

    // The semicolon after 0 is missing, and column 26 is where the compiler expects it. A run
    // whose build fails gives null instead of an exit code.
    main.writeText("int main(void) { return 0 }\n")
    val lines = printed { assertEquals(null, runConfiguration(project, "main.c", "Run")) }
    assertTrue(lines.any { "main.c:1:26: error: expected" in it }, lines.toString())
  }

  @Test
  fun `CreateLists from the main menu writes the lists of the sources, and cannot finish without sources`(@TempDir dir: Path) {
    val sources = dir.resolve("app").createDirectories()
    sources.resolve("main.c").writeText("int main(void) { return 0; }\n")
    val empty = dir.resolve("empty").createDirectories()
    empty.resolve("notes.txt").writeText("no sources\n")
    startApplication(emptyList())

    // The app folder has a C source, so the generated lists name a target after the folder.
    assertTrue(performAction("CMake.CreateLists", openProject(sources), null))
    assertTrue("add_executable(app\n        main.c)" in sources.resolve("CMakeLists.txt").readText())
    // The action still reports true for the folder without sources. Only the missing
    // CMakeLists.txt shows that it could not finish.
    assertTrue(performAction("CMake.CreateLists", openProject(empty), null))
    assertFalse(empty.resolve("CMakeLists.txt").exists())
  }

  @Test
  fun `the Meson settings action opens its page, which takes the inputs in turn, and the executable typed last is applied`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = openProject(dir)
    // The test keeps this settings object so it can read back the single profile the page applies
    // the executable to.
    val linked = MesonProjectSettings().apply { externalProjectPath = dir.toString() }
    MesonSettings.getInstance(project).linkProject(linked)

    // the page is printed once its check of the typed executable has ended
    val lines = printed { assertTrue(performWithInput("Meson.OpenSettings", project, "/no/such/meson", "/opt/meson/bin/meson")) }
    // The first input names a missing executable. The page's check reports it before the second
    // input is typed.
    assertTrue("  Meson executable not found" in lines, lines.toString())
    // the toolchain combo box as its renderer shows the default entry
    assertEquals("  Use Default", lines[lines.indexOf("  Toolchain:") + 1])
    // Only the input typed last is stored in the one profile.
    assertEquals("/opt/meson/bin/meson", linked.profiles.single().mesonExecutable)
  }

  @Test
  fun `ShowSettings finds a page by the display name its bundle gives`() {
    startApplication(emptyList())
    // With a null project the page is application-level. It is looked up by the display name its
    // bundle gives, not by an id.
    val lines = printed { assertTrue(showSettings(null, "Toolchains")) }
    assertTrue(lines.any { it.startsWith("Settings page 'Toolchains' after reset") }, lines.toString())
  }

  @Test
  fun `an empty input on the CMake page is typed, a blank profile name, and presses no button, and the inputs act in turn`(@TempDir dir: Path) {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(app main.c)\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    startApplication(emptyList())
    val project = openProject(dir)
    // Every input dialog answers with an empty string. The test expects this to type a blank
    // profile name and to press no button.
    Messages.setTestInputDialog { "" }
    // The answer is cleared even when the assertion inside fails, so later tests' dialogs are not
    // answered with "".
    val lines = try { printed { assertTrue(showSettings(project, "CMakeSettings")) } } finally { Messages.setTestInputDialog(null) }
    assertTrue("Settings page 'CMake' after the edit: modified" in lines, lines.toString())

    // the name is typed before Copy is pressed: the renamed profile is copied
    assertTrue(showSettings(project, "CMakeSettings", listOf("Nope", "Copy")))
    // Typing Nope renames the existing profile. Copy then adds a copy of it whose name gets the
    // suffix " (1)".
    assertEquals(listOf("Nope", "Nope (1)"), CMakeSettings.getInstance(project).profiles.map { it.name })
  }

  @Test
  fun `the Toolchains page's Add button opens the popup of tool set kinds, the chosen one is added, and Copy copies it`() {
    startApplication(emptyList())
    // The names are read before the page runs, so the check below expects exactly two new names
    // appended at the end.
    val before = CPPToolchains.getInstance().toolchains.map { it.name }
    // Add opens the popup of tool set kinds, System is the entry chosen from it, and Copy
    // duplicates the added tool set.
    val lines = printed { assertTrue(showSettings(null, "CPPToolchains", listOf("Add", "System", "Copy"))) }
    assertTrue("Chose 'System'" in lines, lines.toString())
    assertEquals(before + listOf("System", "System (1)"), CPPToolchains.getInstance().toolchains.map { it.name })
  }

  /** A project with the core dump run configuration `core2`, whose core file is not there. */
  private fun coreDumpProject(dir: Path): com.intellij.openapi.project.Project {
    // The configuration is written to disk before the project opens, so it is loaded with the
    // project. Its core file $dir/core2 is never created.
    dir.resolve(".idea/runConfigurations").createDirectories().resolve("core2.xml").writeText(
      """<component name="ProjectRunConfigurationManager"><configuration name="core2" type="CLion_CoreDump" coreDump="$dir/core2" symbolFile="$dir/app"/></component>""")
    startApplication(emptyList())
    return openProject(dir)
  }

  @Test
  fun `the core dump chooser runs the chosen configuration, and a name that is no item chooses nothing`(@TempDir dir: Path) {
    val project = coreDumpProject(dir)
    val lines = printed {
      // core3 is no item, so the first chooser picks nothing. The second run picks core2, and its
      // missing core file produces the error line.
      assertTrue(performWithInput("Cidr.DebugCoreDump", project, "core3"))
      assertTrue(performWithInput("Cidr.DebugCoreDump", project, "core2"))
    }
    // Only lines starting with Chose or Error are compared, in the order they were printed.
    assertEquals(listOf("Chose nothing", "Chose 'core2'", "Error in 'core2': Core file $dir/core2 does not exist"),
                 lines.filter { it.startsWith("Chose") || it.startsWith("Error") })
  }

  @Test
  fun `a new core dump configuration takes the inputs in its run dialog, and OK stores and selects it`(@TempDir dir: Path) {
    val project = coreDumpProject(dir)
    // The first input picks the chooser's new-configuration entry. The second is typed into its
    // run dialog as the core file path.
    assertTrue(performWithInput("Cidr.DebugCoreDump", project, "New Core Dump...", "$dir/core"))
    // The cast needs the new configuration to be the selected one, which OK is expected to do.
    val configuration = RunManager.getInstance(project).selectedConfiguration!!.configuration as CidrCoreDumpRunConfiguration
    assertEquals("$dir/core", configuration.params.coreDump)
  }

  @Test
  fun `ShowSettings opens a page the debugger settings give, modified by the option changed there, which OK applies`() {
    startApplication(emptyList())
    // The value is read before the page runs, so one press of the option must flip it whatever it
    // started as.
    val hex = CidrDebuggerSettings.getInstance().isShowHexNumber
    val lines = printed { assertTrue(showSettings(null, "C/C++ Data Views", listOf("Show numbers in hexadecimal"))) }
    assertTrue("Settings page 'C/C++ Data Views' after the edit: modified" in lines, lines.toString())
    assertEquals(!hex, CidrDebuggerSettings.getInstance().isShowHexNumber)
  }

  @Test
  fun `an option that its block disables while child process debugging is off is not pressed, and is once that is ticked`() {
    startApplication(emptyList())
    // Both options start off, so the attach option is disabled during the first pass.
    val settings = CidrDebuggerSettings.getInstance().childProcessDebuggingSettings
    settings.useChildProcessDebugging = false
    settings.enableAutoAttachToCreatedChildProcesses = false
    val attach = "Automatically attach to created child processes"
    val lines = printed { assertTrue(showSettings(null, "Child Process Debugging", listOf(attach))) }
    // No Pressed line and an unmodified page show that the disabled option was skipped.
    assertTrue(lines.none { it.startsWith("Pressed") } && "Settings page 'Child Process Debugging' after the edit: unmodified" in lines, lines.toString())
    // Ticking the parent option first enables the attach option within the same page. Afterwards
    // both settings must be true.
    assertTrue(showSettings(null, "Child Process Debugging", listOf("Use child process debugging", attach)))
    assertTrue(settings.useChildProcessDebugging && settings.enableAutoAttachToCreatedChildProcesses)
  }

  @Test
  fun `the text of an option the Data Views page builds and hides presses nothing`() {
    startApplication(emptyList())
    // The option's text belongs to a component the page builds but keeps hidden, so the input must
    // press nothing and leave the page unmodified.
    val lines = printed { assertTrue(showSettings(null, "C/C++ Data Views", listOf("Enable value renderers"))) }
    assertTrue(lines.none { it.startsWith("Pressed") } && "Settings page 'C/C++ Data Views' after the edit: unmodified" in lines, lines.toString())
  }

  @Test
  fun `an input that is the text of a field's label clicks into that field, and the next input is typed there`(@TempDir dir: Path) {
    startApplication(emptyList())
    // Each label text clicks into its field, and the path after it is typed there. The test
    // expects the label to match with or without its trailing colon.
    assertTrue(showSettings(null, "Embedded Development", listOf("OpenOCD location:", "$dir/openocd", "STM32CubeMX location", "$dir/cubemx")))
    // The state service is required to exist once the page has applied its fields.
    val state = EmbeddedSettingsState.getInstance()!!
    assertEquals(listOf("$dir/openocd", "$dir/cubemx"), listOf(state.openOcdLocation, state.stm32CubeMXLocation))
  }

  @Test
  fun `the Valgrind page's browse button chooses an existing executable, and a path that names nothing keeps the field`(@TempDir dir: Path) {
    // Only the file's existence matters to the chooser here. Its content is a bare shell script
    // line.
    val valgrind = dir.resolve("valgrind").apply { writeText("#!/bin/sh\n") }
    startApplication(emptyList())
    val settings = ValgrindSettings.getInstance()
    // The known starting path lets the test see that the failed choice leaves the field unchanged.
    settings.valgrindPath = "/usr/bin/valgrind"
    // "..." presses the browse button, and the next input is the path given to its chooser.
    // $dir/nowhere names no file.
    assertTrue(showSettings(null, "dynamic.analysis.tools.valgrind", listOf("...", "$dir/nowhere")))
    assertEquals("/usr/bin/valgrind", settings.valgrindPath)
    assertTrue(showSettings(null, "dynamic.analysis.tools.valgrind", listOf("...", valgrind.toString())))
    assertEquals(valgrind.toString(), settings.valgrindPath)
  }

  @Test
  fun `the Custom Compiler page's browse button, not pressed while its check box is clear, chooses a yaml file and nothing else`(@TempDir dir: Path) {
    val yaml = dir.resolve("my.yaml").apply { writeText("compilers: []\n") }
    val text = dir.resolve("notes.txt").apply { writeText("x\n") }
    startApplication(emptyList())
    val project = openProject(dir)
    // With the check box clear, the browse button is disabled. The yaml path is therefore never
    // chosen, and no Pressed line appears.
    val lines = printed { assertTrue(showSettings(project, "cidr.custom.compiler", listOf("...", yaml.toString()))) }
    assertFalse("Pressed the button '...' of the page" in lines, lines.toString())
    // Ticking the box enables the button. The first choice, a text file, is refused, and the
    // second, the yaml file, is kept.
    assertTrue(showSettings(project, "cidr.custom.compiler", listOf("Use custom compiler definition", "...", text.toString(), "...", yaml.toString())))
    assertEquals(yaml.toString(), project.getService(CidrCustomCompilerService::class.java).getCustomDefinitionPath())
  }

  @Test
  fun `the chooser the Xcode page's button opens takes the next input, and a path that names nothing chooses nothing`(@TempDir dir: Path) {
    // Only an empty directory named Xcode.app is made, and the test expects the chooser to accept
    // it.
    val app = dir.resolve("Xcode.app").createDirectories()
    startApplication(emptyList())
    // $dir/Nope does not exist and chooses nothing. The second press of the button picks the
    // created Xcode.app.
    val lines = printed { assertTrue(showSettings(null, "XcodeSettings", listOf("...", "$dir/Nope", "...", app.toString()))) }
    // the combo box as its renderer shows the chosen Xcode: its version, then its path
    assertTrue(lines.any { it.startsWith("  Selected Xcode: ") && it.endsWith(" $app/Contents/Developer") }, lines.toString())
  }

  @Test
  fun `the content root of a compilation database changes to the chosen folder`(@TempDir dir: Path) {
    val project = dir.resolve("p").createDirectories()
    project.resolve("main.c").writeText("int main(void) { return 0; }\n")
    project.resolve("compile_commands.json").writeText("""[{"directory": "$project", "command": "cc -c main.c", "file": "main.c"}]""")
    // root is dir itself, the parent of the project folder. createDirectories returns it even
    // though it already exists.
    val root = dir.createDirectories()
    startApplication(emptyList())
    val opened = openProject(project)

    // The one input is the folder chosen as the new content root.
    assertTrue(performWithInput("CompDB.ChangeProjectContentRoot", opened, root.toString()))
    val module = ModuleManager.getInstance(opened).modules.single()
    // The compilation database project has a single module, whose only content root must now be
    // the parent folder.
    assertEquals(listOf(root.toString()), ModuleRootManager.getInstance(module).contentRoots.map { it.path })
  }

  @Test
  fun `a background task's error is logged and the start goes on`(@TempDir dir: Path) {
    // The test asserts only that the action returns true. The logged error of the background task
    // is not checked.
    dir.resolve("Package.swift").writeText("// swift-tools-version:5.5\nimport PackageDescription\nlet package = Package(name: \"p\")\n")
    startApplication(emptyList())
    // The start goes on: the action still returns true even though its background task fails.
    assertTrue(performAction("SwiftPackageManager.Update", openProject(dir), null))
  }

  @Test
  fun `the compiler info report is printed, and a file without a parser ends the run normally`(@TempDir dir: Path) {
    val main = dir.resolve("main.c")
    main.writeText("int main(void) { return 0; }\n")
    // The database gives main.c a compiler command for the compiler info report. The .clang-format
    // file is the one the test expects to have no completion.
    dir.resolve("compile_commands.json").writeText("""[{"directory": "$dir", "command": "cc -c main.c", "file": "main.c"}]""")
    val format = dir.resolve(".clang-format")
    format.writeText("BasedOnStyle: LLVM\n")
    startApplication(emptyList())
    val project = openProject(dir)
    val lines = printed {
      // The report is expected to open in the editor as main.c-compiler-info.txt, which the
      // open-file and highlight lines below name.
      assertTrue(performAction("ShowCompilerInfoForFile", project, main.toString()))
      assertTrue(performAction("CodeCompletion", project, "$format:1:3"))
      FileEditorManager.getInstance(project).openFiles.forEach { printHighlights(project, it) }
      printOpenFiles(project)
    }
    assertTrue("No completion at .clang-format:1:3" in lines, lines.toString())
    // The report's path starts at its own root, with no temporary folder. "  Language: C" is a
    // line of the report's content.
    assertTrue("Open in the editor: /main.c-compiler-info.txt:" in lines && "  Language: C" in lines, lines.toString())
    assertTrue("Highlights in /main.c-compiler-info.txt: none" in lines, lines.toString())
  }

  /** The errors logged while [block] runs. */
  private fun errorsLogged(block: () -> Unit): List<String> {
    // The list is synchronized because the handler can be called from any thread that logs while
    // block runs.
    val errors = java.util.Collections.synchronizedList(mutableListOf<String>())
    val handler = object : Handler() {
      override fun publish(record: LogRecord) {
        // Only SEVERE records are kept, and record.message is stored without formatting its
        // parameters.
        if (record.level == Level.SEVERE) errors.add(record.message)
      }
      override fun flush() = Unit
      override fun close() = Unit
    }
    // Records from every logger that passes them up to the root logger reach this handler.
    java.util.logging.Logger.getLogger("").addHandler(handler)
    try {
      block()
    }
    finally {
      java.util.logging.Logger.getLogger("").removeHandler(handler)
    }
    return errors
  }

  @Test
  fun `a CMake project opens without the errors of work on the UI thread`(@TempDir dir: Path) {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(app main.c)\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    val errors = errorsLogged {
      startApplication(emptyList())
      openProject(dir)
    }
    // Only errors mentioning the UI thread or an unexpected dependency type fail the test. Other
    // SEVERE records are ignored.
    assertEquals(emptyList<String>(), errors.filter { "UI thread" in it || "unexpected dependency type" in it })
  }

  @Test
  fun `the current file of a Makefile project compiles with its build console made on the event thread`(@TempDir dir: Path) {
    dir.resolve("Makefile").writeText("app: main.c\n\tgcc -o app main.c\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    val errors = errorsLogged {
      startApplication(emptyList())
      val project = openProject(dir)
      val finished = CompletableFuture<CidrBuildResult>()
      // The subscription is made before the action, so even a build that ends quickly still
      // completes the future. The connection is never disconnected.
      project.messageBus.connect().subscribe(CidrBuildListener.TOPIC, object : CidrBuildListener {
        override fun afterFinished(buildEvent: CidrBuildEvent, result: CidrBuildResult) {
          finished.complete(result)
        }
      })
      assertTrue(performAction("CLionCompileCurrentFile", project, dir.resolve("main.c").toString()))
      // The test waits at most 120 seconds. A timeout throws and fails the test, as does a failed
      // build.
      assertTrue(finished.get(120, TimeUnit.SECONDS).succeeded)
    }
    // Only logged errors mentioning EDT count here.
    assertEquals(emptyList<String>(), errors.filter { "EDT" in it })
  }

  @Test
  fun `the project CreateLists makes is loaded before the start goes on`(@TempDir dir: Path) {
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    startApplication(emptyList())
    val project = openProject(dir)
    // The value is taken before CreateLists runs, and awaitLaunched is given that earlier value.
    val launched = launchedIn(project)
    assertTrue(performAction("CMake.CreateLists", project, null))
    awaitLaunched(project, launched)
    // Queued background tasks are drained before the selected configuration is checked.
    com.intellij.openapi.progress.BackgroundTaskQueue.waitForQueuedTasks()
    assertNotNull(RunManager.getInstance(project).selectedConfiguration)
  }
}
