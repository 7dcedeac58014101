package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

import java.nio.file.Path

/**
 * What make reads its rules from.
 */
sealed class MkMakeInput {
  /** The makefile make finds itself in [directory]. */
  data class MakefileDirectory(val directory: Path) : MkMakeInput()
}
