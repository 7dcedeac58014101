package com.jetbrains.cidr.meson.project.resolver

import com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy

/**
 * How a Meson reload treats a build directory that is configured already: wiped and set up anew, or reconfigured.
 */
data class MesonResolverPolicy(val shouldWipe: Boolean = false) : ProjectResolverPolicy {
  override fun isPartialDataResolveAllowed(): Boolean = false
}
