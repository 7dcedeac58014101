/*
 * Builds a localized install-failure message by putting the given error text into the bundle
 * template.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle

private object InstallClassicFailureMessage : (String) -> String {
    override fun invoke(error: String): String {
        return PackageManagerBundle.message("vcpkg.toolwindow.task.install.failed", error)
    }
}
