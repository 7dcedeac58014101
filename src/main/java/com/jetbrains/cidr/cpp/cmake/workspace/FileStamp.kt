package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

/**
 * Stamp of a CMake file read by the workspace; a [FileStampFunction] supplies the stamp already
 * calculated for a file, or the file's PSI to calculate it from.
 */
class FileStamp {
  interface FileStampFunction {
    fun getAlreadyCalculatedStamp(): FileStamp?

    fun getCMakeFile(project: Project): PsiFile?
  }

  companion object {
    @JvmStatic
    fun createOrGetCMakeFile(project: Project, file: VirtualFile): PsiFile? = PsiManager.getInstance(project).findFile(file)
  }
}
