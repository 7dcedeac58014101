package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

/**
 * A target found in make's rule database.
 */
data class MkMakeTargetInternal(val name: String, val isPhony: Boolean)
