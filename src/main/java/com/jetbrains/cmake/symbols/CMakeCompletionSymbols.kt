package com.jetbrains.cmake.symbols

import com.intellij.model.Pointer
import com.intellij.model.Symbol

/** A CMake command, variable or module offered by completion; its documentation page is found by its name. */
sealed class CMakeCompletionSymbol(val presentableText: String) : Symbol {
  override fun createPointer(): Pointer<out Symbol> = Pointer.hardPointer(this)

  override fun toString(): String = presentableText
}

class CMakeCommandCompletionSymbol(val commandName: String) : CMakeCompletionSymbol(commandName)

class CMakeVariableCompletionSymbol(val variableName: String) : CMakeCompletionSymbol(variableName)

class CMakeModuleCompletionSymbol(val moduleName: String) : CMakeCompletionSymbol(moduleName)
