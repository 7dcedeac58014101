package com.jetbrains.swift.swiftpm.execution

import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings

/**
 * Marks a package run configuration as modified once it is changed, so that the workspace keeps it
 * when it sets up its run configurations again.
 */
class SwiftPackageManagerRunConfigurationModificationListener : RunManagerListener {
  override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {
    (settings.configuration as? SwiftPackageManagerRunConfigurationBase)?.isModified = true
  }
}
