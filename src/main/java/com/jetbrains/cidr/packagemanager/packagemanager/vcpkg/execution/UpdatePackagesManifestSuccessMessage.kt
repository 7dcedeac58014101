/*
 * Returns the fixed localized success message for a manifest update. The status it receives is
 * ignored, so every call gives the same text.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus

internal object UpdatePackagesManifestSuccessMessage : (CallEngineStatus<Unit>) -> String {

    override fun invoke(it: CallEngineStatus<Unit>): String {
        return PackageManagerBundle.message("vcpkg.toolwindow.task.update.manifest.successful")
    }
}
