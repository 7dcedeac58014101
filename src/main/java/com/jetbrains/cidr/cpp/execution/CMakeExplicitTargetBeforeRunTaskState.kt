package com.jetbrains.cidr.cpp.execution

import com.intellij.openapi.components.BaseState

/**
 * What the before-run task builds: a target named by hand or one of the project's targets (at
 * most one of the two names is set), and whether the build runs with elevated privileges.
 */
class CMakeExplicitTargetBeforeRunTaskState : BaseState() {
  var explicitTargetName: String? by string()
  var predefinedTargetName: String? by string()
  var runWithPrivileges: Boolean by property(false)
}
