/*
 * Thin helpers that ask a HostMachine for files under a root path by extension: .gcov, .gcda, or
 * either, passing the recursive flag through unchanged. They sit in a companion object, so callers
 * such as GCovCoverageParser need no instance.
 */
package com.jetbrains.cidr.execution.coverage.gcov

import com.jetbrains.cidr.system.HostMachine
import java.nio.file.Path

internal class GCovUtils {
  companion object {
    fun getGCovFiles(host: HostMachine, rootPath: Path, recursive: Boolean): List<Path> {
      return host.findFilesWithExtension(rootPath, recursive, ".gcov")
    }

    fun getGCDAFiles(host: HostMachine, rootPath: Path, recursive: Boolean): List<Path> {
      return host.findFilesWithExtension(rootPath, recursive, ".gcda")
    }

    fun getGCovOrGCDAFiles(host: HostMachine, rootPath: Path, recursive: Boolean): List<Path> {
      return host.findFilesWithExtension(rootPath, recursive, ".gcov", ".gcda")
    }
  }
}
