/*
 * Runs the step that links a Swift package as an external project: it first asks whether loading
 * the possibly untrusted project is allowed, then links the settings with preview mode set to the
 * opposite of that answer and hands the callback to the linking call.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.ide.impl.TrustedProjects
import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.util.Consumer
import com.intellij.util.ThreeState
import com.jetbrains.swift.swiftpm.project.SwiftPackageManagerProjectSettings

import java.util.function.Supplier

/**
 * Links the Swift package as an external project, in preview mode if the project is not trusted.
 */
internal class LinkExternalProjectTask(
  private val workspace: SwiftPackageManagerWorkspace,
  private val settings: SwiftPackageManagerProjectSettings,
  private val callback: Consumer<Boolean>
) : Runnable {
  override fun run() {

    // Declining to load still links the package, but in preview mode; the supplier reports whether
    // the trust state is still UNSURE.
    val isPreviewMode = !ExternalSystemUtil.confirmLoadingUntrustedProject(
      workspace.project,
      Supplier { TrustedProjects.getTrustedState(workspace.project) == ThreeState.UNSURE },
      SwiftPackageManagerConstants.SYSTEM_ID
    )
    ExternalSystemUtil.linkExternalProject(
      SwiftPackageManagerConstants.SYSTEM_ID,
      settings as ExternalProjectSettings,
      workspace.project,
      callback,
      isPreviewMode,
      workspace.executionMode
    )
  }
}
