/*
 * Warns when the first argument of an add_executable command is a literal whose lowercased text is
 * in usedCMakeNames. The argument must be that command's first argument, found as the parent of
 * its parent; any other element or position returns with no annotation. No range is set, so the
 * warning covers the whole argument element, and its message quotes the literal text unchanged.
 */
package com.jetbrains.cmake.highlighting

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.jetbrains.cmake.CMakePsiBundle
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.util.CMakePsiUtils

class CMakeArgumentWarningAnnotator : Annotator, DumbAware {
  override fun annotate(element: PsiElement, holder: AnnotationHolder) {
    if (element !is CMakeArgument) return
    if (element.cMakeLiteral == null) return
    val commandName = element.parent?.parent as? CMakeCommand ?: return
    if (commandName.firstArgument != element) return

    if (CMakePsiUtils.findCommandName(commandName) == "add_executable") {
      if (StringUtil.toLowerCase(element.cMakeLiteral?.text)
          in usedCMakeNames) {
        holder.newAnnotation(HighlightSeverity.WARNING,
                             CMakePsiBundle.message("cmake.command.arguments.mismatched.target",
                                                    element.cMakeLiteral?.text)).create()
      }
    }
  }
}
