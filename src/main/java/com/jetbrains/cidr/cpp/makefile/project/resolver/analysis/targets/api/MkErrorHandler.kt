package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

/**
 * Collects the problems met while reading targets.
 */
interface MkErrorHandler {
  fun addError(error: String)
}
