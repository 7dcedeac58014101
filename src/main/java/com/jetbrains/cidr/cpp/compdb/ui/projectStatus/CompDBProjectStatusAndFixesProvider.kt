/*
 * Gives the external-project status base class its compilation-database specifics: which files
 * count as build files and which two load actions to offer. Both actions end in
 * CompDBUtil.linkCompDBProject and pass it a directory, never a file.
 */
package com.jetbrains.cidr.cpp.compdb.ui.projectStatus

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.compdb.CompDBBundle
import com.jetbrains.cidr.cpp.compdb.CompDBUtil
import com.jetbrains.cidr.cpp.external.system.project.ui.ExternalProjectStatusAndFixesProviderBase
import com.jetbrains.cidr.cpp.external.system.project.ui.SelectAndLoadProjectActionBase

class CompDBProjectStatusAndFixesProvider :
  ExternalProjectStatusAndFixesProviderBase() {
  /**
   * Tells the base class which files are compilation databases by delegating to
   * CompDBUtil.isCompDBFile.
   */
  override fun isBuildFile(file: VirtualFile): Boolean {
    return CompDBUtil.isCompDBFile(file)
  }

  override fun createLoadAction(project: Project, buildFile: VirtualFile): AnAction {
    return LoadCompDBAction(project, buildFile)
  }

  override fun createSelectAndLoadAction(project: Project, rootDirectory: VirtualFile): AnAction {
    return SelectAndLoadCompDBAction(project, rootDirectory)
  }


  /**
   * Loads one known database file, using the project and file captured when the action is created.
   */
  private class LoadCompDBAction(private val project: Project, private val compdbFile: VirtualFile)
    : AnAction(CompDBBundle.message("action.CompDB.LoadMakefileProject.text")) {
    override fun actionPerformed(e: AnActionEvent) {
      // Links the file's parent directory rather than the file itself.
      CompDBUtil.linkCompDBProject(project, compdbFile.parent)
    }
  }


  private class SelectAndLoadCompDBAction(project: Project,
                                          rootDirectory: VirtualFile
  ) : SelectAndLoadProjectActionBase(project, rootDirectory, CompDBBundle.message("project.status.action.select")) {

    /**
     * Uses the same check as the outer isBuildFile, so the selector accepts the same files.
     */
    override fun isBuildFile(file: VirtualFile): Boolean {
      return CompDBUtil.isCompDBFile(file)
    }

    /**
     * Links whatever directory the base class passes in, making the same call as LoadCompDBAction.
     */
    override fun linkProject(project: Project, rootDirectory: VirtualFile) {
      CompDBUtil.linkCompDBProject(project, rootDirectory)
    }
  }
}
