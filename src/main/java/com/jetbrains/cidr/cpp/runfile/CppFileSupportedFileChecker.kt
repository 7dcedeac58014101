/*
 * Accepts a file only if its name is a known file type with a non-empty extension, and the file
 * exists and is not a directory.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.ProjectOpenHelper.SupportedFileChecker
import com.jetbrains.cidr.lang.OCFileTypeHelpers

internal class CppFileSupportedFileChecker: SupportedFileChecker {
  override fun isSupportedFile(file: VirtualFile): Boolean {
    // Name-only checks come first and && stops early, so exists and isDirectory are read only for
    // names that pass.
    return OCFileTypeHelpers.isKnownFileType(file.name)
           && FileUtilRt.getExtension(file.name).isNotEmpty()
           && file.exists()
           && !file.isDirectory
  }
}
