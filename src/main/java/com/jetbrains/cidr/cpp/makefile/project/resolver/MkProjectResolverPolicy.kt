package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy

/**
 * How a Makefile project is re-read: with [cleanUnconditionally] the project is cleaned before make runs,
 * without asking.
 */
class MkProjectResolverPolicy(val cleanUnconditionally: Boolean = false) : ProjectResolverPolicy {
  override fun isPartialDataResolveAllowed(): Boolean = false
}
