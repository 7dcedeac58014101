package com.jetbrains.cidr.cpp.runfile

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.ProjectOpenHelper
import com.jetbrains.cidr.cpp.runfile.CppFileProjectOpenProcessor.Companion.OPENED_KEY
import com.jetbrains.cidr.cpp.runfile.CppFileProjectOpenProcessor.OpenSpec

/**
 * A support for CPP files single file mode.
 * It overrides methods that are common for all modules `ProjectOpenHelper`.
 */
internal class CppFileProjectOpenHelper : ProjectOpenHelper<OpenSpec>(OPENED_KEY, CppFileSupportedFileChecker()) {
  /**
   * In single-file mode the file is its own only candidate; any file that fails the supported
   * check gives null.
   */
  override fun findSupportedSubFile(file: VirtualFile): VirtualFile? {
    return if (file.isSupportedFile()) file else null
  }
}
