/*
 * Checks MesonResolverConsoleManager, which adds Meson's own actions to the console of a reload,
 * and the clean-and-refresh action among them. The first test builds bare tasks from a system id
 * and a task type to probe which tasks qualify. The second links a real Meson project with a
 * custom build directory and runs the action twice against it.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.meson.ID
import com.jetbrains.cidr.meson.actions.MesonCleanAndRefreshProjectAction
import com.jetbrains.cidr.meson.actions.MesonOpenSettingsAction
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import com.jetbrains.cidr.meson.settings.MesonSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText

class MesonResolverConsoleManagerTest {
  /**
   * A bare task whose id carries the given system and type.
   */
  private fun task(systemId: ProjectSystemId, type: ExternalSystemTaskType) = object : ExternalSystemTask {
    override fun getId() = ExternalSystemTaskId.create(systemId, type, "p")
  }

  @Test
  fun onlyMesonReloadsGetTheMesonConsoleActions(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val manager = MesonResolverConsoleManager()
    val reload = task(ID, ExternalSystemTaskType.RESOLVE_PROJECT)

    assertTrue(manager.isApplicableFor(reload))
    // Matching the system is not enough: a Meson task of type EXECUTE_TASK is refused, and so is a
    // resolve of another system.
    assertFalse(manager.isApplicableFor(task(ID, ExternalSystemTaskType.EXECUTE_TASK)))
    assertFalse(manager.isApplicableFor(task(ProjectSystemId("CMake"), ExternalSystemTaskType.RESOLVE_PROJECT)))
    // The actions come in this order: settings first, then a separator, then clean-and-refresh.
    // The last argument is passed as null.
    assertEquals(listOf(MesonOpenSettingsAction::class, com.intellij.openapi.actionSystem.Separator::class, MesonCleanAndRefreshProjectAction::class),
                 manager.getCustomActions(project, reload, null).map { it::class })
  }

  @Test
  fun cleanAndRefreshWipesTheConfiguredBuildDirectory(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    assumeTrue(System.getenv("PATH").split(File.pathSeparator).any { File(it, "meson").canExecute() }, "meson is not installed")
    dir.resolve("meson.build").writeText("project('tiny', 'c')\n")
    val linked = MesonProjectSettings().apply {
      externalProjectPath = dir.toString()
      // A profile that builds into out rather than the default directory.
      profiles = listOf(MesonProjectSettings.MesonProfile(buildDir = "out"))
    }
    MesonSettings.getInstance(project).linkProject(linked)

    val context = SimpleDataContext.getSimpleContext(mapOf(CommonDataKeys.PROJECT.name to project), null)
    val action = MesonCleanAndRefreshProjectAction()
    // The first run configures out, so the second has an existing build directory to wipe.
    action.actionPerformed(AnActionEvent.createFromDataContext("test", null, context))
    val stale = dir.resolve("out/meson-private/stale")
    // A file meson did not write, standing for leftovers of an earlier configure.
    stale.writeText("")
    // The assertions follow at once, so the action is expected to have finished meson's run by the
    // time actionPerformed returns.
    action.actionPerformed(AnActionEvent.createFromDataContext("test", null, context))

    // meson setup --wipe empties the configured directory and sets it up anew.
    assertFalse(Files.exists(stale))
    // coredata.dat shows the directory was set up again after the wipe.
    assertTrue(Files.exists(dir.resolve("out/meson-private/coredata.dat")))
  }
}
