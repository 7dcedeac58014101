/*
 * Parses a string into a Path, passing an InvalidPathException's message to the callback and
 * returning null instead of throwing.
 */
@file:JvmName("CPPCompilationCommandParserKt")

package com.jetbrains.cidr.cpp.external.system.project.command

import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths

internal fun getPathOrNull(first: String, onError: (String) -> Unit): Path? {
  return try {
    Paths.get(first)
  }
  catch (ipe: InvalidPathException) {
    onError(ipe.message ?: ipe.toString())
    null
  }
}
