// Stand-in for the host platform's VirtualFile path helper: the file's local path, or null where it has none.
package com.intellij.openapi.vfs

import java.nio.file.InvalidPathException
import java.nio.file.Path

fun VirtualFile.toNioPathOrNull(): Path? =
  try {
    toNioPath()
  }
  catch (e: InvalidPathException) {
    null
  }
  catch (e: UnsupportedOperationException) {
    null
  }
