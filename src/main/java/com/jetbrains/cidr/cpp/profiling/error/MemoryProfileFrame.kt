package com.jetbrains.cidr.cpp.profiling.error

/**
 * One frame of a reported stack: the code address, the function, and where it is when the tool
 * knows it (a source file and line, else the module the code is in).
 */
class MemoryProfileFrame(val address: String?,
                         val function: String?,
                         val directory: String?,
                         val file: String?,
                         val line: String?,
                         val module: String?) {
  override fun toString(): String {
    val place = if (file != null) listOfNotNull(file, line).joinToString(":") else module
    return listOfNotNull(function ?: address, place).joinToString(" ")
  }
}
