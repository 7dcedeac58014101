package com.jetbrains.cidr.meson.settings

import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings

/**
 * The settings a Meson reload runs with; the linked project's own settings are read by the reload itself.
 */
class MesonExecutionSettings : ExternalSystemExecutionSettings()
