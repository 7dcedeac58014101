/*
 * Packages, as a callable object, the step of completing the project's
 * CMakeWizardLoadDependencyService future with FORCE_RELOAD.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

internal class ForceReloadTask(private val project: Project) : () -> Unit {
  override fun invoke() {
    project.service<CMakeWizardLoadDependencyService>().future.complete(ReloadFlag.FORCE_RELOAD)
  }
}
