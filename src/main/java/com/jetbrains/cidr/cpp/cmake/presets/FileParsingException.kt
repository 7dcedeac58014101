/*
 * Wraps a failure to parse one preset file and turns it into a `PresetProblem` tied to that file
 * in the VFS. JSON parse errors get a problem that reports a line and column taken from the error
 * text, and other errors get a plain problem with the exception message.
 */
package com.jetbrains.cidr.cpp.cmake.presets

import com.google.gson.JsonParseException
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.cidr.cpp.cmake.presets.problems.PresetProblem
import com.jetbrains.cidr.gson.GsonMalformedJsonError
import java.nio.file.Path

class FileParsingException(val file: Path, override val cause: Exception) : PresetParsingException() {
  fun asProblem(project: Project): PresetProblem {
    // Throws an `IllegalStateException` when the VFS has no file for the path, so no problem is
    // produced in that case.
    val virtualFile = VirtualFileManager.getInstance().findFileByNioPath(file)
                      ?: error("Path $file cannot be found in VFS")

    return if (cause is JsonParseException) {
      // Uses the inner cause's message when there is one, otherwise the parse exception's own
      // message.
      object : PresetProblem(project, virtualFile, cause.cause?.localizedMessage ?: cause.localizedMessage) {
        private val error = GsonMalformedJsonError(text)

        override fun getLine(): Int = error.line - 1
        override fun getColumn(): Int = error.column - 1
      }
    }
    else {
      PresetProblem(project, virtualFile, cause.localizedMessage)
    }
  }
}
