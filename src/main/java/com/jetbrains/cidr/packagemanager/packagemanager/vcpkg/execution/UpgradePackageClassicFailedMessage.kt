/*
 * Wraps the given text in the localized upgrade-failure message. It uses the same bundle key as
 * the manager upgrade failure.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle

internal object UpgradePackageClassicFailedMessage : (String) -> String {

    override fun invoke(it: String): String {
        return PackageManagerBundle.message("vcpkg.toolwindow.task.upgrade.failed", it)
    }
}
