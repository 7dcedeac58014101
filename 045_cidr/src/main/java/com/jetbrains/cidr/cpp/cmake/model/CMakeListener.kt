package com.jetbrains.cidr.cpp.cmake.model

import com.intellij.execution.process.ProcessHandler

/**
 * Both methods have empty defaults, so an implementer overrides only the events it needs.
 */
interface CMakeListener {
  fun message(message: CMakeMessage) {}

  fun attachTo(handler: ProcessHandler) {}
}
