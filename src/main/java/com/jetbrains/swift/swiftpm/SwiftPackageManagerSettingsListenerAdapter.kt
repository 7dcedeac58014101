/*
 * Listener with an empty body for every callback, so a subclass overrides only the events it needs
 * and ignores the rest, including bulk change start and end.
 */
package com.jetbrains.swift.swiftpm

import com.jetbrains.swift.swiftpm.project.SwiftPackageManagerProjectSettings

open class SwiftPackageManagerSettingsListenerAdapter : SwiftPackageManagerSettingsListener {
    override fun onProjectRenamed(oldName: String, newName: String) {}
    override fun onProjectsLinked(settings: Collection<SwiftPackageManagerProjectSettings>) {}
    override fun onProjectsUnlinked(linkedProjectPaths: Set<String>) {}

    override fun onBulkChangeStart() {}
    override fun onBulkChangeEnd() {}
}
