package com.jetbrains.cmake

import com.intellij.openapi.diagnostic.Logger

/** The log of the CMake language support (documentation, resolve). */
object CMakePsiLog {
  @JvmField
  val LOG: Logger = Logger.getInstance("#com.jetbrains.cmake")
}
