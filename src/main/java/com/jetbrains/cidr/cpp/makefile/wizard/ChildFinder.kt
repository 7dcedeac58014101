/*
 * Looks up a parsed argument's value as a direct child name of one fixed virtual file.
 */
package com.jetbrains.cidr.cpp.makefile.wizard

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg

private class ChildFinder(private val file: VirtualFile) : (MkParsedArg) -> VirtualFile? {
  /**
   * Returns null when no child has that name.
   */
  override fun invoke(path: MkParsedArg): VirtualFile? = file.findChild(path.value)
}
