// Stand-in for the host platform's BaseProjectDirectories: the directories a project's content lies in,
// here the project's base directory.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

class BaseProjectDirectories private constructor() {
  companion object {
    @JvmStatic
    fun Project.getBaseDirectories(): Set<VirtualFile> = setOfNotNull(@Suppress("DEPRECATION") baseDir)
  }
}
