/*
 * Wraps the given text in the localized message shown when an update fails.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle

internal object UpdateManagerFailedMessage : (String) -> String {

    override fun invoke(it: String): String {
        return PackageManagerBundle.message("vcpkg.toolwindow.task.update.failed", it)
    }
}
