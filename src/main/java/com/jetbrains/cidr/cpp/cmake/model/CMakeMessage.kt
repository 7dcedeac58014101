package com.jetbrains.cidr.cpp.cmake.model

import java.io.File

/**
 * A message reported while CMake generates a profile: its level, the file and line it points to
 * (when known) and its text.
 */
data class CMakeMessage(val level: MessageLevel, val file: File?, val line: Int?, val text: String) {
  enum class MessageLevel {
    WARNING,
    ERROR,
    FATAL_ERROR
  }

  companion object {
    @JvmStatic
    fun fatalError(text: String, file: File?): CMakeMessage = CMakeMessage(MessageLevel.FATAL_ERROR, file, null, text)

    /**
     * A failure that stops the generation is reported as a fatal error with the exception's
     * message, or its class name when it has none.
     */
    @JvmStatic
    fun fromException(e: Throwable, file: File?): CMakeMessage = fatalError(e.message ?: e.javaClass.name, file)
  }
}
