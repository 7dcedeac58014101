package com.jetbrains.cidr.lang.copyright

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.maddyhome.idea.copyright.CopyrightProfile
import com.maddyhome.idea.copyright.psi.UpdateCopyrightsProvider

/**
 * Hands C-family files to [OCUpdatePsiFileCopyright] when the copyright notices are updated.
 */
class OCUpdateCopyrightsProvider : UpdateCopyrightsProvider() {
  /**
   * A new updater on each call, bound to the project, module, file and profile passed in, so no
   * profile outlives one update.
   */
  override fun createInstance(project: Project, module: Module, file: VirtualFile, options: CopyrightProfile) =
    OCUpdatePsiFileCopyright(project, module, file, options)
}
