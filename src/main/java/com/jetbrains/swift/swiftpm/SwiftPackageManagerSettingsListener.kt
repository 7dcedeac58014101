/*
 * Listener type for changes to linked Swift packages, plus the message bus topic that the settings
 * class subscribes listeners to; the topic's display name comes from the bundle.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.util.messages.Topic
import com.jetbrains.swift.swiftpm.project.SwiftPackageManagerProjectSettings

interface SwiftPackageManagerSettingsListener : ExternalSystemSettingsListener<SwiftPackageManagerProjectSettings> {
    companion object {
        val TOPIC: Topic<SwiftPackageManagerSettingsListener> = Topic.create(SwiftPackageManagerBundle.message("swift.package.manager.settings"),
                SwiftPackageManagerSettingsListener::class.java)
    }
}
