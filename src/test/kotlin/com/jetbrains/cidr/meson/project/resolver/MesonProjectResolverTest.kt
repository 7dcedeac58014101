/*
 * Runs whole Meson reloads through the IDE's external-system machinery and checks what they
 * import, how they fail and how they stop when cancelled. One listener records the text each task
 * prints, the build issues it reports and the exceptions it fails with. writeMesonProject
 * registers that listener with the application's progress manager and removeListener drops it
 * after each test, while the cancellation test hands it straight to the resolver. The buffers are
 * thread-safe because reloads report from threads other than the test's. Tests that need a real
 * meson skip when none is on PATH.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.build.events.impl.BuildIssueEventImpl
import com.intellij.build.issue.BuildIssue
import com.intellij.idea.openProject
import com.intellij.idea.startApplication
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemBuildEvent
import com.intellij.openapi.externalSystem.service.notification.ExternalSystemProgressNotificationManager
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.meson.ID
import com.jetbrains.cidr.meson.MesonManager
import com.jetbrains.cidr.meson.project.MesonExternalProjectData
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import com.jetbrains.cidr.meson.settings.MesonSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.io.path.writeText

class MesonProjectResolverTest {
  /**
   * Text output of every task, matched with contains and cleared with setLength between reloads.
   */
  private val output = StringBuffer()
  private val issues = java.util.Collections.synchronizedList(mutableListOf<BuildIssue>())
  private val failures = java.util.Collections.synchronizedList(mutableListOf<Exception>())
  private val listener = object : ExternalSystemTaskNotificationListener {
    override fun onTaskOutput(id: ExternalSystemTaskId, text: String, stdOut: Boolean) {
      output.append(text)
    }

    // Keeps only build issue events, which arrive wrapped in an ExternalSystemBuildEvent; other
    // status changes are ignored.
    override fun onStatusChange(event: ExternalSystemTaskNotificationEvent) {
      ((event as? ExternalSystemBuildEvent)?.buildEvent as? BuildIssueEventImpl)?.let { issues.add(it.issue) }
    }

    override fun onFailure(id: ExternalSystemTaskId, e: Exception) {
      failures.add(e)
    }
  }

  private fun writeMesonProject(dir: Path, mesonBuild: String) {
    // Skips the test unless some PATH directory holds an executable meson.
    assumeTrue(System.getenv("PATH").split(File.pathSeparator).any { File(it, "meson").canExecute() }, "meson is not installed")
    dir.resolve("meson.build").writeText(mesonBuild)
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    startApplication(emptyList())
    // The application has to be started first, since the progress manager is fetched from it.
    ExternalSystemProgressNotificationManager.getInstance().addNotificationListener(listener)
  }

  @AfterEach
  fun removeListener() {
    // Registration is application-wide. Without this, listeners from finished tests would keep
    // receiving every later task's events.
    ExternalSystemProgressNotificationManager.getInstance().removeNotificationListener(listener)
  }

  @Test
  fun openingAMesonFolderLinksItAndLoadsItsTargetsFromMesonsIntrospection(@TempDir dir: Path) {
    writeMesonProject(dir, "project('tiny', 'c')\nexecutable('app', 'main.c', c_args: ['-DMS_APP=7'])\n")

    // openProject links the folder as a Meson project and runs its first reload.
    val project = openProject(dir)

    // The Meson workspace loads the imported configurations in its background queue.
    val deadline = System.currentTimeMillis() + 60_000
    // Polls every 100 ms for up to 60 s; single() below fails if no configuration arrived by then.
    while (OCWorkspace.getInstance(project).getConfigurations(ID.id).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
    val app = OCWorkspace.getInstance(project).getConfigurations(ID.id).single()
    assertEquals("app", app.name)
    // Only file names are compared, since source URLs carry the absolute temporary path.
    assertEquals(listOf("main.c"), app.sourceUrls.map { it.substringAfterLast('/') })
    // The file's switches are its target's.
    val switches = app.getCompilerSettings(CLanguageKind.C, app.sourceUrls.single()).compilerSwitches!!.getList(CidrCompilerSwitches.Format.RAW)
    // The define from c_args in meson.build has to appear among the raw switches.
    assertTrue("-DMS_APP=7" in switches, switches.toString())
    val data = ProjectDataManager.getInstance().getExternalProjectsData(project, ID).single().externalProjectStructure!!
    // The imported project node holds the MesonExternalProjectData, with its targets and the Meson
    // version read during the reload.
    val mesonData = ExternalSystemApiUtil.find(data, MesonExternalProjectData.DATA_KEY)!!.data
    assertEquals(listOf("app"), mesonData.targets.map { it.name })
    assertNotNull(mesonData.mesonVersion)
    // A first reload finds no configured build directory and runs plain setup into the default
    // buildDir.
    assertTrue(output.contains("meson setup buildDir\n"), output.toString())

    // The build directory is configured now: the next reload reconfigures it.
    output.setLength(0)
    ExternalSystemUtil.refreshProject(dir.toString(), ImportSpecBuilder(project, ID))
    assertTrue(output.contains("meson setup --reconfigure buildDir\n"), output.toString())
  }

  @Test
  fun aReloadFailsWhenMesonFailsOrIsMissing(@TempDir dir: Path) {
    // missing.c is never written, so meson setup exits with code 1.
    writeMesonProject(dir, "project('tiny', 'c')\nexecutable('app', 'missing.c')\n")
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val settings = MesonProjectSettings().apply { externalProjectPath = dir.toString() }
    // Linking these settings is what lets refreshProject below find a Meson project at dir.
    MesonSettings.getInstance(project).linkProject(settings)

    // Cleared so the list holds only what the refresh below reports.
    issues.clear()
    // The failed reload is reported to the task's listeners, and the caller goes on.
    ExternalSystemUtil.refreshProject(dir.toString(), ImportSpecBuilder(project, ID))
    // single() also requires that the reload failed exactly once.
    assertEquals("Meson failed with exit code 1", (failures.single() as MesonResolverException).message)
    // Each failure is reported as its issue.
    assertEquals(listOf("Meson failed with exit code 1"), issues.map { it.title })
    issues.clear()

    // A profile whose executable path does not exist. failures is not cleared, so the new failure
    // is its last entry.
    settings.profiles = listOf(MesonProjectSettings.MesonProfile(mesonExecutable = dir.resolve("no-meson").toString()))
    ExternalSystemUtil.refreshProject(dir.toString(), ImportSpecBuilder(project, ID))
    assertTrue(failures.last() is MesonNotFoundException)
    // A missing meson offers the fix that opens its installation page.
    assertEquals(listOf(MesonNotFoundIssue.BrowseQuickFix.FIX_ID), issues.single().quickFixes.map { it.id })
  }

  @Test
  fun cancellingAReloadStopsMeson(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val meson = dir.resolve("slow-meson")
    // written by a process of its own: a script this process writes can be held open for writing by a process that
    // another thread forks meanwhile, and then meson cannot start ("Text file busy") and the reload fails instead
    ProcessBuilder("sh", "-c", "printf '#!/bin/sh\\nsleep 60\\n' > \"$1\" && chmod +x \"$1\"", "sh", meson.toString()).start().waitFor()
    MesonSettings.getInstance(project).linkProject(MesonProjectSettings().apply {
      externalProjectPath = dir.toString()
      profiles = listOf(MesonProjectSettings.MesonProfile(mesonExecutable = meson.toString()))
    })
    MesonManager() // lets reloads run in this process, as the registered manager does
    val resolver = MesonProjectResolver()
    val id = ExternalSystemTaskId.create(ID, ExternalSystemTaskType.RESOLVE_PROJECT, project)

    // runCatching turns the reload's exception into the future's value, so the test can inspect it
    // rather than have the future complete exceptionally.
    val reload = CompletableFuture.supplyAsync { runCatching { resolver.resolveProjectInfo(id, dir.toString(), false, null, null, listener) } }
    val deadline = System.currentTimeMillis() + 30_000
    // Waits up to 30 s for the slow script's setup command line to show in the output, which means
    // the process has been started.
    while (!output.contains("slow-meson setup") && System.currentTimeMillis() < deadline) Thread.sleep(50)

    assertTrue(resolver.cancelTask(id, listener))
    // The reload has to end within 20 s, well before the script's 60 s sleep would let it finish.
    val failure = reload.get(20, TimeUnit.SECONDS).exceptionOrNull()
    assertTrue(failure is ProcessCanceledException) { "the reload ended with ${failure?.stackTraceToString()}" }
    // Once the reload has ended there is nothing left to cancel, so a second request reports
    // false.
    assertFalse(resolver.cancelTask(id, listener))
  }
}
