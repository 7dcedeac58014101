/*
 * Makes a string safe as a file name by removing disallowed characters, since the replacement is
 * empty.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.util.io.FileUtil

internal object SanitizeFileNameMapper : (String) -> String by {
  FileUtil.sanitizeFileName(it, false, "")
}
