/*
 * Builds a localized manifest-install failure message from the short error of the status's
 * problem; the status must carry a problem, or the !! throws.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus

private object ManifestInstallFailureMessage : (CallEngineStatus<Unit>) -> String {
    override fun invoke(status: CallEngineStatus<Unit>): String {
        return PackageManagerBundle.message("vcpkg.toolwindow.task.install.manifest.failed", status.problem!!.shortError)
    }
}
