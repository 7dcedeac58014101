/*
 * Opens a makefile-based project. The selected file or directory is resolved to a supported
 * makefile through the shared helper, the helper opens the project, and the makefile's parent
 * directory is then linked as the external project. The same helper instance is passed to the
 * superclass constructor, so the open check and the opening use one lookup.
 */
package com.jetbrains.cidr.cpp.makefile.wizard

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.CidrProjectOpenProcessor
import com.jetbrains.cidr.ProjectOpenFileHelper
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import com.jetbrains.cidr.cpp.makefile.MAKEFILE_NAMES
import icons.ClionMakefileIcons
import javax.swing.Icon

class MakefileProjectOpenProcessor : CidrProjectOpenProcessor(helper) {

  override fun canOpenProject(file: VirtualFile): Boolean {
    // Returns false when no supported makefile is found; otherwise the superclass check runs
    // against the resolved makefile rather than the given file.
    val makefile = helper.findSupportedSubFile(file) ?: return false
    return super.canOpenProject(makefile)
  }

  override fun doOpenProject(
    virtualFile: VirtualFile,
    projectToClose: Project?,
    forceOpenInNewFrame: Boolean
  ): Project? {
    val makefile = helper.findSupportedSubFile(virtualFile) ?: return null
    MakefileLog.LOG.assertTrue(!makefile.isDirectory)
    val ioFile = VfsUtilCore.virtualToIoFile(makefile)
    val spec = OpenProjectSpec(ioFile)

    val project = helper.openProject(makefile, projectToClose, forceOpenInNewFrame, spec) ?: return null
    // The makefile's directory, not the makefile itself, is what gets linked.
    val externalProjectPath = makefile.parent
    MakefileUtil.linkMakefileProject(project, externalProjectPath)

    return project
  }

  override fun getName(): String = MakefileBundle.message("external.system.name")

  override fun getIcon(): Icon? = ClionMakefileIcons.Makefile


  companion object {
    private val DATA_KEY: Key<OpenProjectSpec> = Key.create("COMP_DB_TO_OPEN_KEY")
    val helper = ProjectOpenFileHelper(MAKEFILE_NAMES, DATA_KEY)
  }
}
