/*
 * Returns one fixed, localized manifest-remove success message; the status is ignored, so every
 * call yields the same text.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus

private object ManifestRemoveSuccessMessage : (CallEngineStatus<Unit>) -> String {
    override fun invoke(status: CallEngineStatus<Unit>): String {
        return PackageManagerBundle.message("vcpkg.toolwindow.task.remove.manifest.successful")
    }
}
