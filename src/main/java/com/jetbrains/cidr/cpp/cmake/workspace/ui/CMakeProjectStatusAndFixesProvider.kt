/*
 * Supplies CMake project status to the editor notification, the status widget and the fixes popup
 * from one class, and the notification is simply the widget status converted. Status and fixes
 * follow the same order of checks. An uninitialized workspace yields a load prompt and load or
 * create actions. Otherwise a source file outside the project can be offered for adding, and a
 * pending reload of a CMake dependency file yields a reload prompt. Each individual fix action is
 * wrapped with asProjectStatusUpdatingAction.
 */
package com.jetbrains.cidr.cpp.cmake.workspace.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.actions.CMakeAddFileToProjectAction
import com.jetbrains.cidr.cpp.cmake.actions.LoadCMakeProjectAction
import com.jetbrains.cidr.cpp.cmake.actions.ReloadCMakeProjectAction
import com.jetbrains.cidr.cpp.cmake.actions.ToggleCMakeAutoReloadAction
import com.jetbrains.cidr.cpp.cmake.actions.canCreateNewCMakeLists
import com.jetbrains.cidr.cpp.cmake.projectWizard.CMakeCreateListsAction
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProjectsAware
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeReloadStatusService
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.lang.daemon.OCFileScopeProvider
import com.jetbrains.cidr.project.ui.convertStatus
import com.jetbrains.cidr.project.ui.isExternalFileOrSingleFile
import com.jetbrains.cidr.project.ui.isProjectAwareFile
import com.jetbrains.cidr.project.ui.notifications.EditorNotificationWarningProvider
import com.jetbrains.cidr.project.ui.notifications.ProjectNotification
import com.jetbrains.cidr.project.ui.popup.ProjectFixesPopup
import com.jetbrains.cidr.project.ui.popup.ProjectFixesProvider
import com.jetbrains.cidr.project.ui.popup.asProjectStatusUpdatingAction
import com.jetbrains.cidr.project.ui.widget.DefaultWidgetStatus
import com.jetbrains.cidr.project.ui.widget.Scope
import com.jetbrains.cidr.project.ui.widget.Status
import com.jetbrains.cidr.project.ui.widget.WidgetStatus
import com.jetbrains.cidr.project.ui.widget.WidgetStatusProvider

internal class CMakeProjectStatusAndFixesProvider :
  EditorNotificationWarningProvider, ProjectFixesProvider, WidgetStatusProvider {

  override fun getProjectNotification(project: Project, file: VirtualFile): ProjectNotification? =
    getWidgetStatus(project, file).convertStatus()

  /**
   * True only when CMakeProjectsAware is disabled, the reload service reports a pending reload,
   * and the file, converted to an I/O file, is among the workspace's CMake dependency files.
   */
  private fun cmakeNeedsToBeReloaded(project: Project, file: VirtualFile) = !CMakeProjectsAware.isEnabled() &&
                                                                            CMakeReloadStatusService.getInstance(project).isReloadNeeded &&
                                                                            CMakeWorkspace.getInstance(project).cMakeDependencyFiles.contains(
                                                                              VfsUtilCore.virtualToIoFile(file))

  override fun collectFixes(project: Project, file: VirtualFile?, context: DataContext): List<AnAction> {
    val result = ArrayList<AnAction>()
    // Before initialization only loading fixes are offered; returning here keeps the add-file and
    // reload fixes out of that list.
    if (!CMakeWorkspace.getInstance(project).isInitialized) {
      // A workspace that can't be loaded for this project gets no fixes at all.
      if (!LoadCMakeProjectAction.canLoadWorkspace(project)) return emptyList()
      // A direct load is offered only when the open file is named CMakeLists.txt, compared with
      // the file system's case sensitivity.
      if (file != null && FileUtil.namesEqual(file.name, "CMakeLists.txt")) {
        result.add(
          LoadCMakeProjectAction().asProjectStatusUpdatingAction(CLionCMakeBundle.message("cmake.loadCMakeNotification.action.load"))
        )
      }
      // When new CMakeLists can be created, the select and create actions are grouped under one
      // configure entry; otherwise only the select action is added.
      if (canCreateNewCMakeLists(project)) {
        result.add(
          ProjectFixesPopup.createActionGroup(
            listOf(
              SelectAndLoadProjectAction(project).asProjectStatusUpdatingAction(),
              CMakeCreateListsAction().asProjectStatusUpdatingAction(CLionCMakeBundle.message("action.CMake.CreateLists.text"))
            ),
            true, CLionCMakeBundle.message("action.configure.cmake.project.text"), true
          )
        )
      } else {
        result.add(
          SelectAndLoadProjectAction(project).asProjectStatusUpdatingAction()
        )
      }
      return result
    }

    // For an initialized workspace, a project-aware file outside the project sources gets an
    // add-to-project fix, but only if at least one CMake dependency file exists on disk.
    if (file != null && file.isProjectAwareFile(project) &&
        OCFileScopeProvider.getProjectSourceLocationKind(project, file).isOutProject()) {
      if ((CMakeWorkspace.getInstance(project).cMakeDependencyFiles.any { it.exists() })) {
        // The file name is shortened with an ellipsis to 30 characters so the action text stays
        // short.
        result.add(
          CMakeAddFileToProjectAction().asProjectStatusUpdatingAction(
            CLionCMakeBundle.message("cmake.addFileToProject.single.action.text",
                                     StringUtil.shortenPathWithEllipsis(file.name, 30))
          )
        )
      }
    }
    // The reload and auto-reload fixes are added as a pair and can follow the add-file fix in the
    // same list.
    if (file != null && cmakeNeedsToBeReloaded(project, file)) {
      result.add(ReloadCMakeProjectAction().asProjectStatusUpdatingAction(CLionCMakeBundle.message("cmake.autoReloadNotification.reloadChanges")))
      result.add(ToggleCMakeAutoReloadAction().asProjectStatusUpdatingAction(CLionCMakeBundle.message("cmake.autoReloadNotification.enableAutoReload")))
    }
    return result
  }

  /**
   * Uses the project captured at creation rather than reading one from the event.
   */
  private class SelectAndLoadProjectAction(private val project: Project) :
    AnAction(CLionCMakeBundle.message("cmake.loadCMakeNotification.action.select")) {
    override fun actionPerformed(e: AnActionEvent) {
      LoadCMakeProjectAction.selectAndLoadCMakeProject(project)
    }
  }

  override fun getWidgetStatus(project: Project, currentFile: VirtualFile?): WidgetStatus? {
    if (currentFile == null) return null
    if (isExternalFileOrSingleFile(project, currentFile)) return null

    // A loadable but uninitialized workspace warns at project scope for a CMakeLists.txt or a
    // project-aware file; other files fall through to the reload check.
    if (!CMakeWorkspace.getInstance(project).isInitialized) {
      if (!LoadCMakeProjectAction.canLoadWorkspace(project)) return null
      if (FileUtil.namesEqual(currentFile.name, "CMakeLists.txt") || currentFile.isProjectAwareFile(project))
        return DefaultWidgetStatus(Status.Warning, Scope.Project, CLionCMakeBundle.message("cmake.loadCMakeNotification.text"))
    }
    // The reload prompt is informational and scoped to the file, unlike the project-wide load
    // warning.
    if (cmakeNeedsToBeReloaded(project, currentFile)) {
      return DefaultWidgetStatus(Status.Info, Scope.File, CLionCMakeBundle.message("cmake.autoReloadNotification.text"))
    }
    return null
  }
}
