/*
 * Links an external build-system project to an IDE project, moves the single linked project to a
 * new directory, and brings up the Build tool window. Linking logs, prepares the workspace at the
 * project path and starts an asynchronous background import. That import's callback logs the
 * outcome, records usage and shows the Build window. Changing the path needs exactly one linked
 * project. It rewrites that path in the settings, points the workspace at the new directory and
 * then drops the data cached under the old path.
 */
package com.jetbrains.cidr.cpp.external.system

import com.intellij.build.BuildContentManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManagerImpl
import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Consumer
import com.intellij.util.ExceptionUtil
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.cidr.CidrProjectApplicationVersion
import com.jetbrains.cidr.external.system.fus.CidrExternalUsageUtil
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace

import java.io.File

fun linkExternalProject(
  project: Project,
  systemId: ProjectSystemId,
  projectSettings: ExternalProjectSettings,
  workspace: ExternalWorkspace?
) {
  CidrProjectApplicationVersion.getInstance(project).initializeApplicationInfo()

  // Outside unit tests, external project data is set to be stored externally; tests keep the
  // default.
  if (!ApplicationManager.getApplication().isUnitTestMode) {
    ExternalProjectsManagerImpl.getInstance(project).setStoreExternally(true)
  }

  CLionExternalLog.LOG.info("Opening ${systemId.readableName} \"${project.name}\" project")

  // Runs when the background import ends; a false result still records usage and shows the Build
  // window, and only the log text differs.
  val resultListener = Consumer { result: Boolean ->
    CLionExternalLog.LOG.info(
      "Opening ${systemId.readableName} \"${project.name}\" project ${if (result) "finished successfully!" else "failed!"}"
    )

    CidrExternalUsageUtil.logProjectLinked(systemId, project)

    showBuildToolWindow(project)
  }

  // The workspace, when given, is initialized at the linked path before the import is started.
  workspace?.initialize(File(projectSettings.externalProjectPath))

  // The import runs asynchronously in the background, so this function returns before it finishes
  // and only the listener sees the result.
  ExternalSystemUtil.linkExternalProject(
    systemId,
    projectSettings,
    project,
    resultListener,
    false,
    ProgressExecutionMode.IN_BACKGROUND_ASYNC
  )
}

@RequiresEdt
fun changeLinkedExternalProjectPath(
  project: Project,
  systemId: ProjectSystemId,
  newProjectPath: VirtualFile,
  workspace: ExternalWorkspace?
) {
  val systemSettings = ExternalSystemApiUtil.getSettings(project, systemId)
  val allProjectSettings = systemSettings.linkedProjectsSettings
  // Zero or several linked projects both throw IllegalStateException before any setting is
  // changed.
  if (allProjectSettings.isEmpty()) {
    throw IllegalStateException("No ${systemId.readableName} projects linked. Please link new project first")
  }
  if (allProjectSettings.size > 1) {
    throw IllegalStateException("Multiple Makefile projects linked. Can't update project path. Linked projects: $allProjectSettings")
  }
  val projectSettings = allProjectSettings.first() as ExternalProjectSettings
  // The old path is kept so its cached project data can be forgotten after the switch.
  val oldProjectPath = projectSettings.externalProjectPath
  CLionExternalLog.LOG.info("""
        |Updating ${systemId.readableName} "${project.name}" project path.
        | Old path: $oldProjectPath.
        | New path: $newProjectPath""".trimMargin())
  projectSettings.externalProjectPath = newProjectPath.path
  // Writes back a one-element list holding the updated settings.
  systemSettings.setLinkedProjectsSettings(listOf(projectSettings))
  workspace?.selectProjectDir(newProjectPath.toNioPath())

  // Drops the project data stored under the old path once the new path is in place.
  ExternalProjectsManagerImpl.getInstance(project).forgetExternalProjectData(systemId, oldProjectPath);
}

fun showBuildToolWindow(project: Project) {
  // Logs the caller's stack at debug level to show which code asked for the window.
  CLionExternalLog.LOG.debug("Show Build tool window", ExceptionUtil.currentStackTrace())
  // Headless runs have no UI, so nothing is scheduled there.
  if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
    // Waits until the project is opened, then queues the work in non-modal state; the queued work
    // is skipped if the project is disposed first.
    StartupManager.getInstance(project).runAfterOpened {
      ApplicationManager.getApplication().invokeLater({
                                                        val toolWindow = BuildContentManager.getInstance(project).orCreateToolWindow
                                                        // Only an available window that is hidden gets
                                                        // shown; a visible one is left as is.
                                                        if (toolWindow.isAvailable && !toolWindow.isVisible) {
                                                          toolWindow.show(null)
                                                        }
                                                      }, ModalityState.NON_MODAL, project.disposed)
    }
  }
}
