/*
 * Opens a Makefile project from a chosen file or directory. Both canOpenProject and
 * openProjectAsync first resolve the choice through the shared HELPER to a makefile or prototype
 * file. openProjectAsync then runs on the EDT. It reuses a project already open for that
 * directory; otherwise it picks the makefile to open, opens it with an MkOpenProjectSpec, logs the
 * creation and links the makefile project. Subclasses hook in through beforeOpenCallback and
 * afterBuildSystemDetected.
 */
package com.jetbrains.cidr.cpp.makefile.wizard

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.jetbrains.cidr.CidrProjectOpenProcessor
import com.jetbrains.cidr.ProjectOpenFileHelper
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import com.jetbrains.cidr.cpp.makefile.io.findChild
import com.jetbrains.cidr.cpp.makefile.io.getEnvName
import com.jetbrains.cidr.cpp.makefile.io.isMakefile
import com.jetbrains.cidr.cpp.makefile.project.resolver.preconfigure.api.MkBuildSystemDetector
import com.jetbrains.cidr.external.system.fus.CidrExternalUsageUtil
import icons.ClionMakefileIcons
import javax.swing.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Used at IDE runtime to open Makefile projects.
 */
abstract class MkAbstractProjectOpenProcessor : CidrProjectOpenProcessor(HELPER) {
  /**
   * Handed to HELPER.openProject, which calls it with the new project; the default accepts every
   * project.
   */
  protected open val beforeOpenCallback: (Project) -> Boolean = { true }

  /**
   * Passed as a function reference to MakefileUtil.linkMakefileProject, which is the last step of
   * openProjectAsync; the default does nothing.
   */
  @RequiresEdt
  protected open fun afterBuildSystemDetected(buildSystem: MkBuildSystemDetector, project: Project) {}


  final override val name: String
    get() = MakefileBundle.message("external.system.name")

  @RequiresReadLock
  final override fun canOpenProject(file: VirtualFile): Boolean {
    // The base check is applied to the resolved sub-file rather than to the original file, which
    // may be a directory.
    val makefileOrPrototype = HELPER.findSupportedSubFile(file) ?: return false
    return super.canOpenProject(makefileOrPrototype)
  }

  @RequiresEdt
  override suspend fun openProjectAsync(
    virtualFile: VirtualFile,
    projectToClose: Project?,
    forceOpenInNewFrame: Boolean): Project? = withContext(Dispatchers.EDT) {
    val makefileOrPrototype = HELPER.findSupportedSubFile(virtualFile)
    if (makefileOrPrototype == null) return@withContext null

    // The code below treats the parent of this file as the project directory, so it must be a
    // regular file.
    MakefileLog.LOG.assertTrue(!makefileOrPrototype.isDirectory)

    // if project is already open in a particular directory, switch to it automatically.
    val projectOpenedForDirectory = HELPER.openExistingProjectInDirectory(makefileOrPrototype, projectToClose, forceOpenInNewFrame)
    if (projectOpenedForDirectory != null) {
      return@withContext projectOpenedForDirectory
    }

    val externalProjectPath = makefileOrPrototype.parent
    // A makefile is used as is. For a prototype, the makefile name derived from its env name is
    // looked up beside it, and the prototype itself is used if no such file exists.
    val projectFile = (if (isMakefile(makefileOrPrototype)) makefileOrPrototype else findChild(externalProjectPath!!, MkBuildSystemDetector.findMakefileNameByPrototype(getEnvName(makefileOrPrototype)))) ?: makefileOrPrototype

    val spec = MkOpenProjectSpec(projectFile.toNioPath())

    // When opening fails, null is returned and the logging and linking steps are skipped.
    val project = HELPER.openProject(virtualFile = projectFile, projectToClose = projectToClose, forceNewFrame = forceOpenInNewFrame, spec = spec, beforeOpenCallback = { beforeOpenCallback(it!!) }) ?: return@withContext null

    // Send tracker event that project was created
    CidrExternalUsageUtil.logProjectCreated(MakefileUtil.ID, project)

    // Link actual makefile project to CLion Project
    MakefileUtil.linkMakefileProject(project, externalProjectPath!!, ::afterBuildSystemDetected)

    return@withContext project
  }

  final override val icon: Icon
    get() = ClionMakefileIcons.Makefile

  private companion object {
    /**
     * One helper instance is shared by every subclass and every call.
     */
    private val HELPER: ProjectOpenFileHelper<MkOpenProjectSpec> = MkProjectOpenFileHelper()
  }
}
