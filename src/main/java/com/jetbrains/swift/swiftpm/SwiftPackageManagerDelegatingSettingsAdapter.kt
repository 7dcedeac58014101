/*
 * Lets a generic external-system settings listener for SwiftPM project settings be registered as a
 * SwiftPackageManagerSettingsListener. The delegating base class forwards callbacks to the wrapped
 * listener.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.openapi.externalSystem.settings.DelegatingExternalSystemSettingsListener
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.jetbrains.swift.swiftpm.project.SwiftPackageManagerProjectSettings

class SwiftPackageManagerDelegatingSettingsAdapter(
  listener: ExternalSystemSettingsListener<SwiftPackageManagerProjectSettings>
) : DelegatingExternalSystemSettingsListener<SwiftPackageManagerProjectSettings>(listener), SwiftPackageManagerSettingsListener
