/*
 * Maps function or macro names and target names to the files that declare them.
 */
package com.jetbrains.cmake.resolve

import com.intellij.openapi.vfs.VirtualFile

internal class CMakeDeclarationIndex(
  val functionAndMacroFiles: Map<String, List<VirtualFile>>,
  val targetFiles: Map<String, List<VirtualFile>>
)
