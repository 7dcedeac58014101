package com.jetbrains.cidr

import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

/**
 * Opens a project for the files one build system or mode supports; [openedKey] marks the projects it
 * opened and [supportedFileChecker] tells which files it supports.
 */
abstract class ProjectOpenHelper<T>(val openedKey: Key<T>, private val supportedFileChecker: SupportedFileChecker) {
  fun interface SupportedFileChecker {
    fun isSupportedFile(file: VirtualFile): Boolean
  }

  fun isSupportedFile(file: VirtualFile): Boolean = supportedFileChecker.isSupportedFile(file)
}
