/*
 * Links an external build-system project to an IDE project, moves an existing link to a new
 * directory, and brings up the Build tool window. linkExternalProject sets up application info and
 * the optional workspace, then starts linking in the background. When linking ends, its listener
 * logs the outcome, records usage and calls showBuildToolWindow. changeLinkedExternalProjectPath
 * needs exactly one linked project of the system; it rewrites that project's path, forgets data
 * for the old path and refreshes from the new one. showBuildToolWindow waits until the project is
 * opened, then posts the work to the event thread in a non-modal state.
 */
package com.jetbrains.cidr.cpp.external.system

import com.intellij.build.BuildContentManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManagerImpl
import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.io.toNioPathOrNull
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Consumer
import com.intellij.util.ExceptionUtil
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.cidr.CidrProjectApplicationVersion
import com.jetbrains.cidr.external.system.fus.CidrExternalUsageUtil
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace

internal fun linkExternalProject(
  project: Project,
  systemId: ProjectSystemId,
  projectSettings: ExternalProjectSettings,
  workspace: ExternalWorkspace?
) {
  CidrProjectApplicationVersion.getInstance(project).initializeApplicationInfo()
  if (!ApplicationManager.getApplication().isUnitTestMode) {
    // Turned on only outside unit-test mode, so tests keep the manager's default storage setting.
    ExternalProjectsManagerImpl.getInstance(project).setStoreExternally(true)
  }
  CLionExternalLog.LOG.info("Opening ${systemId.readableName} \"${project.name}\" project")
  // Runs once linking ends, with true on success; both outcomes still log usage and show the Build
  // tool window.
  val resultListener = Consumer<Boolean> { succeeded ->
    CLionExternalLog.LOG.info("Opening ${systemId.readableName} \"${project.name}\" project ${
      if (succeeded) "finished successfully!" else "failed!"
    }")
    CidrExternalUsageUtil.logProjectLinked(systemId, project)
    showBuildToolWindow(project)
  }
  // The workspace is initialized before linking starts; a path that cannot convert to a Path is
  // passed as null.
  workspace?.initialize(projectSettings.externalProjectPath.toNioPathOrNull())
  // IN_BACKGROUND_ASYNC lets this call return before linking finishes; only the listener sees the
  // outcome.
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
internal fun changeLinkedExternalProjectPath(
  project: Project,
  systemId: ProjectSystemId,
  newProjectPath: VirtualFile,
  workspace: ExternalWorkspace?
) {
  val settings = ExternalSystemApiUtil.getSettings(project, systemId)
  val linkedProjectsSettings = settings.linkedProjectsSettings
  // Only a single linked project is accepted: none or several ends in IllegalStateException before
  // any setting changes.
  if (linkedProjectsSettings.isEmpty()) {
    throw IllegalStateException("No ${systemId.readableName} projects linked. Please link new project first")
  }
  if (linkedProjectsSettings.size > 1) {
    throw IllegalStateException("Multiple Makefile projects linked. Can't update project path. " +
                                "Linked projects: $linkedProjectsSettings")
  }
  val projectSettings = linkedProjectsSettings.first()
  // Saved before the path is overwritten, because the old path is still needed further down to
  // forget its cached data.
  val oldProjectPath = projectSettings.externalProjectPath
  CLionExternalLog.LOG.info("""
     |Updating ${systemId.readableName} "${project.name}" project path.
     | Old path: $oldProjectPath.
     | New path: $newProjectPath""".trimMargin())
  projectSettings.externalProjectPath = newProjectPath.path
  // The one edited entry is set back as the whole linked-projects list.
  settings.linkedProjectsSettings = listOf(projectSettings)

  workspace?.selectProjectDir(newProjectPath.toNioPath())

  // Data for the old path is dropped before the refresh, so the import below runs from the new
  // path without the old data kept alongside.
  ExternalProjectsManagerImpl.getInstance(project).forgetExternalProjectData(systemId, oldProjectPath)
  val importSpec = ImportSpecBuilder(project, systemId)
    .build()
  ExternalSystemUtil.refreshProject(projectSettings.externalProjectPath, importSpec)
}

internal fun showBuildToolWindow(project: Project) {
  // Logs the current stack trace at debug level, to show which caller asked for the window.
  CLionExternalLog.LOG.debug("Show Build tool window", ExceptionUtil.currentStackTrace())
  // Headless runs skip the window entirely.
  if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
    // The UI work waits until the project is opened and is dropped if the project is disposed
    // first.
    StartupManager.getInstance(project).runAfterOpened {
      ApplicationManager.getApplication().invokeLater({
                                                        val toolWindow = BuildContentManager.getInstance(project).orCreateToolWindow
                                                        // Shown only when the window is available and
                                                        // hidden, so an already visible window is left as it
                                                        // is.
                                                        if (toolWindow.isAvailable && !toolWindow.isVisible) {
                                                          toolWindow.show(null)
                                                        }
                                                      }, ModalityState.nonModal(), project.disposed)
    }
  }
}
