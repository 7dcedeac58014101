/*
 * Holds per-project settings for the Swift package manager external system. Because the
 * constructor is private, new instances come only from createDefault, which applies the base
 * class's new-project defaults, or from clone, which copies the base settings with copyTo.
 */
package com.jetbrains.swift.swiftpm.project

import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import kotlin.jvm.JvmStatic

class SwiftPackageManagerProjectSettings private constructor() : ExternalProjectSettings() {
    override fun clone(): SwiftPackageManagerProjectSettings {
        return SwiftPackageManagerProjectSettings().also(::copyTo)
    }

    companion object {
        @JvmStatic
        fun createDefault(): SwiftPackageManagerProjectSettings {
            return SwiftPackageManagerProjectSettings().also { it.setupNewProjectDefault() }
        }
    }
}
