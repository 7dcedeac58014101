/*
 * Decides whether clangd highlighting and annotation apply to a PSI file, combining clangd support
 * with the highlighting level and, for annotation, a veto from each registered extension.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator

import com.intellij.codeInsight.daemon.impl.analysis.HighlightingLevelManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import kotlin.jvm.JvmStatic

abstract class ClangAnnotatorUtil {
  companion object {
    private val EP_NAME = ExtensionPointName.create<ClangAnnotatorUtil>("clangd.clangdAnnotatorUtil")

    @JvmStatic
    fun shouldHighlight(file: PsiFile) =
      ClangdBridge.isSupported(file.project, file.virtualFile) &&
      HighlightingLevelManager.getInstance(file.project).shouldHighlight(file)

    @JvmStatic
    fun shouldAnnotate(project: Project, file: PsiFile): Boolean {
      // all is true for an empty extension list, so then only clangd support and highlighting
      // decide; it stops at the first extension that refuses.
      return EP_NAME.extensionList.all {
        it.canAnnotate(project, file)
      } && ClangdBridge.isSupported(project, file.virtualFile) && shouldHighlight(file)
    }
  }

  abstract fun canAnnotate(project: Project, file: PsiFile) : Boolean

}
