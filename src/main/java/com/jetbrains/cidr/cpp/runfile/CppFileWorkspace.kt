/*
 * Project service that reports workspace roots for file-based C/C++ build targets. It collects the
 * source file of every target held by CppFileBuildTargetsService, skipping scratch files. It then
 * adds the guessed project directory as the single content root.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.ide.scratch.ScratchUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer.RootsInfo
import java.io.File

@Service
class CppFileWorkspace(project: Project) : CidrWorkspace(project), Disposable {
  /**
   * Nothing is held that needs releasing.
   */
  override fun dispose() {}

  override fun collectRootsInfo(contentRoot: File?): RootsInfo {
    val result = RootsInfo()
    val buildTargetData = project.service<CppFileBuildTargetsService>().targets
    buildTargetData
      .forEach {
        val vFile = VirtualFileManager.getInstance().findFileByNioPath(it.buildConfiguration.sourceFile.toPath())
        // Scratch files are left out of the source files reported for the workspace.
        if (!ScratchUtil.isScratch(vFile)) {
          result.sourceFiles.add(it.buildConfiguration.sourceFile)
        }
      }

    // Use the parent when the guessed project directory is the .idea folder itself
    val projectDir = ProjectUtil.guessProjectDir(project)
    if (projectDir != null) {
      // For example, a guessed directory of /proj/.idea gives /proj as the content root.
      val rootDir = if (projectDir.name == ".idea") projectDir.parent else projectDir
      result.contentRoots.add(rootDir.toNioPath().toFile())
    }

    return result
  }
}
