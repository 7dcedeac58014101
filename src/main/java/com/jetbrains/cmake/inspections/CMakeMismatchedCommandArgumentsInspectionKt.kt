/*
 * Works out which arguments a command's argument list is expected to repeat, and turns PSI
 * argument lists into plain texts. expectedArguments goes from the arguments up to their command,
 * then to that command's PSI parent, and reads the parent's argument texts. The JvmName annotation
 * fixes the facade class name seen from Java.
 */
@file:JvmName("CMakeMismatchedCommandArgumentsInspectionKt")

package com.jetbrains.cmake.inspections

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeCommandArguments
import com.jetbrains.cmake.psi.CMakeEndForeachCommand
import com.jetbrains.cmake.psi.CMakeEndFunctionCommand
import com.jetbrains.cmake.psi.CMakeEndMacroCommand
import com.jetbrains.cmake.psi.CMakeFunctionCommand
import com.jetbrains.cmake.psi.CMakeMacroCommand

/**
 * Reads arguments only when the parent is a function, macro or other command. Any other parent, or
 * a parent with no arguments, yields an empty list.
 */
private fun getParentCommandArguments(cmd: CMakeCommand): List<String> {
  val argList = when (val parent = cmd.parent) {
    is CMakeFunctionCommand -> parent.cMakeCommandArguments?.cMakeArgumentList
    is CMakeMacroCommand -> parent.cMakeCommandArguments?.cMakeArgumentList
    is CMakeCommand -> parent.cMakeCommandArguments?.cMakeArgumentList
    else -> emptyList()
  }
  return argList.asStringArguments()
}

internal val CMakeCommandArguments.expectedArguments: List<String>
  get() {
    // Arguments not placed directly under a command expect nothing, which the inspection treats as
    // nothing to check.
    val thisCmd = parent as? CMakeCommand ?: return emptyList()
    val openingCmdArgs = getParentCommandArguments(thisCmd)
    return when (thisCmd) {
      // These end commands only repeat the first argument of their opening command
      is CMakeEndForeachCommand,
      is CMakeEndFunctionCommand,
      is CMakeEndMacroCommand -> openingCmdArgs.take(1)
      else -> openingCmdArgs
    }
  }

internal fun List<CMakeArgument>?.asStringArguments(): List<String> {
  // A null list becomes an empty one, so callers need no null check. Each argument is taken as its
  // raw source text.
  return (this ?: emptyList()).map { it.text }
}

internal fun PsiElement.hasErrors(): Boolean = PsiTreeUtil.hasErrorElements(this)
