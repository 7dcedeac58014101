/*
 * At project startup, outside unit-test mode, fills the OC workspace from Xcode metadata through
 * its dumb-mode update, but only when the workspace has no configurations yet.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.jetbrains.cidr.lang.workspace.OCWorkspace

internal class XcodeMetadataOCWorkspaceSyncronizationActivity : StartupActivity.RequiredForSmartMode {

  override fun runActivity(project: Project) {
    val app = ApplicationManager.getApplication()
    if (!app.isUnitTestMode) {
      val workspace = OCWorkspace.getInstance(project)
      if (workspace.configurations.isEmpty()) {
        val metaData = XcodeMetaData.getInstance(project)
        metaData.updateOCWorkspaceInDumbMode()
      }
    }
  }
}
