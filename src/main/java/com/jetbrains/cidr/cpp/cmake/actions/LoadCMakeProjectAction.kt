/*
 * Links a CMake project from a CMakeLists.txt file, taken either from the action context or from a
 * file chooser. Both update and actionPerformed ask getProjectDirToLoad for the file's parent
 * directory, which is null unless canLoadWorkspace allows loading and that directory differs from
 * the initialized workspace path. Linking itself runs in a coroutine.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.CidrProjectApplicationVersion
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.lang.workspace.isOCWorkspaceNotEmpty
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class LoadCMakeProjectAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    val project = e.project
    val projectDir = getProjectDirToLoad(e)
    e.presentation.isEnabledAndVisible = project != null && projectDir != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project
    val projectDir = getProjectDirToLoad(e)
    if (project != null && projectDir != null) {
      // The directory is resolved synchronously, then application info is initialized and the
      // project linked on Dispatchers.Default.
      currentThreadCoroutineScope().launch(Dispatchers.Default) {
        CidrProjectApplicationVersion.getInstance(project).initializeApplicationInfo()
        val workspace = CMakeWorkspace.getInstance(project)
        workspace.linkCMakeProject(projectDir)
      }
    }
  }

  /**
   * Update runs on a background thread, where getProjectDirToLoad performs its workspace lookups.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  companion object {
    const val ID: String = "CMake.LoadCMakeProject"

    /**
     * A null result hides the action in update and makes actionPerformed a no-op. For example,
     * invoking it on /src/app/CMakeLists.txt while the workspace path is already /src/app returns
     * null.
     */
    private fun getProjectDirToLoad(e: AnActionEvent): File? {
      val project = e.project ?: return null
      if (!canLoadWorkspace(project)) {
        return null
      }

      val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
      if (!isCMakeLists(file)) {
        return null
      }

      val workspace = CMakeWorkspace.getInstance(project)
      // The non-null assertion holds because isCMakeLists rejected a null file; the parent
      // directory becomes the CMake project root.
      val projectDir = VfsUtilCore.virtualToIoFile(file!!.parent)
      if (workspace.isInitialized && FileUtil.filesEqual(workspace.projectPath.toFile(), projectDir)) {
        // Workspace already opened from this location.
        return null
      }
      return projectDir
    }

    fun isCMakeLists(file: VirtualFile?): Boolean {
      // The name match uses FileUtil.namesEqual, so case sensitivity follows the file system.
      return file != null && !file.isDirectory && FileUtil.namesEqual(file.name, "CMakeLists.txt")
    }

    /**
     * Returns true when a CMake workspace is already initialized, or when there are no workspaces
     * and no native sources; any other initialized workspace returns false.
     */
    fun canLoadWorkspace(project: Project?): Boolean {
      if (project == null || project.isDisposed()) {
        return false
      }
      val workspaces = CidrWorkspace.getInitializedWorkspaces(project)
      val cmakeInitialized = workspaces.any { it is CMakeWorkspace }

      if (cmakeInitialized) {
        // We already have a CMake workspace in the opened project, it means a project has already been loaded.
        return true
      }
      if (!workspaces.isEmpty() || project.isOCWorkspaceNotEmpty()) {
        // There are some workspaces, or some other native sources/build systems only, ignore this action.
        return false
      }
      return true
    }

    fun selectAndLoadCMakeProject(project: Project) {
      // The descriptor picks single files only, and isFileSelectable limits the choice to
      // CMakeLists.txt.
      class CMakeListsFileChooserDescriptor : FileChooserDescriptor(true, false, false, false, false, false) {
        override fun isFileSelectable(file: VirtualFile?): Boolean {
          return LoadCMakeProjectAction.isCMakeLists(file)
        }
      }

      val descriptor: FileChooserDescriptor = CMakeListsFileChooserDescriptor()
      val workspace = CMakeWorkspace.getInstance(project)
      val roots = workspace.effectiveContentRoot
      FileChooser.chooseFile(descriptor, project, roots) { it: VirtualFile ->
        workspace.coroutineScope.launch {
          // A chosen directory is used as is; a chosen file contributes its parent directory.
          workspace.linkCMakeProject(VfsUtilCore.virtualToIoFile((if (it.isDirectory) it else it.parent)))
        }
      }
    }
  }
}
