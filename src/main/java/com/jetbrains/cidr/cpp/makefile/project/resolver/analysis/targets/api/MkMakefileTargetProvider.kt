package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

/**
 * Reads the targets of a makefile.
 */
interface MkMakefileTargetProvider {
  fun readTargets(input: MkMakeInput, flags: MkTargetExtractionFlags, errorHandler: MkTargetExtractionErrorHandler): MkTargetReadResult
}
