/*
 * Opens a compilation database as a project. A shared helper resolves the chosen file or directory
 * to a compile_commands.json. The base class then decides whether that file can be opened, and the
 * helper opens the project. Afterwards, the database's containing directory is linked to the new
 * project.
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
import javax.swing.Icon

class CompDBProjectOpenProcessor : CidrProjectOpenProcessor(helper) {

  override fun getName(): String = CompDBBundle.message("external.system.name")

  override fun canOpenProject(file: VirtualFile): Boolean {
    // The input counts only if the helper resolves it to a supported file; super then judges that
    // resolved file, not the original input.
    val databaseFile = helper.findSupportedSubFile(file) ?: return false
    return super.canOpenProject(databaseFile)
  }

  override fun doOpenProject(virtualFile: VirtualFile,
                             projectToClose: Project?,
                             forceOpenInNewFrame: Boolean): Project? {
    val database = helper.findSupportedSubFile(virtualFile) ?: return null
    CompDBLog.LOG.assertTrue(!database.isDirectory)

    val openProjectSpec = OpenProjectSpec(VfsUtilCore.virtualToIoFile(database))
    val project = helper.openProject(database, projectToClose, forceOpenInNewFrame, openProjectSpec) ?: return null
    // The database's parent directory is linked, not the file itself; a failed open has already
    // returned null, so linking is skipped.
    CompDBUtil.linkCompDBProject(project, database.parent)
    return project
  }

  override fun getIcon(): Icon? {
    return AllIcons.Nodes.Project
  }

  companion object {
    private val DATA_KEY = Key.create<OpenProjectSpec>("COMP_DB_TO_OPEN_KEY")
    /**
     * The helper sits in the companion so the superclass constructor can receive it before an
     * instance exists.
     */
    val helper: ProjectOpenFileHelper<OpenProjectSpec> = ProjectOpenFileHelper(listOf("compile_commands.json"), DATA_KEY)
  }
}
