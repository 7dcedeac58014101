/*
 * Opens projects of several build systems in the in-process application, activates their tool
 * windows through actions, and reads the text rendered from each window's components, build
 * consoles and notifications. build subscribes to the project's build topic before performing an
 * action, then reads the Messages window's Build console. addVcpkg prepares a CMake project with a
 * vcpkg copy under a temporary user.home and adds it through the window's dialog. balloons
 * captures what printBalloons writes. The Meson tests are skipped unless a meson executable is on
 * PATH. Loads and builds end on other threads, so tests wait on futures, queues or polling loops
 * with bounded timeouts.
 */
package com.intellij.idea

import com.intellij.build.SyncViewManager
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.service.notification.ExternalSystemProgressNotificationManager
import com.intellij.openapi.progress.BackgroundTaskQueue
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.CidrBuildListener
import com.jetbrains.cidr.execution.build.CidrBuildResult
import com.jetbrains.cidr.meson.project.MesonModelManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import javax.swing.SwingUtilities
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** The host's Activate<ID>ToolWindow actions show the registered tool windows; the output of loads and builds reaches a view. */
class LauncherToolWindowTest {
  @Test
  fun `the CMake window shows the parse error of a broken CMakeLists, and a wrong window id is no action`(@TempDir dir: Path) {
    // add_executable lacks its closing parenthesis, so CMake's load fails with the parse error the
    // window is expected to show.
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(app main.c\n")
    startApplication(emptyList())
    val project = openProject(dir)

    assertTrue(performAction("ActivateCMakeToolWindow", project, null))
    // single fails the test unless exactly one shown window has the CMake id.
    val window = shownToolWindows(project).single { it.id == "CMake" }
    // Each content tab is rendered to text, so the error can be found in any of them.
    val tabs = window.contentManager.contents.map { componentText(it.component) }
    assertTrue(tabs.any { "Parse error.  Function missing ending \")\"" in it }, tabs.toString())
    // No window is registered under that id, so performing the action is expected to return false.
    assertFalse(performAction("ActivateNoSuchToolWindow", project, null))
  }

  @Test
  fun `the CMake window is hidden and not enabled once the CMake project is unloaded`(@TempDir dir: Path) {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(app main.c)\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    startApplication(emptyList())
    val project = openProject(dir)

    assertTrue(performAction("ActivateCMakeToolWindow", project, null))
    assertTrue(performAction("CMake.UnloadCMakeProject", project, null))
    // After unloading, no shown window has the CMake id, and activating it again fails.
    assertTrue(shownToolWindows(project).none { it.id == "CMake" })
    assertFalse(performAction("ActivateCMakeToolWindow", project, null))
  }

  @Test
  fun `a CMake build shows the compiler's error in the build console`(@TempDir dir: Path) {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(app main.c)\n")
    // undeclared_name makes the compile fail. The regex accepts any column and any quote character
    // around the name.
    dir.resolve("main.c").writeText("int main(void) { return undeclared_name; }\n")
    startApplication(emptyList())
    val project = openProject(dir)

    val (succeeded, console) = build(project, "Cidr.BuildTarget")
    assertFalse(succeeded)
    assertTrue(Regex("main.c:1:\\d+: error: .undeclared_name. undeclared").containsMatchIn(console), console)
  }

  /** Performs the action that builds, and waits for the build's end: whether it succeeded, and the text of the Messages window's Build console. */
  private fun build(project: com.intellij.openapi.project.Project, action: String): Pair<Boolean, String> {
    val finished = CompletableFuture<CidrBuildResult>()
    // The subscription is made before the action, so a build that ends quickly still completes the
    // future. Each call adds a connection that is never disconnected.
    project.messageBus.connect().subscribe(CidrBuildListener.TOPIC, object : CidrBuildListener {
      override fun afterFinished(buildEvent: CidrBuildEvent, result: CidrBuildResult) {
        finished.complete(result)
      }
    })
    assertTrue(performAction(action, project, null))
    // The test waits at most 120 seconds, and a timeout throws and fails the test.
    val succeeded = finished.get(120, TimeUnit.SECONDS).succeeded
    // The Messages window must have exactly one tab named Build, and its component must be a
    // ConsoleViewImpl for the cast to succeed.
    val console = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.MESSAGES_WINDOW)!!.contentManager.contents
      .single { it.displayName == "Build" }.component as ConsoleViewImpl
    return succeeded to console.text
  }

  @Test
  fun `a Makefile's missing rule is shown in the Sync view`(@TempDir dir: Path) {
    // app needs missing.o, which has neither a rule nor a file, so make reports the missing rule.
    dir.resolve("Makefile").writeText("all: app\n\napp: main.o missing.o\n\tgcc -o app main.o missing.o\n\nmain.o: main.c\n\tgcc -c main.c\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    startApplication(emptyList())
    // The listener is added before openProject, so the end of the load is not missed. The first
    // task end completes the future, and later calls to complete change nothing.
    val resolved = CompletableFuture<ExternalSystemTaskId>()
    ExternalSystemProgressNotificationManager.getInstance().addNotificationListener(object : ExternalSystemTaskNotificationListener {
      override fun onEnd(id: ExternalSystemTaskId) {
        resolved.complete(id)
      }
    })
    val project = openProject(dir)
    resolved.get(120, TimeUnit.SECONDS)

    // Every build of the Sync view is turned into a string and joined, so the message is searched
    // in all of them.
    val sync = project.getService(SyncViewManager::class.java).builds.values.joinToString("\n")
    assertTrue("No rule to make target 'missing.o', needed by 'app'" in sync, sync)
  }

  @Test
  fun `the Meson window lists both targets, its toolbar's reload runs meson again, and its icon button changes the root`(@TempDir dir: Path) {
    // The test is skipped, not failed, when no PATH folder holds an executable named meson.
    assumeTrue(System.getenv("PATH").split(File.pathSeparator).any { File(it, "meson").canExecute() }, "meson is not installed")
    // The project sits in dir/p so that dir, its parent, can become the new content root at the
    // end.
    val p = dir.resolve("p").also { it.toFile().mkdir() }
    p.resolve("meson.build").writeText("project('p', 'c')\nexecutable('app', 'main.c')\nexecutable('tool', 'main.c')\n")
    p.resolve("main.c").writeText("int main(void) { return 0; }\n")
    startApplication(emptyList())
    // A queue is used because the test waits for two resolve ends, the first load and the reload.
    val resolves = LinkedBlockingQueue<ExternalSystemTaskId>()
    ExternalSystemProgressNotificationManager.getInstance().addNotificationListener(object : ExternalSystemTaskNotificationListener {
      override fun onEnd(id: ExternalSystemTaskId) {
        resolves.add(id)
      }
    })
    val project = openProject(p)
    // The result is not checked. After a timeout the test goes on to the window.
    resolves.poll(120, TimeUnit.SECONDS)

    assertTrue(performAction("ActivateMesonToolWindow", project, null))
    val panel = shownToolWindows(project).single { it.id == "Meson" }.contentManager.contents.single().component
    // the panel fills its tree once the model it subscribed to hands it the targets, on the edit thread
    val targets = Regex("\\n +app .*\\n +tool ")
    // The test polls for up to 60 seconds. The assertion after the loop fails with the panel's
    // text if the targets never appear.
    val deadline = System.currentTimeMillis() + 60_000
    // invokeAndWait queues the sleep after events already pending on the event thread, so those
    // run before each new check.
    while (!targets.containsMatchIn(componentText(panel)) && System.currentTimeMillis() < deadline) SwingUtilities.invokeAndWait { Thread.sleep(50) }
    assertTrue(targets.containsMatchIn(componentText(panel)), componentText(panel))
    assertTrue(performAction("Reload Meson Project", project, null))
    // The reload must end a second resolve within 120 seconds, or poll returns null and the
    // assertion fails.
    assertNotNull(resolves.poll(120, TimeUnit.SECONDS))
    // the change-root button has an icon alone: it is clicked by the name it is printed with
    assertTrue("[MesonChangeProjectContentRoot]" in componentText(panel))
    // The chooser is answered with dir, the parent of the project folder.
    Messages.setTestInputDialog { dir.toString() }
    try {
      assertTrue(performAction("MesonChangeProjectContentRoot", project, null))
    }
    finally {
      Messages.setTestInputDialog(null)
    }
    assertEquals(listOf(dir.toString()), ModuleRootManager.getInstance(ModuleManager.getInstance(project).modules.single()).contentRoots.map { it.path })
  }

  @Test
  fun `a node of the Meson window's commands tree runs its command, All targets builds both targets, and a text no node has is refused`(@TempDir dir: Path) {
    assumeTrue(System.getenv("PATH").split(File.pathSeparator).any { File(it, "meson").canExecute() }, "meson is not installed")
    dir.resolve("meson.build").writeText("project('p', 'c')\nexecutable('app', 'main.c')\nexecutable('tool', 'main.c')\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    startApplication(emptyList())
    val project = openProject(dir)
    assertTrue(performAction("ActivateMesonToolWindow", project, null))
    val panel = shownToolWindows(project).single { it.id == "Meson" }.contentManager.contents.single().component
    // the tree lists the commands once meson's load handed the panel the targets, on the edit thread
    val deadline = System.currentTimeMillis() + 120_000
    while ("All targets" !in componentText(panel) && System.currentTimeMillis() < deadline) SwingUtilities.invokeAndWait { Thread.sleep(50) }

    // All targets is a node of the commands tree, performed by its text.
    val (succeeded, console) = build(project, "All targets")
    assertTrue(succeeded)
    // The link lines of both executables show that both targets were built.
    assertTrue("Linking target app" in console && "Linking target tool" in console, console)
    assertFalse(performAction("No such node", project, null))
  }

  @Test
  fun `a Configure value of the Meson window is in force for the build of the node double-clicked after it`(@TempDir dir: Path) {
    assumeTrue(System.getenv("PATH").split(File.pathSeparator).any { File(it, "meson").canExecute() }, "meson is not installed")
    dir.resolve("meson.build").writeText("project('p', 'c')\nexecutable('app', 'main.c')\nexecutable('tool', 'main.c')\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    startApplication(emptyList())
    val project = openProject(dir)
    assertTrue(performAction("ActivateMesonToolWindow", project, null))
    // the window's tree, subscribed first, has its nodes once the model with the targets reaches a later subscriber
    val targets = CompletableFuture<Unit>()
    // The test adds its own listener, on a scope that is never cancelled. Only a state with
    // targets completes the future, and a changed state counts like the first one.
    MesonModelManager.getInstance(project).safelySubscribe(CoroutineScope(SupervisorJob()), object : MesonModelManager.Listener {
      override fun onModelInitialized(newState: MesonModelManager.State) { if (newState.targets.isNotEmpty()) targets.complete(Unit) }
      override fun onModelChanged(oldState: MesonModelManager.State, newState: MesonModelManager.State) = onModelInitialized(newState)
    })
    targets.get(120, TimeUnit.SECONDS)

    // release is the Configure value's text in the window. It must be in force when the build
    // below runs.
    assertTrue(performAction("release", project, null))
    assertTrue(build(project, "All targets").first)
    // -O3 in buildDir's compile commands and the buildtype option in meson-info both show that
    // release reached the build directory.
    assertTrue("-O3" in dir.resolve("buildDir/compile_commands.json").readText())
    assertTrue(Regex("\"name\": \"buildtype\", \"value\": \"release\"").containsMatchIn(dir.resolve("buildDir/meson-info/intro-buildoptions.json").readText()))
  }

  /** The Vcpkg window of a CMake project with a vcpkg.json, after the user's Add Vcpkg with each name: at the dialog's ~/.vcpkg-clion/vcpkg, a copy of the replacement vcpkg. */
  private fun addVcpkg(dir: Path, vararg names: String, copy: (File) -> Unit = { File("stubs/vcpkg-root").copyRecursively(it) }): com.intellij.openapi.project.Project {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(app main.c)\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    // Two dependencies with minimum versions, which the window is expected to list as fmt then
    // zlib.
    dir.resolve("vcpkg.json").writeText("""{"name": "p", "dependencies": [{"name": "zlib", "version>=": "1.3"}, {"name": "fmt", "version>=": "10.1.0"}]}""")
    // This is where the Add dialog's location falls once user.home points to the temporary home.
    val vcpkg = dir.resolve("home/.vcpkg-clion/vcpkg").toFile()
    copy(vcpkg)
    // copyRecursively does not carry file permissions, so the vcpkg script and the bootstrap
    // script get the executable bit set here.
    listOf("vcpkg", "bootstrap-vcpkg.sh").forEach { File(vcpkg, it).setExecutable(true) }
    // setProperty returns the previous user.home, which the finally block restores. The property
    // changes before the application starts.
    val userHome = System.setProperty("user.home", dir.resolve("home").toString())
    startApplication(emptyList())
    val project = openProject(dir)
    assertTrue(performAction("ActivateVcpkgToolWindow", project, null))
    try {
      for (name in names) {
        // Each name answers the dialog of its own Add Vcpkg action.
        Messages.setTestInputDialog { name }
        assertTrue(performAction("Add Vcpkg", project, null))
      }
      // Tasks queued by the adds are drained before user.home is restored.
      BackgroundTaskQueue.waitForQueuedTasks()
    }
    finally {
      System.setProperty("user.home", userHome)
      Messages.setTestInputDialog(null)
    }
    return project
  }

  /** What the launcher prints of the project's balloons and notifications. */
  private fun balloons(project: com.intellij.openapi.project.Project): String {
    // Captures the output the same way as the other test files' printed helper, but returns it as
    // one string.
    val out = ByteArrayOutputStream()
    val saved = System.out
    System.setOut(PrintStream(out, true))
    try {
      printBalloons(project)
    }
    finally {
      System.setOut(saved)
    }
    return out.toString()
  }

  @Test
  fun `a vcpkg added in the Vcpkg window lists the packages vcpkg json names, and its console the commands it ran, and a blank name is refused`(@TempDir dir: Path) {
    // the dialog's check refuses a blank name, and the dialog adds nothing
    val project = addVcpkg(dir, " ", "main")
    val window = shownToolWindows(project).single { it.id == "Vcpkg" }
    // The window's Vcpkg tab, found by its display name.
    val panel = window.contentManager.findContent("Vcpkg").component
    // the user clicks the vcpkg's row
    assertTrue(performAction("main", project, null))
    // Queued tasks are drained first. An empty invokeAndWait then lets the event-thread updates
    // they queued run before the panel is read.
    BackgroundTaskQueue.waitForQueuedTasks()
    SwingUtilities.invokeAndWait {}
    val text = componentText(panel)
    // The two dependencies appear with their versions, fmt before zlib. Splitting on "Manifest
    // mode" giving two parts means one entry, so the blank name added nothing.
    assertTrue("main Manifest mode" in text && "vcpkg.json (2) |  | \nfmt |  | 10.1.0\nzlib |  | 1.3" in text && text.split("Manifest mode").size == 2, text)
    // the vcpkg's console is a tab of the window: the command lines it ran and their output
    val console = componentText(window.contentManager.findContent("main Console").component)
    // The log line of vcpkg's search command, then the zlib entry of that command's JSON output.
    assertTrue(Regex("\\]\\[CLion]: \\S+/vcpkg search --x-json").containsMatchIn(console) && "\"package_name\": \"zlib\"" in console, console)
  }

  @Test
  fun `the Vcpkg window's More popup shows its items, and its Update Git Repository's failed pull is printed as a notification`(@TempDir dir: Path) {
    val project = addVcpkg(dir, "main")
    val panel = shownToolWindows(project).single { it.id == "Vcpkg" }.contentManager.findContent("Vcpkg").component
    assertTrue(performAction("main", project, null))
    BackgroundTaskQueue.waitForQueuedTasks()
    // The More popup's items, in the bracketed form the launcher prints them.
    assertTrue("[More: Check for Update, Update, Upgrade, Update Git Repository]" in componentText(panel), componentText(panel))

    // the copy is no git clone: git pull fails
    assertTrue(performAction("Update Git Repository", project, null))
    // The failed pull runs as a background task, so the queue is drained before the notifications
    // are read.
    BackgroundTaskQueue.waitForQueuedTasks()
    val out = balloons(project)
    assertTrue("Notification (ERROR): Pulling the repository failed: " in out, out)
  }

  @Test
  fun `the Vcpkg window's Pull and Update and its Update notify the packages that can be upgraded after their title`(@TempDir dir: Path) {
    // the vcpkg is a clone, with zlib installed, of a repository whose zlib port moved on
    val origin = dir.resolve("origin").toFile()
    // Each command's output passes through, and it must exit with code 0.
    fun run(at: File, vararg command: String) = assertEquals(0, ProcessBuilder(*command).directory(at).inheritIO().start().waitFor())
    // The author identity is given on the command line, so the commit works without any git
    // configuration.
    val commit = arrayOf("git", "-c", "user.name=u", "-c", "user.email=u@h", "commit", "-qam", "ports")
    val project = addVcpkg(dir, "main") { vcpkg ->
      File("stubs/vcpkg-root").copyRecursively(origin)
      run(origin, "git", "init", "-q")
      run(origin, "git", "add", "-A")
      run(origin, *commit)
      // The clone becomes the vcpkg the window adds, with origin as its remote.
      run(dir.toFile(), "git", "clone", "-q", origin.path, vcpkg.path)
      run(vcpkg, "python3", "vcpkg", "install", "zlib")
      // After zlib is installed in the clone, origin's port moves from 1.3.1 to 1.3.2, so a pull
      // and update finds an upgrade.
      File(origin, "ports/zlib/vcpkg.json").run { writeText(readText().replace("1.3.1", "1.3.2")) }
      run(origin, *commit)
    }
    // The test clicks main, then performs the two update actions, draining background tasks after
    // each.
    for (action in listOf("main", "Pull and Update", "Update")) {
      assertTrue(performAction(action, project, null))
      BackgroundTaskQueue.waitForQueuedTasks()
    }
    val out = balloons(project)
    // Both notifications must name zlib's upgrade from 1.3.1 to 1.3.2 right after their titles.
    for (title in listOf("Updates found", "Packages that can be upgraded")) {
      assertTrue(Regex("Notification \\(INFORMATION\\): $title: zlib:\\S+: 1\\.3\\.1 -> 1\\.3\\.2").containsMatchIn(out), out)
    }
  }
}
