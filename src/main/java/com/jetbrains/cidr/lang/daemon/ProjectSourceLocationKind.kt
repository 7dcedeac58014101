package com.jetbrains.cidr.lang.daemon

/**
 * Where a file lies for the project: in its sources or libraries, outside them, or not yet known
 * (the project model is still loading).
 */
enum class ProjectSourceLocationKind {
  PROJECT_OR_LIBRARY_SOURCE,
  OUT_OF_PROJECT_OR_LIBRARY_SOURCE,
  UNKNOWN;

  /** Whether the file is known to lie outside the project's sources and libraries. */
  fun isOutProject(): Boolean = this == OUT_OF_PROJECT_OR_LIBRARY_SOURCE
}
