/*
 * Extension properties that derive text from CMake PSI elements: whether a comment is a bracket
 * comment, a command's name, the matching end command rendered as "name(args)", and a short
 * argument summary. hasTerminator marks block commands, and it decides both whether
 * closingCommandNameWithArgs applies and whether foldedArguments shows every argument.
 */
package com.jetbrains.cmake.editor

import com.intellij.psi.PsiComment
import com.jetbrains.cmake.psi.CMakeBlockCommand
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeElement
import com.jetbrains.cmake.psi.CMakeEndIfCommand
import com.jetbrains.cmake.psi.CMakeForeachCommand
import com.jetbrains.cmake.psi.CMakeFunctionCommand
import com.jetbrains.cmake.psi.CMakeIfCommand
import com.jetbrains.cmake.psi.CMakeMacroCommand
import com.jetbrains.cmake.psi.CMakeRoutine
import com.jetbrains.cmake.psi.CMakeWhileCommand
import com.jetbrains.cmake.psi.util.CMakePsiUtils

val PsiComment.isMultilineComment: Boolean
  get() {
    val text = text
    // "#[[ note ]]" matches, but a bracketed form with equals signs such as "#[=[ x ]=]" does not.
    return text.startsWith("#[[") && text.endsWith("]]")
  }

val CMakeElement.commandName: String?
  get() = firstChild?.text

val CMakeElement.closingCommandNameWithArgs: String?
  get() {
    // The assert only runs when JVM assertions are enabled; otherwise any other command reaches
    // the else branch and yields null.
    assert(hasTerminator) { "Should not be called on commands that end in a closing paren!" }

    val closingCommand = when (this) {
      is CMakeFunctionCommand -> cMakeEndFunctionCommand
      is CMakeMacroCommand -> cMakeEndMacroCommand
      is CMakeBlockCommand -> cMakeEndBlockCommand
      is CMakeForeachCommand -> cMakeEndForeachCommand
      is CMakeWhileCommand -> cMakeEndWhileCommand
      is CMakeIfCommand -> this.cMakeCommandList.lastOrNull() as? CMakeEndIfCommand
      else -> null
    } ?: return null

    val firstChild = closingCommand.firstChild ?: return null
    val closingName = firstChild.text ?: return null
    // Only the first closing argument is kept, and an end command with no arguments gives e.g.
    // "endfunction()".
    val closingArgs = closingCommand.cMakeArgumentList?.firstOrNull()?.text ?: ""
    return "$closingName($closingArgs)"
  }

// Block-like commands whose body is closed by a separate end command
val CMakeElement.hasTerminator: Boolean
  get() = when (this) {
    is CMakeRoutine, is CMakeWhileCommand, is CMakeIfCommand, is CMakeForeachCommand -> true
    else -> false
  }

val CMakeCommand.foldedArguments: String?
  get() {
    return when {
      hasTerminator -> cMakeArgumentList?.joinToString(separator = " ") { it.text }
      // For list commands, e.g. "list(APPEND MY_LIST a b)" gives "APPEND MY_LIST".
      CMakePsiUtils.isListCommand(this) -> cMakeArgumentList?.take(2)?.joinToString(separator = " ") { it.text }
      CMakePsiUtils.isSetCommand(this) -> cMakeArgumentList?.firstOrNull()?.text
      else -> null
    }
  }
