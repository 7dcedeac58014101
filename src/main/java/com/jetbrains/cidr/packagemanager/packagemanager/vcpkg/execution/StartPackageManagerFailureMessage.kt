/*
 * Returns one fixed, localized message for a failed start of the package manager; the Boolean
 * status is ignored.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus

private object StartPackageManagerFailureMessage : (CallEngineStatus<Boolean>) -> String {
    override fun invoke(status: CallEngineStatus<Boolean>): String {
        return PackageManagerBundle.message("vcpkg.toolwindow.task.start.package.manager.failed")
    }
}
