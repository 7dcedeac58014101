package com.jetbrains.cidr.cpp.compdb.settings

import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemLocalSettings

/**
 * Saved form of [CompDBLocalSettings]: the toolchain chosen for the project, null for the default one.
 */
class CompDBLocalSettingsState : AbstractExternalSystemLocalSettings.State() {
  var toolchainName: String? = null
}
