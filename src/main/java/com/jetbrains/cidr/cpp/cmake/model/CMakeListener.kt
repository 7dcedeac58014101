/*
 * Listener for CMake messages and process attachment. Every callback defaults to doing nothing, so
 * implementers override only the ones they need.
 */
package com.jetbrains.cidr.cpp.cmake.model

import com.intellij.execution.process.ProcessHandler
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeOutputConsole

interface CMakeListener {
  fun message(message: CMakeMessage) {}

  fun messageWithFix(message: CMakeMessage, fix: CMakeOutputConsole.Fix) {}

  fun attachTo(handler: ProcessHandler) {}
}
