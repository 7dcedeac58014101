/*
 * Collects files under a root directory whose names fully match a gcda or gcov regex, using
 * FileUtil's mask search; the two finders differ only in pattern.
 */
package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.openapi.util.io.FileUtil
import java.io.File
import java.util.regex.Pattern

class GCovUtils {
  companion object {
    private val GCDA_PATTERN = Pattern.compile(".*\\.gcda")
    private val GCOV_PATTERN = Pattern.compile(".*\\.gcov")

    fun getGCDAFiles(rootDirectory: File): List<File> = FileUtil.findFilesByMask(GCDA_PATTERN, rootDirectory)

    fun getGCovFiles(rootDirectory: File): List<File> = FileUtil.findFilesByMask(GCOV_PATTERN, rootDirectory)
  }
}
