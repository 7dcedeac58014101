/*
 * Adapts a workspace listener so that a plain no-argument callback runs whenever a MesonWorkspace
 * reports that it has been initialized.
 */
package com.jetbrains.cidr.meson.project

import com.jetbrains.cidr.meson.MesonWorkspace
import com.jetbrains.cidr.project.workspace.ParameterizedCidrWorkspaceListener

class InitializationCallbackListener(
  private val callBack: () -> Unit,
  workspaceClass: Class<MesonWorkspace>
) : ParameterizedCidrWorkspaceListener<MesonWorkspace>(workspaceClass) {
  override fun initializedT(workspace: MesonWorkspace) {
    callBack()
  }
}
