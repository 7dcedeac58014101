/*
 * Reruns the wizard check when a project becomes trusted; the per-project started flag prevents a
 * second showing.
 */
package com.jetbrains.cidr.cpp.wizard

import com.intellij.ide.impl.TrustStateListener
import com.intellij.openapi.project.Project

internal class WizardTrustChangeListener : TrustStateListener {
  override fun onProjectTrusted(project: Project) {
    OpenWizardActivity().showWizardIfNeeded(project)
  }
}
