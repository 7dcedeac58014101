/*
 * Opens a project from a folder or file when a compile_commands.json can be resolved for it,
 * through one shared ProjectOpenFileHelper. canOpenProject and openProjectAsync both first turn
 * the input into the database file with findSupportedSubFile. Because of this, picking the folder
 * or the json file leads to the same result. Opening reuses a project already open in that
 * directory if there is one. Otherwise it opens a new project, logs its creation, and links the
 * database's parent directory.
 */
package com.jetbrains.cidr.cpp.compdb.wizard

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.CidrProjectOpenProcessor
import com.jetbrains.cidr.ProjectOpenFileHelper
import com.jetbrains.cidr.cpp.compdb.CompDBBundle
import com.jetbrains.cidr.cpp.compdb.CompDBLog
import com.jetbrains.cidr.cpp.compdb.CompDBUtil
import com.jetbrains.cidr.cpp.compdb.ID
import com.jetbrains.cidr.external.system.fus.CidrExternalUsageUtil

import javax.swing.Icon

class CompDBProjectOpenProcessor : CidrProjectOpenProcessor(helper) {
  override fun getName(): String {
    return CompDBBundle.message("external.system.name")
  }

  override fun canOpenProject(file: VirtualFile): Boolean {
    // The base check is given the resolved json file rather than the original input, and a null
    // result rejects the input at once.
    val databaseFile = helper.findSupportedSubFile(file) ?: return false
    return super.canOpenProject(databaseFile)
  }

  override suspend fun openProjectAsync(
    virtualFile: VirtualFile,
    projectToClose: Project?,
    forceOpenInNewFrame: Boolean
  ): Project? {
    val database = helper.findSupportedSubFile(virtualFile) ?: return null
    // The link step below uses database.parent, which is only the project directory when database
    // is a file.
    CompDBLog.LOG.assertTrue(!database.isDirectory)

    // An existing project is returned as it is, without logging a creation or linking it again.
    val existingProject = helper.openExistingProjectInDirectory(database, projectToClose, forceOpenInNewFrame)
    if (existingProject != null) {
      return existingProject
    }

    val spec = OpenProjectSpec(VfsUtilCore.virtualToIoFile(database))
    val project = helper.openProject(
      database, projectToClose, forceOpenInNewFrame, spec
    ) ?: return null

    CidrExternalUsageUtil.logProjectCreated(ID, project)
    CompDBUtil.linkCompDBProject(project, database.parent)

    return project
  }

  override fun getIcon(): Icon? {
    return AllIcons.Nodes.Project
  }

    companion object {
    /**
     * The helper lives in the companion object so the class header can pass it to the superclass
     * constructor, where instance members cannot yet be used.
     */
    private val DATA_KEY: Key<OpenProjectSpec> = Key.create<OpenProjectSpec>("COMP_DB_TO_OPEN_KEY")
    val helper: ProjectOpenFileHelper<OpenProjectSpec> =
        ProjectOpenFileHelper<OpenProjectSpec>(
            listOf<String>("compile_commands.json"), DATA_KEY
        )
  }
}
