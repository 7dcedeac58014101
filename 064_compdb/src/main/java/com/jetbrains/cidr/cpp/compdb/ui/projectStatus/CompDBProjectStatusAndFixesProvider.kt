/*
 * Supplies compilation-database handling to the project status popup: it decides which files count
 * as build files and builds two fix actions. Each action is wrapped by asProjectFixAction with its
 * own id, and both end in CompDBUtil.linkCompDBProject. The direct load action links the folder
 * that holds the found database file, while the select-and-load action links the root directory it
 * was given.
 */
package com.jetbrains.cidr.cpp.compdb.ui.projectStatus

import com.intellij.clion.projectStatus.popup.asProjectFixAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.compdb.CompDBBundle
import com.jetbrains.cidr.cpp.compdb.CompDBUtil
import com.jetbrains.cidr.cpp.external.system.project.ui.ExternalProjectStatusAndFixesProviderBase
import com.jetbrains.cidr.cpp.external.system.project.ui.SelectAndLoadProjectActionBase

internal class CompDBProjectStatusAndFixesProvider : ExternalProjectStatusAndFixesProviderBase() {
  override fun isBuildFile(file: VirtualFile): Boolean {
    return CompDBUtil.isCompDBFile(file)
  }

  override fun createLoadAction(project: Project, buildFile: VirtualFile): AnAction {
    // The id passed to asProjectFixAction tells this fix apart from the select-and-load fix.
    return LoadCompDBAction(project, buildFile).asProjectFixAction("comp.db.load.project")
  }

  override fun createSelectAndLoadAction(project: Project, rootDirectory: VirtualFile): AnAction {
    return SelectAndLoadCompDBAction(project, rootDirectory).asProjectFixAction("comp.db.select.and.load.project")
  }

  private class LoadCompDBAction(private val project: Project, private val compdbFile: VirtualFile) : AnAction(
    CompDBBundle.message(("action.CompDB.LoadMakefileProject.text"))) {
    override fun actionPerformed(e: AnActionEvent) {
      // linkCompDBProject takes a directory, so the database file's parent is passed; for example,
      // /src/compile_commands.json links /src.
      CompDBUtil.linkCompDBProject(project, this.compdbFile.parent)
    }
  }


  private class SelectAndLoadCompDBAction(project: Project, rootDirectory: VirtualFile) : SelectAndLoadProjectActionBase(project, rootDirectory, CompDBBundle.message("project.status.action.select")) {
    /**
     * This uses the same test as the provider's isBuildFile, so both accept the same files.
     */
    override fun isBuildFile(file: VirtualFile): Boolean {
      return CompDBUtil.isCompDBFile(file)
    }

    override fun linkProject(project: Project, rootDirectory: VirtualFile) {
      CompDBUtil.linkCompDBProject(project, rootDirectory)
    }
  }
}
