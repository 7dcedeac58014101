package com.jetbrains.cmake.inspections

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.util.CMakePsiUtils

/** The called command of an invocation, by the name it is called with. */
data class CMakeCommandDescriptor(val name: String)

/** One command call of a CMake file: the call element and the command it calls. */
class CMakeCommandInvocation(val element: PsiElement, val descriptor: CMakeCommandDescriptor)

/**
 * Visits the command calls of a CMake file; inspections override [visitCommandInvocation].
 */
open class CMakeVisitor : PsiElementVisitor() {
  override fun visitElement(element: PsiElement) {
    if (element !is CMakeCommand) return
    val name = CMakePsiUtils.findCommandName(element) ?: return
    visitCommandInvocation(CMakeCommandInvocation(element, CMakeCommandDescriptor(name)))
  }

  open fun visitCommandInvocation(arg: CMakeCommandInvocation) {
  }
}
