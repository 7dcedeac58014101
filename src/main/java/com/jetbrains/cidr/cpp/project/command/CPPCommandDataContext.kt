package com.jetbrains.cidr.cpp.project.command

import com.intellij.openapi.actionSystem.DataContext

/**
 * The values macros in a compilation command expand to: the project directory, the C and C++
 * compiler paths, and a data context for any other macro name.
 */
interface CPPCommandDataContext {
  val projectDir: String
  val cCompilerPath: String
  val cxxCompilerPath: String
  val dataContext: DataContext
}
