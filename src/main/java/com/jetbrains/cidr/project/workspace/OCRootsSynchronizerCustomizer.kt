package com.jetbrains.cidr.project.workspace

import com.intellij.openapi.module.Module

/**
 * How the roots synchronizer treats modules: an IDE may keep modules of its own that the synchronizer must leave alone.
 */
open class OCRootsSynchronizerCustomizer {
  /** Whether the synchronizer writes roots into the project model at all. */
  open fun shouldApplyRoots(): Boolean = true

  /** Whether a module of the empty type may be taken as the module to hold the roots. */
  open fun reuseDefaultModule(): Boolean = false

  /** Whether [module] belongs to something else and is never taken for the roots. */
  open fun isKnown(module: Module): Boolean = false

  /** Whether the name of a created module comes from the registered [CidrWorkspaceModuleNameProvider]s. */
  open val customModuleNameProvidersEnabled: Boolean
    get() = true
}
