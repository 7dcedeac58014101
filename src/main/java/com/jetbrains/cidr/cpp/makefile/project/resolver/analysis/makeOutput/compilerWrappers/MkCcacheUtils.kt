package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers

import java.nio.file.Path

internal object MkCcacheUtils {
  private val CCACHE_NAMES = setOf("ccache", "ccache.exe", "sccache", "sccache.exe")

  /**
   * Whether the executable is ccache (or sccache), judged by its file name.
   */
  fun isCcache(path: Path): Boolean = path.fileName?.toString() in CCACHE_NAMES
}
