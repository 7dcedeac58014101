/*
 * This FileStamp callback handles one file. It returns a stamp already in the map, or it finds the
 * file through the VFS without refreshing and turns it into a CMake PSI file.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.ExceptionUtil

import java.io.File
import java.io.IOException

private class CalculateFileStampsFunction(
  private val alreadyCalculatedStamps: Map<File, FileStamp>,
  private val each: File
) : FileStamp.FileStampFunction {
  override fun getAlreadyCalculatedStamp(): FileStamp? {
    return alreadyCalculatedStamps[each]
  }

  override fun getCMakeFile(project: Project): PsiFile? {
    return try {
      VfsUtil.findFileByIoFile(each, false)
    } catch (e: RuntimeException) {
      // Only runtime failures whose root cause is an IOException become null; any other exception
      // is rethrown.
      if (ExceptionUtil.getRootCause(e) !is IOException) throw e
      null
    }?.let {
      FileStamp.createOrGetCMakeFile(project, it)
    }
  }
}
