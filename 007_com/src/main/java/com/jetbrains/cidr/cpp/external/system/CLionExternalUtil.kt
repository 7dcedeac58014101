/*
 * Links an external build system project into an IDE project, moves the single linked project to a
 * new directory, and brings up the Build tool window. Linking sets up application info, prepares
 * the optional workspace at the project path and starts a background import. That import's
 * callback logs the outcome, records usage and shows the Build tool window. A path change needs
 * exactly one linked project; it rewrites that project's path, points the workspace at the new
 * directory and drops cached data for the old path. Showing the tool window waits until the
 * project is opened, then runs in a later non-modal EDT event.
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
import com.jetbrains.cidr.cpp.external.system.CLionExternalLog.LOG
import com.jetbrains.cidr.external.system.fus.CidrExternalUsageUtil
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace
import java.io.File

fun linkExternalProject(
    project: Project, systemId: ProjectSystemId, projectSettings: ExternalProjectSettings, workspace: ExternalWorkspace?
) {
    CidrProjectApplicationVersion.getInstance(project).initializeApplicationInfo()
    // In unit test mode external storage is left unchanged.
    if (!ApplicationManager.getApplication().isUnitTestMode) {
        //todo do we really need this?
        ExternalProjectsManagerImpl.getInstance(project).setStoreExternally(true)
    }
    LOG.info("Opening " + systemId.readableName + " \"" + project.name + "\" project")
    // Runs once the background import ends, on success or failure; both outcomes log, record usage
    // and show the Build window.
    val resultListener = Consumer<Boolean> { success ->
        LOG.info(
            "Opening " + systemId.readableName + " \"" + project.name + "\" project " +
                    (if (success) "finished successfully!" else "failed!")
        )

        CidrExternalUsageUtil.logProjectLinked(systemId, project)

        showBuildToolWindow(project)
    }
    // The workspace is prepared before the import starts; a null workspace skips this step.
    workspace?.initialize(File(projectSettings.externalProjectPath))

    // The asynchronous mode lets this call return before the import completes, so the outcome
    // reaches the caller only through resultListener.
    ExternalSystemUtil.linkExternalProject(
        /* externalSystemId = */ systemId,
        /* projectSettings = */ projectSettings,
        /* project = */ project,
        /* callback = */ resultListener,
        /* isPreviewMode = */ false,
        /* progressExecutionMode = */ ProgressExecutionMode.IN_BACKGROUND_ASYNC
    )
}

/**
 * Replaces currently linked project by linking project in new path.
 * <p>It explicitly throws an exception if the currently linked projects are not one.
 */
@RequiresEdt
fun changeLinkedExternalProjectPath(
    project: Project, systemId: ProjectSystemId, newProjectPath: VirtualFile, workspace: ExternalWorkspace?
) {
    val systemSettings = ExternalSystemApiUtil.getSettings(project, systemId)
    val allProjectSettings: Collection<ExternalProjectSettings> = systemSettings.linkedProjectsSettings
    // Exactly one linked project is accepted: zero or several throw IllegalStateException before
    // any setting is changed.
    if (allProjectSettings.isEmpty()) {
        throw IllegalStateException("No " + systemId.readableName + " projects linked. Please link new project first")
    }
    if (allProjectSettings.size > 1) {
        throw IllegalStateException("Multiple Makefile projects linked. Can't update project path. Linked projects: $allProjectSettings")
    }
    val projectSettings = allProjectSettings.first()
    // The old path is read before it is overwritten, so the caches for it can be forgotten at the
    // end.
    val oldProjectPath = projectSettings.externalProjectPath
    val newProjectPathString = newProjectPath.path

    LOG.info(
        """Updating ${systemId.readableName} "${project.name}" project path.
                               | Old path: $oldProjectPath.
                               | New path: ${newProjectPath}""".trimMargin()
    )
    projectSettings.externalProjectPath = newProjectPathString
    // The settings list is assigned again, now holding only the same updated settings object.
    systemSettings.linkedProjectsSettings = listOf(projectSettings)
    // The workspace gets the new directory as a NIO path, after the settings already carry its
    // string form.
    workspace?.selectProjectDir(newProjectPath.toNioPath())

    // Forget caches for the old project import path.
    ExternalProjectsManagerImpl.getInstance(project).forgetExternalProjectData(systemId, oldProjectPath)
}

fun showBuildToolWindow(project: Project) {
    // The current stack trace is logged so debug output shows which caller requested the window.
    LOG.debug("Show Build tool window", ExceptionUtil.currentStackTrace())

    // In a headless environment nothing is shown.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
        StartupManager.getInstance(project).runAfterOpened {
            // The request runs in a non-modal EDT event and expires if the project is disposed
            // first.
            ApplicationManager.getApplication().invokeLater(
                {
                    val toolWindow = BuildContentManager.getInstance(project).orCreateToolWindow
                    // An unavailable window stays hidden, and an already visible one is not shown
                    // again.
                    if (toolWindow.isAvailable) {
                        if (!toolWindow.isVisible) {
                            toolWindow.show(null)
                        }
                    }
                }, ModalityState.nonModal(), project.disposed
            )
        }
    }
}
