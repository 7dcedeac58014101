// Stand-in for the Swift language engine's SwiftContext: the file (or the whole project) resolve results are kept for.
package com.jetbrains.swift.psi.types

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

data class SwiftContext(val virtualFile: VirtualFile?, val project: Project) {
  companion object {
    @JvmStatic
    fun of(file: VirtualFile, project: Project): SwiftContext = SwiftContext(file, project)

    @JvmStatic
    fun of(project: Project): SwiftContext = SwiftContext(null, project)
  }
}
