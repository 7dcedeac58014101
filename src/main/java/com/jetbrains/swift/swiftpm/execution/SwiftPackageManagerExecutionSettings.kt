package com.jetbrains.swift.swiftpm.execution

import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings

/**
 * Settings handed to the package project resolver and task manager; the package manager needs
 * nothing beyond the common external system execution settings.
 */
class SwiftPackageManagerExecutionSettings : ExternalSystemExecutionSettings()
