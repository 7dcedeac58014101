package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.clean

import com.intellij.openapi.components.Service

/**
 * Whether the project is cleaned once the user has agreed to the reload [MkCleanConfirmDialog] asks for: the dialog
 * offers no choice, so it is.
 */
@Service(Service.Level.PROJECT)
class MkCleanProjectStateService {
  fun isCleanConfirmed(): Boolean = true
}
